package com.zenlevio.im.db.dao;

import android.os.Handler;
import android.text.TextUtils;

import com.zenlevio.im.Master;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.UnitNotify;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.bean.message.MucRoom;
import com.zenlevio.im.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * Friend rows (friends, rooms, org groups, system senders) of each owner, keyed by (ownerId, userId).
 * Approval notices and unit notices (status 8) are the exception: every one is a row of its own,
 * left out of the per-conversation lookups and updates.
 */
public class FriendDao {

    /** Sender of system notices. */
    public static final String ID_SYSTEM_NOTICE = "10000";
    /** Sender of new-friend messages. */
    public static final String ID_NEW_FRIEND = "10001";

    private static final int STATUS_BLACKLIST = -1;
    private static final int STATUS_ATTENTION = 1;
    private static final int STATUS_FRIEND = 2;
    private static final int STATUS_NOTICE = 8;
    private static final int TYPE_UNIT_NOTICE = 6108;

    private static FriendDao sInstance;

    private FriendDao() {
    }

    public static synchronized FriendDao getInstance() {
        if (sInstance == null) {
            sInstance = new FriendDao();
        }
        return sInstance;
    }

    /**
     * Taken from Master on every call, so the DAO always works on the current application's database.
     */
    private DbManager db() {
        return Master.getInstance().getDbManager();
    }

    /** The conversation row of (ownerId, userId); notice rows are left out. */
    private WhereBuilder conversation(String ownerId, String userId) {
        return WhereBuilder.b("ownerId", "=", ownerId).and("userId", "=", userId)
                .and("status", "!=", STATUS_NOTICE);
    }

