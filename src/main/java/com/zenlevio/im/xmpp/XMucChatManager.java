package com.zenlevio.im.xmpp;

import android.text.TextUtils;

import com.zenlevio.im.Master;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.OrgIdFlag;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.xmpp.util.XmppStringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.DefaultUserStatusListener;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.xdata.Form;

/**
 * Group chat over XEP-0045 rooms (roomId@muc service): create, join, leave, invite, kick, and
 * storing the room messages that arrive.
 */
public class XMucChatManager {

    /** Room messages asked for on a first join; stored ones are skipped by their packetId. */
    private static final int DEFAULT_HISTORY = 20;

    private final CoreService mService;
    private final XMPPConnection mConnection;
    private final String mLoginUserId;
    /** The server's MUC service, found by service discovery. */
    private String mMucService;
    /** Rooms by room id (the node of the room JID). */
    private final Map<String, Room> mRooms = new ConcurrentHashMap<>();
    /** Joins, sends and invites run here one after another, off the caller's thread. */
    private final ThreadPoolExecutor mExecutor;

    /** One room and its listeners. */
    private class Room {
        final String roomId;
        final MultiUserChat muc;
        /** Stream id of the session the room was joined in: a new session must join again. */
        volatile String connectionId;
        volatile String nickName;
        /** Time of the last join or room message, to ask only for newer history on a rejoin. */
        volatile long lastActive;

