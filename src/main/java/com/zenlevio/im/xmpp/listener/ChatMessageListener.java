package com.zenlevio.im.xmpp.listener;

import com.zenlevio.im.bean.message.ChatMessage;

/**
 * Receives new chat messages and send-state changes, called by ListenerManager on the main thread.
 */
public interface ChatMessageListener {

    /**
     * A message was stored for the conversation fromUserId (a room id when isGroup).
     *
     * @return true if the listener showed the message, so it counts as read
     */
    boolean onNewMessage(String fromUserId, ChatMessage message, boolean isGroup);

    /**
     * The send state of the stored message with id messageId changed: 0 sending, 1 delivered, 2 failed.
     */
    void onMessageSendStateChange(int messageState, int messageId);
}
