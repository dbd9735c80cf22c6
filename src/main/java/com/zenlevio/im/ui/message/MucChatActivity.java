/*
 * Group chat built on ChatActivity. loadFriend resolves the room from the userId extra, creating
 * and storing a room row when none exists. Once the XMPP service is bound, or when the XMPP status
 * broadcast arrives later, joinRoom joins the room once; for the creator, it creates the room
 * instead and invites the members picked at creation. Outgoing messages go to the room through
 * sendMucChatMessage, a talk ban blocks sending, and incoming group messages from this room are
 * appended to the list. The delete-room broadcast leaves the room and closes the screen.
 */
package com.zenlevio.im.ui.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.MucRoomSimple;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.util.Constants;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.xmpp.CoreService;
import com.zenlevio.im.xmpp.ListenerManager;

/**
 * Group chat screen: ChatActivity on the room (extra "userId", its jid), which is joined over
 * XMPP; messages go to the room, the rest (storing, uploads, the bar and the list) is ChatActivity's.
 */
public class MucChatActivity extends ChatActivity {
    /** Room messages asked for when joining. */
    private static final int JOIN_HISTORY = 20;

    /**
     * Member ids from the GROUP_JOIN_NOTICE extra; they are invited once after creation, then this
     * is set to null so they are not invited again.
     */
    private String[] mJoinNotice;
    /**
     * Set before the join starts, so later broadcasts or binds do not join a second time.
     */
    private boolean mJoined;

    private final BroadcastReceiver mRoomReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action in the filter is the XMPP status change.
            if (DataHelper.ACTION_DELETE_ROOM.equals(intent.getAction())) {
                // RoomInfoActivity deleted or left the room.
                if (mService != null) {
                    // Skipped when no service is bound; the screen closes either way.
                    mService.exitMucChat(mFriend.getUserId());
                }
                finish();
            } else {
                // Opened before the XMPP login finished: join once it has.
                joinRoom();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered only when a room was loaded, and onDestroy unregisters under
        // the same test, so the two stay paired.
        if (mFriend != null) {
            IntentFilter filter = new IntentFilter(DataHelper.ACTION_DELETE_ROOM);
            filter.addAction(MsgBroadcast.ACTION_REFRESH_XMPP_STATUS_CHANGE);
            registerReceiver(mRoomReceiver, filter);
        }
    }

    /** The stored room row, or a new one kept for the messages (e.g. opened from a notice). */
    @Override
    Friend loadFriend(Bundle savedInstanceState) {
        String roomJid = getIntent().getStringExtra("userId");
        if (TextUtils.isEmpty(roomJid)) {
            // Without a room jid no room is loaded, and onCreate registers no receiver.
            return null;
        }
        mJoinNotice = getIntent().getStringArrayExtra(Constants.GROUP_JOIN_NOTICE);
        Friend friend = FriendDao.getInstance().getFriend(mLoginUserId, roomJid);
        if (friend == null) {
            friend = new Friend();
            friend.setOwnerId(mLoginUserId);
            friend.setUserId(roomJid);
            friend.setNickName(getIntent().getStringExtra("nickName"));
            friend.setRoomFlag(1);
            friend.setRoomId(roomJid);
            friend.setStatus(2);
            friend.setTimeCreate(TimeUtils.sk_time_current_time());
            // Stored at once, so the next load of this jid finds the same row.
            FriendDao.getInstance().createOrUpdateFriend(friend);
        }
        return friend;
    }

    /** Room renamed, my nickname or talk ban changed: the stored row is read again. */
    @Override
    void onMsgUiUpdate() {
        // mFriend is replaced only when the stored row still exists.
        Friend friend = FriendDao.getInstance().getFriend(mLoginUserId, mFriend.getUserId());
        if (friend != null) {
            mFriend = friend;
            center_tv.setText(friend.getNickName());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFriend != null) {
            unregisterReceiver(mRoomReceiver);
        }
    }

    @Override
    void onServiceBound() {
        joinRoom();
    }

