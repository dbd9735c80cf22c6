package com.zenlevio.im;

import com.alibaba.fastjson.JSON;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/** The other chat user: a plain Smack client on the chat server, logged in as a seeded user. */
public final class ChatPeer {
    private static final Set<Integer> ADDRESS_BOOK_PUSHES = Set.of(6000, 6001, 6002, 6003, 6100, 6101, 6102, 6103);
    final XMPPTCPConnection connection;
    final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    ChatPeer(String userId, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        connection = new XMPPTCPConnection(config);
        connection.connect();
        connection.login(userId, password, "peer");
        DeliveryReceiptManager.getInstanceFor(connection).enableAutoReceipts();
        ChatManager.getInstanceFor(connection).addChatListener(
                (chat, local) -> chat.addMessageListener((c, message) -> received.add(message)));
    }

    /** Sends a chat message with the given body to the user id. */
    void send(String toUserId, String body) throws Exception {
        Chat chat = ChatManager.getInstanceFor(connection).createChat(toUserId + "@localhost", null);
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.setBody(body);
        chat.sendMessage(message);
    }

    /** The next message with a body that arrives, within 15 s. */
    Message next() {
        return next("");
    }

    /**
     * The next message with a body from this user (any user for ""), within 15 s, while the app's
     * main looper runs; others are passed over, and so are the address book's pushes that an
     * earlier test's change queued for this user.
     */
    Message next(String fromUserId) {
        Message[] found = new Message[1];
        AppDriver.waitFor(() -> {
            Message message;
            while (found[0] == null && (message = received.poll()) != null) {
                if (message.getBody() != null && message.getFrom().startsWith(fromUserId)
                        && !ADDRESS_BOOK_PUSHES.contains(JSON.parseObject(message.getBody()).getIntValue("type"))) {
                    found[0] = message;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    void close() throws Exception {
        connection.disconnect();
    }
}