    private List<Friend> findAll(WhereBuilder where, String orderBy) {
        List<Friend> list = null;
        try {
            if (orderBy == null) {
                list = db().selector(Friend.class).where(where).findAll();
            } else {
                list = db().selector(Friend.class).where(where).orderBy(orderBy, true).findAll();
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (list == null) {
            return new ArrayList<>();
        }
        return list;
    }

    private void update(WhereBuilder where, KeyValue... values) {
        try {
            db().update(Friend.class, where, values);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void delete(WhereBuilder where) {
        try {
            db().delete(Friend.class, where);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /** Org ids of a group as read by Master.getGroup: any objects whose text is an integer. */
    private static List<Integer> toOrgIds(Object[] group) {
        List<Integer> ids = new ArrayList<>();
        if (group != null) {
            for (Object o : group) {
                if (o != null) {
                    ids.add(Integer.valueOf(o.toString()));
                }
            }
        }
        return ids;
    }

    /** Rows of the org group: room id matching likePattern and org id in the group. */
    private WhereBuilder orgGroup(String ownerId, int roomFlag, String likePattern, List<Integer> orgIds) {
        return WhereBuilder.b("ownerId", "=", ownerId).and("roomFlag", "=", roomFlag)
                .and("roomId", "LIKE", likePattern).and("orgId", "IN", orgIds);
    }

    private String loginUserId() {
        return Master.getInstance().mLoginUser.getUserId();
    }

    /**
     * The conversation row of (ownerId, userId), or null.
     */
    public Friend getFriend(String ownerId, String userId) {
        try {
            return db().selector(Friend.class).where(conversation(ownerId, userId)).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A notice row (status 8) is always added as a new row. Any other friend updates the row of
     * its _id or of its (ownerId, userId), whose _id it then takes, or is added.
     */
    public void createOrUpdateFriend(Friend friend) {
        try {
            if (friend.getStatus() != STATUS_NOTICE) {
                if (friend.get_id() <= 0) {
                    Friend old = getFriend(friend.getOwnerId(), friend.getUserId());
                    if (old != null) {
                        friend.set_id(old.get_id());
                    }
                }
                if (friend.get_id() > 0) {
                    db().update(friend);
                    return;
                }
            }
            db().saveBindingId(friend);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void deleteFriend(String ownerId, String userId) {
        delete(conversation(ownerId, userId));
    }

    /**
     * The friend's status (-1 blacklist, 1 attention, 2 friend), or 0 for a stranger with no row.
     */
    public int getFriendStatus(String ownerId, String userId) {
        Friend friend = getFriend(ownerId, userId);
        if (friend == null) {
            return 0;
        }
        return friend.getStatus();
    }

    public void updateFriendStatus(String ownerId, String userId, int status) {
        update(conversation(ownerId, userId), new KeyValue("status", status));
    }

    public void setRemarkName(String ownerId, String userId, String remarkName) {
        update(conversation(ownerId, userId), new KeyValue("remarkName", remarkName));
    }

    /**
     * Sets my nickname in the room userId.
     */
    public void updateNickName(String ownerId, String userId, String nickName) {
        update(conversation(ownerId, userId), new KeyValue("roomMyNickName", nickName));
    }

    /**
     * Shows the message as the conversation's last one: content, type and send time, plus one
     * unread when it was not sent by the owner. A missing row is added first, named after the
     * other side ("新朋友" for 10001).
     */
    public void updateLastChatMessage(String ownerId, String friendId, ChatMessage message) {
        boolean mySend = TextUtils.equals(ownerId, message.getFromUserId());
        int timeSend = message.getTimeSend() > 0 ? message.getTimeSend() : TimeUtils.sk_time_current_time();
        try {
            Friend friend = getFriend(ownerId, friendId);
            if (friend == null) {
                friend = new Friend();
                friend.setOwnerId(ownerId);
                friend.setUserId(friendId);
                if (ID_NEW_FRIEND.equals(friendId)) {
                    friend.setNickName("新朋友");
                } else {
                    friend.setNickName(mySend ? message.getFriendNickName() : message.getFromUserName());
                }
                friend.setRoomFlag(0);
                friend.setStatus(STATUS_FRIEND);
                friend.setOrgId(message.getOrgId());
                friend.setRoomId(message.getRoomId());
                friend.setTimeCreate(TimeUtils.sk_time_current_time());
                friend.setContent(message.getContent());
                friend.setType(message.getType());
                friend.setTimeSend(timeSend);
                friend.setUnReadNum(mySend ? 0 : 1);
                db().saveBindingId(friend);
                return;
            }
            friend.setContent(message.getContent());
            friend.setType(message.getType());
            friend.setTimeSend(timeSend);
            if (!mySend) {
                friend.setUnReadNum(friend.getUnReadNum() + 1);
            }
            db().update(friend, "content", "type", "timeSend", "unReadNum");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the conversation's unread count.
     */
    public void markUserMessageRead(String ownerId, String userId) {
        update(conversation(ownerId, userId), new KeyValue("unReadNum", 0));
    }

    /**
     * Clears the conversation's unread count and last message, which takes it off the recent lists.
     */
    public void resetFriendMessage(String ownerId, String userId) {
        update(conversation(ownerId, userId), new KeyValue("unReadNum", 0), new KeyValue("content", null));
    }

    /**
     * Recent conversations with the given room flag (system senders and notices left out),
     * newest first.
     */
    public List<Friend> getNearlyMsgByRoomFlag(String ownerId, int roomFlag) {
        WhereBuilder where = WhereBuilder.b("ownerId", "=", ownerId).and("roomFlag", "=", roomFlag)
                .and("content", "!=", null).and("status", "!=", STATUS_NOTICE)
                .and("userId", "!=", ID_SYSTEM_NOTICE).and("userId", "!=", ID_NEW_FRIEND);
        return findAll(where, "timeSend");
    }

    /**
     * Recent conversations of an org group (org ids in group, room id matching likePattern) with
     * the given room flag, newest first.
     */
    public List<Friend> getOrgGroupNearlyMsgByRoomFlag(String ownerId, int roomFlag, String likePattern, Object[] group) {
        List<Integer> orgIds = toOrgIds(group);
        if (orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        WhereBuilder where = orgGroup(ownerId, roomFlag, likePattern, orgIds).and("content", "!=", null);
        return findAll(where, "timeSend");
    }

    /**
     * Unread messages of the org group's rooms (room flag 1).
     */
    public int getOrgGroupChatMsgUnReadTotal(String ownerId, String likePattern, Object[] group) {
        return unReadTotal(ownerId, 1, likePattern, group);
    }

    /**
     * Unread messages of the org group's one-to-one chats (room flag 0).
     */
    public int getOrgGroupUserMsgUnReadTotal(String ownerId, String likePattern, Object[] group) {
        return unReadTotal(ownerId, 0, likePattern, group);
    }

    private int unReadTotal(String ownerId, int roomFlag, String likePattern, Object[] group) {
        List<Integer> orgIds = toOrgIds(group);
        if (orgIds.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (Friend friend : findAll(orgGroup(ownerId, roomFlag, likePattern, orgIds), null)) {
            total += friend.getUnReadNum();
        }
        return total;
    }

    /**
     * True when the owner already has a row with this room flag and org id whose room id matches
     * likePattern (the org's group chat).
     */
    public boolean checkOrgGroup(String ownerId, int roomFlag, String likePattern, int orgId) {
        try {
            long count = db().selector(Friend.class).where("ownerId", "=", ownerId)
                    .and("roomFlag", "=", roomFlag).and("roomId", "LIKE", likePattern)
                    .and("orgId", "=", orgId).count();
            return count > 0;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The room row (room flag 1) of the login user whose user id is roomId, or null.
     */
    public Friend getMucFriendByRoomId(String roomId) {
        try {
            return db().selector(Friend.class).where("ownerId", "=", loginUserId())
                    .and("userId", "=", roomId).and("roomFlag", "=", 1).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateMucFriendRoomName(String roomId, String name) {
        update(WhereBuilder.b("ownerId", "=", loginUserId()).and("userId", "=", roomId).and("roomFlag", "=", 1),
                new KeyValue("nickName", name));
    }

    /**
     * Stores the server's rooms as room rows (room flag 1, keyed by the room's jid roomId, with the
     * server id as roomId). Existing rows only get the name, description and creator. Then
     * onCompleted is posted to the handler.
     */
    public void addRooms(Handler handler, String ownerId, List<MucRoom> rooms, final OnCompleteListener listener) {
        if (rooms != null) {
            for (MucRoom room : rooms) {
                Friend friend = getFriend(ownerId, room.getRoomId());
                try {
                    if (friend == null) {
                        friend = new Friend();
                        friend.setOwnerId(ownerId);
                        friend.setUserId(room.getRoomId());
                        friend.setNickName(room.getName());
                        friend.setDescription(room.getDesc());
                        friend.setRoomFlag(1);
                        friend.setRoomId(room.getId());
                        friend.setRoomCreateUserId(room.getUserId());
                        friend.setTimeCreate((int) room.getCreateTime());
                        friend.setTimeSend((int) room.getCreateTime());
                        friend.setStatus(STATUS_FRIEND);
                        db().saveBindingId(friend);
                    } else {
                        friend.setNickName(room.getName());
                        friend.setDescription(room.getDesc());
                        friend.setRoomCreateUserId(room.getUserId());
                        db().update(friend, "nickName", "description", "roomCreateUserId");
                    }
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
        }
        postCompleted(handler, listener);
    }

    /**
     * Stores the server's friend list for ownerId: new friends are added, known ones get their
     * profile and status. Then onCompleted is posted to the handler.
     */
    public void handlerFriends(Handler handler, String ownerId, List<Friend> friends, final OnCompleteListener listener) {
        if (friends != null) {
            for (Friend friend : friends) {
                friend.setOwnerId(ownerId);
                saveContact(friend);
            }
        }
        postCompleted(handler, listener);
    }

    private void postCompleted(Handler handler, final OnCompleteListener listener) {
        if (handler == null || listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted();
            }
        });
    }

    /**
     * Adds the friend, or writes its profile, status and version over the row of its (ownerId,
     * userId), keeping that row's chat state.
     */
    private void saveContact(Friend friend) {
        try {
            Friend old = getFriend(friend.getOwnerId(), friend.getUserId());
            if (old == null) {
                db().saveBindingId(friend);
            } else {
                friend.set_id(old.get_id());
                db().update(friend, "nickName", "remarkName", "name", "status", "mobile", "telephone",
                        "shortNumber", "title", "companyId", "timeCreate", "version");
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * One friend of a friend-list sync (see setFriendVersionEqOne): stored with its version.
     */
    public void saveFriends(Friend friend) {
        saveContact(friend);
    }

    /**
     * Starts a friend-list sync: the owner's plain contact rows (attention or friend, no chat
     * content) get version 1; saveFriends writes version 0 to the ones still listed, and
     * delFriendVersionEqOne then drops the rest.
     */
    public void setFriendVersionEqOne(String ownerId) {
        WhereBuilder where = WhereBuilder.b("ownerId", "=", ownerId).and("roomFlag", "=", 0)
                .and("status", "IN", Arrays.asList(STATUS_ATTENTION, STATUS_FRIEND))
                .and("content", "=", null)
                .and("userId", "!=", ID_SYSTEM_NOTICE).and("userId", "!=", ID_NEW_FRIEND);
        update(where, new KeyValue("version", 1));
    }

    public void delFriendVersionEqOne(String ownerId) {
        delete(WhereBuilder.b("ownerId", "=", ownerId).and("version", "=", 1));
    }

    /**
     * Friends and followed users (status 1 or 2) of one-to-one chats, without system senders and
     * anonymous chats: their user ids are numeric.
     */
    public List<Friend> getAllContacts(String ownerId) {
        WhereBuilder where = WhereBuilder.b("ownerId", "=", ownerId).and("roomFlag", "=", 0)
                .and("status", "IN", Arrays.asList(STATUS_ATTENTION, STATUS_FRIEND))
                .and("isAnonymous", "=", 0)
                .and("userId", "!=", ID_SYSTEM_NOTICE).and("userId", "!=", ID_NEW_FRIEND);
        return findAll(where, null);
    }

    /**
     * Friends (status 2) of one-to-one chats, without system senders.
     */
    public List<Friend> getAllFriends(String ownerId) {
        WhereBuilder where = WhereBuilder.b("ownerId", "=", ownerId).and("roomFlag", "=", 0)
                .and("status", "=", STATUS_FRIEND)
                .and("userId", "!=", ID_SYSTEM_NOTICE).and("userId", "!=", ID_NEW_FRIEND);
        return findAll(where, null);
    }

    public List<Friend> getAllBlacklists(String ownerId) {
        return findAll(WhereBuilder.b("ownerId", "=", ownerId).and("status", "=", STATUS_BLACKLIST), null);
    }

    /**
     * The system rows (10000 notices and their notice rows, 10001 new friends) that have a last
     * message, newest first. Never null.
     */
    public List<Friend> getSysMsg(String ownerId) {
        WhereBuilder where = WhereBuilder.b("ownerId", "=", ownerId)
                .and("userId", "IN", Arrays.asList(ID_SYSTEM_NOTICE, ID_NEW_FRIEND))
                .and("content", "!=", null);
        return findAll(where, "timeSend");
    }

    /**
     * Approval notices (6105) whose apply time, kept in roomMyNickName, equals applytime.
     */
    public List<Friend> getApplyMsgByTime(String applytime) {
        if (TextUtils.isEmpty(applytime)) {
            return new ArrayList<>();
        }
        return findAll(WhereBuilder.b("status", "=", STATUS_NOTICE).and("roomMyNickName", "=", applytime), null);
    }

    public void deleteApplySysMsgByTime(String applytime) {
        if (TextUtils.isEmpty(applytime)) {
            return;
        }
        delete(WhereBuilder.b("status", "=", STATUS_NOTICE).and("roomMyNickName", "=", applytime));
    }

    public void deleteApplySysMsgById(int _id) {
        delete(WhereBuilder.b("_id", "=", _id));
    }

    public void delApplyMessage(String ownerId, String userId, int _id) {
        delete(WhereBuilder.b("_id", "=", _id).and("ownerId", "=", ownerId).and("userId", "=", userId));
    }

    /**
     * Clears the unread count of one approval notice row.
     */
    public void markApplyMessageRead(String ownerId, String userId, int _id, int type) {
        update(WhereBuilder.b("_id", "=", _id).and("ownerId", "=", ownerId).and("userId", "=", userId)
                .and("type", "=", type), new KeyValue("unReadNum", 0));
    }

    /**
     * Replaces the ApplyOrg JSON of one approval notice row after it was answered.
     */
    public void updateApplyMsgStatus(int _id, String applyOrgJson) {
        update(WhereBuilder.b("_id", "=", _id), new KeyValue("content", applyOrgJson));
    }

    /**
     * Counts a new notice (6108) of the org on the login user's notice row of that org (sender
     * 10000, status 8), adding the row on the first notice.
     */
    public void saveUnitNotify2FriendDb(UnitNotify notify) {
        String ownerId = loginUserId();
        int now = TimeUtils.sk_time_current_time();
        try {
            Friend friend = db().selector(Friend.class).where("ownerId", "=", ownerId)
                    .and("type", "=", TYPE_UNIT_NOTICE).and("orgId", "=", notify.getOrgId()).findFirst();
            if (friend == null) {
                friend = new Friend();
                friend.setOwnerId(ownerId);
                friend.setUserId(ID_SYSTEM_NOTICE);
                friend.setNickName("通知");
                friend.setContent("收到新的通知");
                friend.setType(TYPE_UNIT_NOTICE);
                friend.setOrgId(notify.getOrgId());
                friend.setStatus(STATUS_NOTICE);
                friend.setRoomFlag(0);
                friend.setUnReadNum(1);
                friend.setTimeCreate(now);
                friend.setTimeSend(now);
                db().saveBindingId(friend);
            } else {
                friend.setUnReadNum(friend.getUnReadNum() + 1);
                friend.setTimeSend(now);
                db().update(friend, "unReadNum", "timeSend");
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the notice rows (6108) of the org.
     */
    public void delUnitNotifyMsg(int orgId) {
        delete(WhereBuilder.b("type", "=", TYPE_UNIT_NOTICE).and("orgId", "=", orgId));
    }
}
