package com.zenlevio.im.xmpp.listener;

import com.zenlevio.im.bean.message.NewFriendMessage;

/**
 * Receives friend requests/answers and their send states, called by ListenerManager on the main thread.
 */
public interface NewFriendListener {

    /**
     * A new-friend message (types 500-508) arrived and was stored.
     *
     * @return true if the listener showed it, so it counts as read
     */
    boolean onNewFriend(NewFriendMessage message);

    /**
     * The send state of a new-friend message changed: 0 sending, 1 delivered, 2 failed.
     */
    void onNewFriendSendStateChange(String toUserId, NewFriendMessage message, int state);
}