    /**
     * Joins the room so its messages arrive. The creator creates it first (joining creates a
     * missing room and the configuration unlocks it), then invites the members picked at creation.
     */
    private void joinRoom() {
        // Returns without joining when already joined, when no service is bound or when MUC is not
        // available; the status broadcast calls this again later.
        if (mJoined || mService == null || !mService.isMucEnable()) {
            return;
        }
        mJoined = true;
        // Held for the new thread so it uses this service and jid.
        final CoreService service = mService;
        final String roomJid = mFriend.getUserId();
        // The creator is found by comparing the login user id with roomCreateUserId.
        if (TextUtils.equals(mLoginUserId, mFriend.getRoomCreateUserId())) {
            // Creation and then the invites run on a separate thread in that order, so the room
            // exists before anyone is invited.
            new Thread() {
                @Override
                public void run() {
                    service.createMucRoom(roomJid, mFriend.getRoomId(), mFriend.getNickName(), mLoginUserId,
                            mFriend.getDescription());
                    inviteJoinNotice(service, roomJid);
                }
            }.start();
        } else {
            // Other members join under their room nickname and ask for the last JOIN_HISTORY (20)
            // messages.
            service.joinMucChat(roomJid, mFriend.getRoomMyNickName(), JOIN_HISTORY);
        }
    }

    private void inviteJoinNotice(CoreService service, String roomJid) {
        if (mJoinNotice == null) {
            return;
        }
        // The invite reason carries the room id, jid, inviter id and send time as JSON.
        MucRoomSimple simple = new MucRoomSimple();
        simple.setId(mFriend.getRoomId());
        simple.setJid(roomJid);
        simple.setUserId(mLoginUserId);
        simple.setTimeSend(TimeUtils.sk_time_current_time());
        String reason = JSON.toJSONString(simple);
        for (String userId : mJoinNotice) {
            service.invite(roomJid, userId, reason);
        }
        mJoinNotice = null;
        // Sent only after all invites have gone out.
        MsgBroadcast.broadcastRefreshJoinGroup(Master.getInstance());
    }

    @Override
    void deliver(ChatMessage message) {
        // Sent to the room jid; this relies on mService being bound.
        mService.sendMucChatMessage(mFriend.getUserId(), message);
    }

    /** The owner may have banned me from talking until roomTalkTime (seconds). */
    @Override
    public boolean interprect(ChatMessage message) {
        // roomTalkTime is in seconds, so the clock is divided by 1000; example: a ban ending 600
        // seconds from now blocks sending, and 0 never blocks.
        if (mFriend.getRoomTalkTime() > System.currentTimeMillis() / 1000) {
            ToastUtil.showToast(this, R.string.muc_talk_banned);
            // The message's send state is reported as 2, and returning true tells the caller this
            // message was handled here.
            ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId,
                    mFriend.getUserId(), message.get_id(), 2);
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.more_btn) {
            Intent intent = new Intent(this, RoomInfoActivity.class);
            intent.putExtra("userId", mFriend.getUserId());
            intent.putExtra("isFromChat", true);
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onFriendAvatarClick(String userId, String name, int role) {
        // Taps on an empty id or on the room's own id are ignored.
        if (TextUtils.isEmpty(userId) || userId.equals(mFriend.getUserId())) {
            return;
        }
        Intent intent = new Intent(this, FriendInfoGroupActivity.class);
        intent.putExtra("userId", userId);
        // Tells the info screen whether the login user created the room.
        intent.putExtra("isCreator", TextUtils.equals(mLoginUserId, mFriend.getRoomCreateUserId()));
        startActivity(intent);
    }

    @Override
    public boolean onNewMessage(String fromUserId, ChatMessage message, boolean isGroup) {
        // Only group messages whose sender is this room's jid, compared ignoring case, are taken;
        // false leaves the message to other handlers.
        if (!isGroup || !mFriend.getUserId().equalsIgnoreCase(fromUserId)) {
            return false;
        }
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);
        return true;
    }
}
