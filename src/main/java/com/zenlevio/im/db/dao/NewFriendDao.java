package com.zenlevio.im.db.dao;

import com.zenlevio.im.Master;
import com.zenlevio.im.bean.message.NewFriendMessage;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

/**
 * The new-friend list: one NewFriendMessage row per (ownerId, userId), holding the latest message and the relation state.
 */
public class NewFriendDao {

    private static NewFriendDao sInstance;

    private NewFriendDao() {
    }

    public static synchronized NewFriendDao getInstance() {
        if (sInstance == null) {
            sInstance = new NewFriendDao();
        }
        return sInstance;
    }

    /**
     * Taken from Master on every call, so the DAO always works on the current application's database.
     */
    private DbManager db() {
        return Master.getInstance().getDbManager();
    }

    private NewFriendMessage find(String ownerId, String userId) throws DbException {
        return db().selector(NewFriendMessage.class).where("ownerId", "=", ownerId)
                .and("userId", "=", userId).findFirst();
    }

    /**
     * Stores the message as the row of its (ownerId, userId), replacing the one stored before
     * but keeping its state.
     */
    public void createOrUpdateNewFriend(NewFriendMessage message) {
        try {
            NewFriendMessage old = find(message.getOwnerId(), message.getUserId());
            if (old == null) {
                db().saveBindingId(message);
            } else {
                message.set_id(old.get_id());
                message.setState(old.getState());
                db().update(message);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Whether the row of the message's (ownerId, userId) has been read, that is no unread entry of
     * this user is pending. With no row stored yet nothing is pending, so that counts as read.
     */
    public boolean isNewFriendRead(NewFriendMessage message) {
        try {
            NewFriendMessage old = find(message.getOwnerId(), message.getUserId());
            return old == null || old.isRead();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stores the message as the latest of its (ownerId, userId) and raises the row's state to the
     * given one (1 attention, 2 friend); a state is never lowered.
     */
    public void ascensionNewFriend(NewFriendMessage message, int state) {
        try {
            NewFriendMessage old = find(message.getOwnerId(), message.getUserId());
            if (old == null) {
                message.setState(state);
                db().saveBindingId(message);
            } else {
                message.set_id(old.get_id());
                message.setState(Math.max(old.getState(), state));
                db().update(message);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }
}
