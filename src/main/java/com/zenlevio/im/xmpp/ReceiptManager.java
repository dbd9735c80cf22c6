package com.zenlevio.im.xmpp;

import android.os.Handler;
import android.os.Looper;

import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.bean.message.NewFriendMessage;
import com.zenlevio.im.util.NSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * Tracks sent messages by packetId and reports them delivered (XEP-0184 receipt, or the room's echo
 * of a group message) or failed (error reply or no receipt in time) through ListenerManager.
 */
public class ReceiptManager {

    /** What a tracked message is, which decides the state callback used. */
    public enum SendType {
        /** A ChatMessage to a user or a room. */
        NORMAL,
        /** A NewFriendMessage (friend request/answer). */
        PUSH_NEW_FRIEND
    }

    /** Without a receipt after this time a message counts as failed. */
    private static final long RECEIPT_TIMEOUT = 30 * 1000;

    /** See report(). */
    private static final long REPORT_DELAY = 500;

    private static final int STATE_DELIVERED = 1;
    private static final int STATE_FAILED = 2;

    /** One message waiting for its receipt. */
    private static class SendingMessage {
        String toUserId;
        Object message;
        SendType type;
    }

    private final XMPPConnection mConnection;
    private volatile String mLoginUserId;
    private final Map<String, SendingMessage> mSendingMessages = new ConcurrentHashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ReceiptReceivedListener mReceiptReceivedListener = new ReceiptReceivedListener() {
        @Override
        public void onReceiptReceived(String fromJid, String toJid, String receiptId) {
            finish(receiptId, STATE_DELIVERED);
        }
    };

    /** Error replies fail the message; a room's echo of our own group message delivers it. */
    private final PacketListener mMessageListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            Message message = (Message) packet;
            String packetId = message.getPacketID();
            if (packetId == null || !mSendingMessages.containsKey(packetId)) {
                return;
            }
            if (message.getType() == Message.Type.error) {
                finish(packetId, STATE_FAILED);
            } else if (message.getType() == Message.Type.groupchat) {
                finish(packetId, STATE_DELIVERED);
            }
        }
    };

    public ReceiptManager(XMPPConnection connection) {
        mConnection = connection;
        mLoginUserId = StringUtils.parseName(connection.getUser());
        DeliveryReceiptManager receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
        // Answer the receipt requests of others, so their messages get delivered too.
        receiptManager.enableAutoReceipts();
        receiptManager.addReceiptReceivedListener(mReceiptReceivedListener);
        connection.addPacketListener(mMessageListener, new PacketTypeFilter(Message.class));
    }

    /**
     * After a new login: messages still waiting for a receipt from the old session fail, under
     * the old session's user, before the new login's user is taken.
     */
    public void reset() {
        List<String> packetIds = new ArrayList<>(mSendingMessages.keySet());
        for (String packetId : packetIds) {
            finish(packetId, STATE_FAILED);
        }
        mLoginUserId = StringUtils.parseName(mConnection.getUser());
    }

    public void addWillSendMessage(String toUserId, ChatMessage message, SendType type) {
        add(message.getPacketId(), toUserId, message, type);
    }

    public void addWillSendMessage(String toUserId, NewFriendMessage message, SendType type) {
        add(message.getPacketId(), toUserId, message, type);
    }

    private void add(final String packetId, String toUserId, Object message, SendType type) {
        if (packetId == null) {
            NSLog.d(10, "ReceiptManager: message without packetId, not tracked");
            return;
        }
        final SendingMessage sending = new SendingMessage();
        sending.toUserId = toUserId;
        sending.message = message;
        sending.type = type;
        mSendingMessages.put(packetId, sending);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only this send times out, not a later resend with the same packetId.
                if (mSendingMessages.remove(packetId, sending)) {
                    report(packetId, sending, STATE_FAILED);
                }
            }
        }, RECEIPT_TIMEOUT);
    }

    /** Reports the final state of a tracked message once; unknown ids are ignored. */
    private void finish(String packetId, int state) {
        SendingMessage sending = mSendingMessages.remove(packetId);
        if (sending != null) {
            report(packetId, sending, state);
        }
    }

    /**
     * Reports a little later, so the state lands after the "sending" (0) state that the sender
     * reports right after handing the message to Smack.
     */
    private void report(final String packetId, final SendingMessage sending, final int state) {
        NSLog.d(10, "ReceiptManager: " + packetId + " -> " + state);
        final String loginUserId = mLoginUserId;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sending.type == SendType.PUSH_NEW_FRIEND) {
                    ListenerManager.getInstance().notifyNewFriendSendStateChange(sending.toUserId,
                            (NewFriendMessage) sending.message, state);
                } else {
                    ListenerManager.getInstance().notifyMessageSendStateChange(loginUserId, sending.toUserId,
                            ((ChatMessage) sending.message).get_id(), state);
                }
            }
        }, REPORT_DELAY);
    }
}
