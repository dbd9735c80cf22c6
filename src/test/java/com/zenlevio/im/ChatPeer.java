package com.zenlevio.im;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;

/** The other chat user: a plain Smack client on the chat server, logged in as a seeded user. */
public final class ChatPeer {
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
    Message next() throws InterruptedException {
        return next("");
    }

    /** The next message with a body from this user (any user for ""), within 15 s; others are passed over. */
    Message next(String fromUserId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            Message message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && message.getBody() != null && message.getFrom().startsWith(fromUserId)) {
                return message;
            }
        }
        throw new AssertionError("no message");
    }

    void close() throws Exception {
        connection.disconnect();
    }
}
