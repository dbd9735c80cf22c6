package com.zenlevio.im.xmpp.listener;

/**
 * Told on the main thread when a conversation partner (a friend, or a room the user lost) is gone.
 */
public interface ChatListener {

    /**
     * The friend or room with this id was removed from the user's list.
     */
    void onFriendBeDelete(String userId);
}