        final PacketListener messageListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                lastActive = System.currentTimeMillis();
                processRoomMessage(Room.this, (Message) packet);
            }
        };

        /** Works with servers that send one status code per presence; prosody's kick is not seen by 4.0.7. */
        final DefaultUserStatusListener statusListener = new DefaultUserStatusListener() {
            @Override
            public void kicked(String actor, String reason) {
                NSLog.d(10, "MUC kicked from " + roomId);
                forget(Room.this);
            }

            @Override
            public void banned(String actor, String reason) {
                NSLog.d(10, "MUC banned from " + roomId);
                forget(Room.this);
            }
        };

        Room(String roomId, MultiUserChat muc) {
            this.roomId = roomId;
            this.muc = muc;
            muc.addMessageListener(messageListener);
            muc.addUserStatusListener(statusListener);
        }

        boolean isJoinedNow() {
            return muc.isJoined() && TextUtils.equals(connectionId, mConnection.getConnectionID());
        }
    }

    /** An invitation (see invite) makes this user join the room. */
    private final InvitationListener mInvitationListener = new InvitationListener() {
        @Override
        public void invitationReceived(XMPPConnection conn, final String room, String inviter, String reason,
                                       final String password, Message message) {
            NSLog.d(10, "MUC invitation to " + room + " from " + inviter);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Room r = getRoom(room);
                        if (!r.isJoinedNow()) {
                            join(r, null, password, historyOf(DEFAULT_HISTORY));
                        }
                        MsgBroadcast.broadcastRefreshJoinGroup(mService);
                    } catch (Exception e) {
                        NSLog.d(10, "MUC join after invitation failed: " + e);
                    }
                }
            });
        }
    };

    /**
     * Joins the rooms of the user's orgs (Master's DBCoreData.orgIds) in the background.
     */
    public XMucChatManager(CoreService coreService, XMPPConnection connection) {
        mService = coreService;
        mConnection = connection;
        mLoginUserId = StringUtils.parseName(connection.getUser());
        mExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
        MultiUserChat.addInvitationListener(connection, mInvitationListener);

        List<OrgIdFlag> orgRooms = new ArrayList<>();
        if (Master.getInstance().dbCoreData != null) {
            orgRooms.addAll(Master.getInstance().dbCoreData.orgIds);
        }
        joinGroup2Room(orgRooms);
    }

    // ============================ rooms ============================

    /**
     * Creates the room sourceMucId with this user as owner (blocking; call off the main thread).
     * roomId is the server's id of the room, which the XMPP room does not need.
     *
     * @return the room JID, or null if the room could not be joined or belongs to someone else
     */
    public String createMucRoom(String sourceMucId, String roomId, String subject, String ownerId) {
        return createMucRoom(sourceMucId, roomId, subject, ownerId, null);
    }

    public String createMucRoom(String sourceMucId, String roomId, String subject, String ownerId, String desc) {
        Room room = getRoom(sourceMucId);
        boolean wasJoined = room.isJoinedNow();
        try {
            // Joining a missing room creates it (Smack 4.0.7's MultiUserChat.create() is not used:
            // it keeps one status code per presence and so misses the "201 created" that prosody
            // sends next to "110 self").
            if (!wasJoined) {
                join(room, null, null, historyOf(0));
            }
            // Only the owner gets the form (forbidden otherwise); submitting it unlocks a new room.
            Form form = room.muc.getConfigurationForm().createAnswerForm();
            setAnswer(form, "muc#roomconfig_roomname", subject);
            setAnswer(form, "muc#roomconfig_roomdesc", desc);
            setAnswer(form, "muc#roomconfig_persistentroom", true);
            // Real JIDs visible to all, so members can be found (and kicked) by user id.
            setAnswer(form, "muc#roomconfig_whois", Collections.singletonList("anyone"));
            room.muc.sendConfigurationForm(form);

            if (!TextUtils.isEmpty(ownerId) && !ownerId.equals(mLoginUserId)) {
                room.muc.grantOwnership(userJid(ownerId));
            }
            return room.muc.getRoom();
        } catch (Exception e) {
            NSLog.d(10, "MUC create " + sourceMucId + " failed: " + e);
            if (!wasJoined) {
                forget(room);
                try {
                    room.muc.leave();
                } catch (SmackException.NotConnectedException ignored) {
                    // nothing to leave
                }
            }
            return null;
        }
    }

    /** Invites userId into the room (joining it first if needed); reason travels with the invitation. */
    public void invite(final String roomId, final String userId, final String reason) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Room room = getRoom(roomId);
                    if (!room.isJoinedNow()) {
                        join(room, null, null, historyOf(0));
                    }
                    room.muc.invite(userJid(userId), reason);
                } catch (Exception e) {
                    NSLog.d(10, "MUC invite " + userId + " to " + roomId + " failed: " + e);
                }
            }
        });
    }

    /**
     * Kicks the member userId out of the room (blocking; needs the moderator role).
     *
     * @return true if the room accepted the kick
     */
    public boolean kickParticipant(String roomId, String userId) {
        try {
            Room room = getRoom(roomId);
            if (!room.isJoinedNow()) {
                join(room, null, null, historyOf(0));
            }
            room.muc.kickParticipant(findNickName(room.muc, userId), "");
            return true;
        } catch (Exception e) {
            NSLog.d(10, "MUC kick " + userId + " from " + roomId + " failed: " + e);
            return false;
        }
    }

    /**
     * Sends a chat message to the room (joining it first if needed). The send state goes through
     * ListenerManager: 0 once sent, 2 on failure; ReceiptManager reports delivery.
     */
    public void sendMessage(final String roomId, final ChatMessage chatMessage) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Room room = getRoom(roomId);
                    if (!room.isJoinedNow()) {
                        join(room, null, null, historyOf(0));
                    }
                    Message msg = room.muc.createMessage();
                    if (chatMessage.getType() >= 1 && chatMessage.getType() <= 10) {
                        msg.setBody(chatMessage.toJsonString(false));
                    } else {
                        msg.setBody(chatMessage.toJsonString(true));
                    }
                    msg.setPacketID(chatMessage.getPacketId());
                    room.muc.sendMessage(msg);
                    ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, roomId, chatMessage.get_id(), 0);
                } catch (Exception e) {
                    NSLog.d(10, "MUC send to " + roomId + " failed: " + e);
                    ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, roomId, chatMessage.get_id(), 2);
                }
            }
        });
    }

    /** Joins the room, if not joined now, as nickName (the user id when empty), asking for the last historyCount messages. */
    public void joinMucChat(final String roomId, final String nickName, final int historyCount) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Room room = getRoom(roomId);
                    if (!room.isJoinedNow()) {
                        join(room, nickName, null, historyOf(historyCount));
                    }
                } catch (Exception e) {
                    NSLog.d(10, "MUC join " + roomId + " failed: " + e);
                }
            }
        });
    }

    /**
     * After a new login: joins every known room again that is not joined in this session, asking
     * for the messages since the room was last active.
     */
    public void resetMucChatRoom() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (Room room : new ArrayList<>(mRooms.values())) {
                    if (room.isJoinedNow()) {
                        continue;
                    }
                    DiscussionHistory history = new DiscussionHistory();
                    history.setSince(new Date(room.lastActive));
                    try {
                        join(room, room.nickName, null, history);
                    } catch (Exception e) {
                        NSLog.d(10, "MUC rejoin " + room.roomId + " failed: " + e);
                    }
                }
            }
        });
    }

    /** Joins the rooms of the given orgs that are not joined in this session. */
    public void joinGroup2Room(final List<OrgIdFlag> orgIdFlags) {
        if (orgIdFlags == null || orgIdFlags.isEmpty()) {
            return;
        }
        final List<OrgIdFlag> flags = new ArrayList<>(orgIdFlags);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (OrgIdFlag flag : flags) {
                    if (TextUtils.isEmpty(flag.getRoomId())) {
                        continue;
                    }
                    try {
                        Room room = getRoom(flag.getRoomId());
                        if (!room.isJoinedNow()) {
                            join(room, null, null, historyOf(DEFAULT_HISTORY));
                        }
                    } catch (Exception e) {
                        NSLog.d(10, "MUC join " + flag.getRoomId() + " failed: " + e);
                    }
                }
            }
        });
    }

    /** Leaves the room and forgets it. */
    public void exitMucChat(final String roomId) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Room room = mRooms.get(roomId);
                if (room == null) {
                    return;
                }
                forget(room);
                try {
                    room.muc.leave();
                } catch (SmackException.NotConnectedException e) {
                    NSLog.d(10, "MUC leave " + roomId + ": not connected");
                }
            }
        });
    }

    // ============================ helpers ============================

    /** The room for roomId (or a room JID), created on first use. */
    private Room getRoom(String roomId) {
        String key = XmppStringUtil.isJID(roomId) ? StringUtils.parseName(roomId) : roomId;
        synchronized (mRooms) {
            Room room = mRooms.get(key);
            if (room == null) {
                String roomJid = XmppStringUtil.isJID(roomId) ? roomId : XmppStringUtil.getRoomJID(roomId, getMucService());
                room = new Room(key, new MultiUserChat(mConnection, roomJid));
                mRooms.put(key, room);
            }
            return room;
        }
    }

    private void forget(Room room) {
        mRooms.remove(room.roomId, room);
        room.muc.removeMessageListener(room.messageListener);
        room.muc.removeUserStatusListener(room.statusListener);
    }

    /**
     * Joins as nickName, or as the user id when it is empty or already taken in the room.
     */
    private void join(Room room, String nickName, String password, DiscussionHistory history)
            throws XMPPException.XMPPErrorException, SmackException {
        String nick = TextUtils.isEmpty(nickName) ? mLoginUserId : nickName;
        long timeout = SmackConfiguration.getDefaultPacketReplyTimeout();
        try {
            room.muc.join(nick, password, history, timeout);
        } catch (XMPPException.XMPPErrorException e) {
            if (nick.equals(mLoginUserId) || !"conflict".equals(e.getXMPPError().getCondition())) {
                throw e;
            }
            nick = mLoginUserId;
            room.muc.join(nick, password, history, timeout);
        }
        room.nickName = nick;
        room.connectionId = mConnection.getConnectionID();
        room.lastActive = System.currentTimeMillis();
        NSLog.d(10, "MUC joined " + room.muc.getRoom() + " as " + nick);
    }

    private static DiscussionHistory historyOf(int maxStanzas) {
        DiscussionHistory history = new DiscussionHistory();
        history.setMaxStanzas(Math.max(maxStanzas, 0));
        return history;
    }

    /**
     * Stores a room message from another member in the room's conversation and announces it. The
     * room's echo of our own messages is left to ReceiptManager.
     */
    private void processRoomMessage(Room room, Message message) {
        String body = message.getBody();
        String nick = StringUtils.parseResource(message.getFrom());
        if (TextUtils.isEmpty(body) || TextUtils.isEmpty(nick) || nick.equals(room.muc.getNickname())) {
            return;
        }
        ChatMessage chatMessage = new ChatMessage(body);
        if (TextUtils.isEmpty(chatMessage.getFromUserId())) {
            chatMessage.setFromUserId(nick);
        }
        if (mLoginUserId.equals(chatMessage.getFromUserId())) {
            return;
        }
        if (FriendDao.getInstance().getFriend(mLoginUserId, room.roomId) == null) {
            // joined on an invitation before the room list was loaded: keep a room row, not a friend row
            Friend friend = new Friend();
            friend.setOwnerId(mLoginUserId);
            friend.setUserId(room.roomId);
            friend.setRoomId(room.roomId);
            friend.setRoomFlag(1);
            friend.setStatus(2);
            friend.setTimeCreate(TimeUtils.sk_time_current_time());
            FriendDao.getInstance().createOrUpdateFriend(friend);
        }
        String packetId = message.getPacketID();
        chatMessage.setPacketId(TextUtils.isEmpty(packetId) ? UUID.randomUUID().toString().replaceAll("-", "") : packetId);
        if (ChatMessageDao.getInstance().saveNewSingleChatMessage(mLoginUserId, room.roomId, chatMessage)) {
            ListenerManager.getInstance().notifyNewMesssage(mLoginUserId, room.roomId, chatMessage, true);
            mService.notificationMesage(chatMessage);
        }
    }

    /** The nickname of the occupant whose real JID belongs to userId; userId itself if none is seen. */
    private static String findNickName(MultiUserChat muc, String userId) {
        for (String occupantJid : muc.getOccupants()) {
            Occupant occupant = muc.getOccupant(occupantJid);
            if (occupant != null && occupant.getJid() != null
                    && userId.equals(StringUtils.parseName(occupant.getJid()))) {
                return occupant.getNick();
            }
        }
        return userId;
    }

    private String userJid(String userId) {
        return XmppStringUtil.isJID(userId) ? userId : userId + "@" + mConnection.getServiceName();
    }

    /**
     * The MUC service found by service discovery; "conference." + the server name if none is
     * found (not kept, so a later call asks again).
     */
    private synchronized String getMucService() {
        if (mMucService == null) {
            try {
                Collection<String> services = MultiUserChat.getServiceNames(mConnection);
                if (!services.isEmpty()) {
                    mMucService = services.iterator().next();
                }
            } catch (Exception e) {
                NSLog.d(10, "MUC service discovery failed: " + e);
            }
        }
        return mMucService != null ? mMucService : "conference." + mConnection.getServiceName();
    }

    private static void setAnswer(Form form, String variable, String value) {
        if (!TextUtils.isEmpty(value) && form.getField(variable) != null) {
            form.setAnswer(variable, value);
        }
    }

    private static void setAnswer(Form form, String variable, boolean value) {
        if (form.getField(variable) != null) {
            form.setAnswer(variable, value);
        }
    }

    private static void setAnswer(Form form, String variable, List<String> value) {
        if (form.getField(variable) != null) {
            form.setAnswer(variable, value);
        }
    }
}
