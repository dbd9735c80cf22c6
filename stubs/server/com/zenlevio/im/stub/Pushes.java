// API stand-in server for local runs and tests (not the real backend): the system account 10000
// on the chat server, which sends the typed pushes the app's XChatManager.saveChatMessage reads
// (and the room account 10005, whose pushes XChatManager.saveMucMessage reads).
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.UUID;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * The server's system sender: logs in to prosody as 10000 (an account it creates with a password
 * of its own) and sends each push as a chat message whose body is the app's ChatMessage JSON
 * (type, content, fromUserId, fromUserName, timeSend, orgId, applyMsg). Until {@link #connect}
 * has run (no chat server), pushes are dropped; a lost connection is made again on the next push.
 */
public final class Pushes {
    public static final String SYSTEM_USER = "10000";

    private final String xmppDomain;
    /** The sending account: 10000 for system pushes, 10005 for room pushes. */
    private final String account;
    private XMPPTCPConnection connection;
    private String password;

    Pushes(String xmppDomain) {
        this(xmppDomain, SYSTEM_USER);
    }

    Pushes(String xmppDomain, String account) {
        this.xmppDomain = xmppDomain;
        this.account = account;
    }

    /** Creates the system account on the chat server and logs in to it. */
    void connect(Prosody prosody) throws IOException {
        password = UUID.randomUUID().toString();
        prosody.register(account, xmppDomain, password);
        logIn();
    }

    /** A new connection as 10000 (also after the chat server was restarted). */
    private void logIn() throws IOException {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", Prosody.PORT, xmppDomain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        try {
            if (connection != null) {
                connection.disconnect();
            }
            connection = new XMPPTCPConnection(config);
            connection.connect();
            connection.login(account, password, "server");
        } catch (Exception e) {
            throw new IOException("system account " + account + " cannot log in", e);
        }
    }

    /** Sends a push of the given type to the user; applyMsg may be null. */
    public void send(long toUserId, int type, String content, int orgId, String applyMsg) {
        JSONObject body = new JSONObject(true);
        body.put("type", type);
        body.put("content", content);
        body.put("fromUserId", account);
        body.put("fromUserName", "系统消息");
        body.put("timeSend", System.currentTimeMillis() / 1000);
        body.put("orgId", orgId);
        if (applyMsg != null) {
            body.put("applyMsg", applyMsg);
        }
        send(toUserId, body);
    }

    /** Sends a push with the given JSON body to the user. */
    public synchronized void send(long toUserId, JSONObject body) {
        if (password == null) {
            return;
        }
        Message message = new Message(toUserId + "@" + xmppDomain, Message.Type.chat);
        message.setBody(body.toJSONString());
        try {
            if (!connection.isAuthenticated()) {
                logIn();
            }
            ChatManager.getInstanceFor(connection).createChat(message.getTo(), null).sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
