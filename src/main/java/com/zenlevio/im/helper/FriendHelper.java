package com.zenlevio.im.helper;

import com.zenlevio.im.Master;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.xmpp.ListenerManager;

/**
 * Local Friend-row bookkeeping after a relation changes. Status: -1 blacklisted, 1 I follow the
 * user (attention), 2 friends.
 */
public class FriendHelper {

    /** I followed userId. */
    public static void addAttentionExtraOperation(String ownerId, String userId) {
        setStatus(ownerId, userId, 1);
    }

    /** userId became my friend. */
    public static void addFriendExtraOperation(String ownerId, String userId) {
        setStatus(ownerId, userId, 2);
    }

    /** I blacklisted userId; a row is kept so the blacklist lookups find it. */
    public static void addBlacklistExtraOperation(String ownerId, String userId) {
        setStatus(ownerId, userId, -1);
    }

    /** I cancelled attention or deleted the friend: the row and the chat history go. */
    public static void removeAttentionOrFriend(String ownerId, String userId) {
        FriendDao.getInstance().deleteFriend(ownerId, userId);
        ChatMessageDao.getInstance().deleteMessageTable(ownerId, userId);
    }

    /** userId deleted me (505): the relation and chat history go, and open screens are told. */
    public static void beDeleteAllNewFriend(String ownerId, String userId) {
        removeAttentionOrFriend(ownerId, userId);
        MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());
        ListenerManager.getInstance().notifyFriendBeDelete(userId);
    }

    /** userId stopped following me (504): a friend falls back to my one-way attention. */
    public static void beDeleteSeeNewFriend(String ownerId, String userId) {
        if (FriendDao.getInstance().getFriendStatus(ownerId, userId) == 2) {
            FriendDao.getInstance().updateFriendStatus(ownerId, userId, 1);
            MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());
        }
    }

    /** userId blacklisted me (507): the friend is gone as when deleted. */
    public static void beAddBlacklist(String ownerId, String userId) {
        beDeleteAllNewFriend(ownerId, userId);
    }

    /** userId accepted me or added me back (501, 508): we are friends. */
    public static void beAddFriendExtraOperation(String ownerId, String userId) {
        setStatus(ownerId, userId, 2);
        MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());
    }

    private static void setStatus(String ownerId, String userId, int status) {
        Friend friend = FriendDao.getInstance().getFriend(ownerId, userId);
        if (friend == null) {
            friend = new Friend();
            friend.setOwnerId(ownerId);
            friend.setUserId(userId);
            friend.setRoomFlag(0);
            friend.setTimeCreate(TimeUtils.sk_time_current_time());
            friend.setStatus(status);
            FriendDao.getInstance().createOrUpdateFriend(friend);
        } else {
            FriendDao.getInstance().updateFriendStatus(ownerId, userId, status);
        }
    }
}
