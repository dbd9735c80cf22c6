package com.zenlevio.im.ui.message;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.model.TResult;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.MucRoomSimple;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.downloader.Downloader;
import com.zenlevio.im.helper.CameraHelper;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.helper.UploadEngine;
import com.zenlevio.im.ui.map.BaiduLocationActivity;
import com.zenlevio.im.ui.tool.MemoryFileManagement;
import com.zenlevio.im.util.BitmapUtil;
import com.zenlevio.im.util.Constants;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.video.VideoRecordActivity;
import com.zenlevio.im.view.ChatBottomView;
import com.zenlevio.im.view.ChatContentView;
import com.zenlevio.im.view.PullDownListView;
import com.zenlevio.im.xmpp.CoreService;
import com.zenlevio.im.xmpp.ListenerManager;
import com.zenlevio.im.xmpp.listener.ChatListener;
import com.zenlevio.im.xmpp.listener.ChatMessageListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Group chat screen: the room (extra "userId", its jid) is joined over XMPP and its messages are sent, stored and shown like ChatActivity's.
 */
public class MucChatActivity extends TakePhotoActivity implements ChatContentView.MessageEventListener,
        ChatBottomView.ChatBottomListener, ChatMessageListener, ChatListener, View.OnClickListener {
    /** Room messages asked for when joining. */
    private static final int JOIN_HISTORY = 20;
    private static final int PAGE_SIZE = 8;

    private String mLoginUserId;
    private String mLoginNickName;
    /** The room jid: the conversation key of the room's Friend row and messages. */
    private String mRoomJid;
    private Friend mFriend;
    private String[] mJoinNotice;
    private boolean mHasSend;
    private boolean mJoined;
    private CoreService mService;
    private final Handler mHandler = new Handler();
    private final List<ChatMessage> mChatMessages = new ArrayList<>();

    private TextView center_tv;
    private ChatContentView mChatContentView;
    private ChatBottomView mChatBottomView;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DataHelper.ACTION_SELECT_VIDEO.equals(action)) {
                sendFileMessage(6, intent.getStringExtra("result_file_path"));
            } else if (DataHelper.ACTION_SELECT_FILE.equals(action)) {
                sendFileMessage(9, intent.getStringExtra("file_name"));
            } else if (DataHelper.ACTION_SELECT_LOCATION.equals(action)) {
                double latitude = intent.getDoubleExtra("latitude", 0.0);
                double longitude = intent.getDoubleExtra("longitude", 0.0);
                String address = intent.getStringExtra("addr");
                String name = intent.getStringExtra("name");
                if (!TextUtils.isEmpty(name)) {
                    address += "(" + name + ")";
                }
                if (latitude == 0 || longitude == 0 || TextUtils.isEmpty(address)) {
                    ToastUtil.showToast(MucChatActivity.this, R.string.select_failed);
                    return;
                }
                sendLocate(latitude, longitude, address);
            } else if (MsgBroadcast.ACTION_MSG_UI_UPDATE.equals(action)) {
                // Room renamed, my nickname or talk ban changed: the stored row is read again.
                Friend friend = FriendDao.getInstance().getFriend(mLoginUserId, mRoomJid);
                if (friend != null) {
                    mFriend = friend;
                    showTitle();
                }
            } else if (DataHelper.ACTION_DELETE_ROOM.equals(action)) {
                // RoomInfoActivity deleted or left the room.
                if (mService != null) {
                    mService.exitMucChat(mRoomJid);
                }
                finish();
            } else if (DataHelper.ACTION_UPDATE_IMG.equals(action)) {
                mChatContentView.notifyDataSetInvalidated(false);
            } else if (MsgBroadcast.ACTION_REFRESH_XMPP_STATUS_CHANGE.equals(action)) {
                // Opened before the XMPP login finished: join once it has.
                joinRoom();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        Master.getInstance().addAty(this);
        mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        mLoginNickName = Master.getInstance().mLoginUser.getNickname();
        mRoomJid = getIntent().getStringExtra("userId");
        if (TextUtils.isEmpty(mRoomJid)) {
            finish();
            return;
        }
        mJoinNotice = getIntent().getStringArrayExtra(Constants.GROUP_JOIN_NOTICE);
        mFriend = FriendDao.getInstance().getFriend(mLoginUserId, mRoomJid);
        if (mFriend == null) {
            // Not stored yet (e.g. opened from a notice): a room row is kept for the messages.
            mFriend = new Friend();
            mFriend.setOwnerId(mLoginUserId);
            mFriend.setUserId(mRoomJid);
            mFriend.setNickName(getIntent().getStringExtra("nickName"));
            mFriend.setRoomFlag(1);
            mFriend.setRoomId(mRoomJid);
            mFriend.setStatus(2);
            mFriend.setTimeCreate(TimeUtils.sk_time_current_time());
            FriendDao.getInstance().createOrUpdateFriend(mFriend);
        }

        Downloader.getInstance().init(Master.getInstance().mAppDir + File.separator + mLoginUserId
                + File.separator + Environment.DIRECTORY_MUSIC);
        initView();
        FriendDao.getInstance().markUserMessageRead(mLoginUserId, mRoomJid);
        loadDatas(true);

        ListenerManager.getInstance().addChatMessageListener(this);
        ListenerManager.getInstance().addChatListener(this);
        bindService(CoreService.getIntent(this), mConnection, BIND_AUTO_CREATE);
        IntentFilter filter = DataHelper.getChatFilter();
        filter.addAction(MsgBroadcast.ACTION_REFRESH_XMPP_STATUS_CHANGE);
        registerReceiver(mReceiver, filter);
    }

    private void initView() {
        TextView back_btn = (TextView) findViewById(R.id.back_btn);
        ImageView more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        showTitle();
        mChatContentView = (ChatContentView) findViewById(R.id.chat_content_view);
        mChatContentView.setToUserId(mRoomJid);
        mChatContentView.setData(mChatMessages);
        mChatContentView.setMessageEventListener(this);
        mChatContentView.setRefreshListener(new PullDownListView.RefreshingListener() {
            @Override
            public void onHeaderRefreshing() {
                loadDatas(false);
            }
        });
        mChatBottomView = (ChatBottomView) findViewById(R.id.chat_bottom_view);
        mChatBottomView.setChatBottomListener(this);
    }

    private void showTitle() {
        String name = mFriend.getNickName();
        if (TextUtils.isEmpty(name)) {
            name = getIntent().getStringExtra("nickName");
        }
        center_tv.setText(name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.more_btn:
                Intent intent = new Intent(this, RoomInfoActivity.class);
                intent.putExtra("userId", mRoomJid);
                intent.putExtra("isFromChat", true);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mHasSend) {
            MsgBroadcast.broadcastMsgUiUpdate(this);
        }
        finish();
    }

    @Override
    protected void onPause() {
        mChatContentView.reset();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mChatBottomView == null) {
            return;
        }
        mChatBottomView.recordCancel();
        ListenerManager.getInstance().removeChatMessageListener(this);
        ListenerManager.getInstance().removeChatListener(this);
        unbindService(mConnection);
        unregisterReceiver(mReceiver);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((CoreService.CoreServiceBinder) service).getService();
            joinRoom();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Joins the room so its messages arrive. The creator creates it first (joining creates a
     * missing room and the configuration unlocks it), then invites the members picked at creation.
     */
    private void joinRoom() {
        if (mJoined || mService == null || !mService.isMucEnable()) {
            return;
        }
        mJoined = true;
        final CoreService service = mService;
        if (TextUtils.equals(mLoginUserId, mFriend.getRoomCreateUserId())) {
            new Thread() {
                @Override
                public void run() {
                    service.createMucRoom(mRoomJid, mFriend.getRoomId(), mFriend.getNickName(), mLoginUserId,
                            mFriend.getDescription());
                    inviteJoinNotice(service);
                }
            }.start();
        } else {
            service.joinMucChat(mRoomJid, mFriend.getRoomMyNickName(), JOIN_HISTORY);
        }
    }

    private void inviteJoinNotice(CoreService service) {
        if (mJoinNotice == null) {
            return;
        }
        MucRoomSimple simple = new MucRoomSimple();
        simple.setId(mFriend.getRoomId());
        simple.setJid(mRoomJid);
        simple.setUserId(mLoginUserId);
        simple.setTimeSend(TimeUtils.sk_time_current_time());
        String reason = JSON.toJSONString(simple);
        for (String userId : mJoinNotice) {
            service.invite(mRoomJid, userId, reason);
        }
        mJoinNotice = null;
        MsgBroadcast.broadcastRefreshJoinGroup(Master.getInstance());
    }

    /** One page of older messages (isReset: the newest page after opening). */
    private void loadDatas(final boolean isReset) {
        int minId = mChatMessages.isEmpty() ? 0 : mChatMessages.get(0).get_id();
        List<ChatMessage> page = ChatMessageDao.getInstance()
                .getSingleChatMessages(mLoginUserId, mRoomJid, minId, PAGE_SIZE);
        final boolean hasMore = !page.isEmpty();
        long now = System.currentTimeMillis() / 1000;
        for (ChatMessage message : page) {
            if (TextUtils.isEmpty(message.getContent()) && TextUtils.isEmpty(message.getFilePath())) {
                continue;
            }
            // Still "sending" long after it was sent: it failed.
            if (message.isMySend() && message.getMessageState() == 0 && now - message.getTimeSend() > 20) {
                ChatMessageDao.getInstance().updateMessageSendState(mLoginUserId, mRoomJid, message.get_id(), 2);
                message.setMessageState(2);
            }
            mChatMessages.add(0, message);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mChatContentView.notifyDataSetInvalidated(isReset);
                mChatContentView.headerRefreshingCompleted();
                if (!hasMore) {
                    mChatContentView.setNeedRefresh(false);
                }
            }
        });
    }

    // ============================ sending ============================

    private ChatMessage newMessage(int type, String content) {
        ChatMessage message = new ChatMessage();
        message.setType(type);
        message.setContent(content);
        message.setFromUserName(mLoginNickName);
        message.setFromUserId(mLoginUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());
        message.setOrgId(mFriend.getOrgId());
        message.setRoomId(mFriend.getRoomId());
        return message;
    }

    /** The owner may have banned me from talking until roomTalkTime (seconds). */
    private boolean isTalkBanned() {
        if (mFriend.getRoomTalkTime() > System.currentTimeMillis() / 1000) {
            ToastUtil.showToast(this, R.string.muc_talk_banned);
            return true;
        }
        return false;
    }

    private void sendMessage(ChatMessage message) {
        mHasSend = true;
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        message.setFriendNickName(mFriend.getNickName());
        ChatMessageDao.getInstance().saveNewSingleChatMessage(mLoginUserId, mRoomJid, message);
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);
        deliver(message);
    }

    /** Uploads the file of a voice, image, video or file message first, then sends to the room. */
    private void deliver(ChatMessage message) {
        int type = message.getType();
        if ((type == 2 || type == 3 || type == 6 || type == 9) && !message.isUpload()) {
            UploadEngine.uploadImFile(mRoomJid, message, mUploadResponse);
        } else if (mService != null) {
            mService.sendMucChatMessage(mRoomJid, message);
        } else {
            ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, mRoomJid, message.get_id(), 2);
        }
    }

    private final UploadEngine.ImFileUploadResponse mUploadResponse = new UploadEngine.ImFileUploadResponse() {
        @Override
        public void onSuccess(String toUserId, ChatMessage message) {
            deliver(message);
        }

        @Override
        public void onFailure(String toUserId, ChatMessage message) {
            ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, mRoomJid, message.get_id(), 2);
        }
    };

    @Override
    public void sendText(String content) {
        if (TextUtils.isEmpty(content) || isTalkBanned()) {
            return;
        }
        sendMessage(newMessage(1, content));
    }

    @Override
    public void sendGif(String content) {
        if (TextUtils.isEmpty(content) || isTalkBanned()) {
            return;
        }
        sendMessage(newMessage(5, content));
    }

    @Override
    public void sendVoice(String filePath, int timeLen) {
        if (TextUtils.isEmpty(filePath) || isTalkBanned()) {
            return;
        }
        ChatMessage message = newMessage(3, "");
        message.setFilePath(filePath);
        message.setFileSize((int) new File(filePath).length());
        message.setTimeLen(timeLen);
        sendMessage(message);
    }

    private void sendImage(File file) {
        if (!file.exists() || isTalkBanned()) {
            return;
        }
        File thumbnail = BitmapUtil.extractThumbnail(file);
        ChatMessage message = newMessage(2, "");
        message.setFilePath(thumbnail.getAbsolutePath());
        message.setFileSize((int) thumbnail.length());
        sendMessage(message);
    }

    /** A video (6) or file (9) picked on another screen. */
    private void sendFileMessage(int type, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            ToastUtil.showToast(this, R.string.select_failed);
            return;
        }
        if (isTalkBanned()) {
            return;
        }
        File file = new File(path);
        ChatMessage message = newMessage(type, "");
        message.setFilePath(file.getAbsolutePath());
        message.setFileSize((int) file.length());
        sendMessage(message);
    }

    private void sendLocate(double latitude, double longitude, String address) {
        if (isTalkBanned()) {
            return;
        }
        ChatMessage message = newMessage(4, address);
        message.setLocation_x(latitude + "");
        message.setLocation_y(longitude + "");
        sendMessage(message);
    }

    @Override
    public void onSendAgain(ChatMessage message) {
        deliver(message);
    }

    @Override
    public void stopVoicePlay() {
        mChatContentView.stopPlayVoice();
    }

    @Override
    public void clickPhoto() {
        CameraHelper.getInstance().selectChatPhoto(getTakePhoto());
        mChatBottomView.reset();
    }

    @Override
    public void clickCamera() {
        CameraHelper.getInstance().takeChatPhoto(getTakePhoto());
        mChatBottomView.reset();
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        sendImage(new File(result.getImage().getOriginalPath()));
    }

    @Override
    public void clickVideo() {
        startActivity(new Intent(this, VideoRecordActivity.class));
    }

    @Override
    public void clickFile() {
        startActivity(new Intent(this, MemoryFileManagement.class));
    }

    @Override
    public void clickLocation() {
        startActivity(new Intent(this, BaiduLocationActivity.class));
    }

    @Override
    public void clickCard() {
        if (isTalkBanned()) {
            return;
        }
        ChatMessage message = newMessage(8, Master.getInstance().mLoginUser.getGender() + "");
        message.setObjectId(mLoginUserId);
        sendMessage(message);
    }

    @Override
    public void clickAudio() {
    }

    @Override
    public void clickVideoChat() {
    }

    // ============================ list events ============================

    @Override
    public void onEmptyTouch() {
        mChatBottomView.reset();
    }

    @Override
    public void onFriendAvatarClick(String userId, String name, int role) {
        if (TextUtils.isEmpty(userId) || userId.equals(mRoomJid)) {
            return;
        }
        Intent intent = new Intent(this, FriendInfoGroupActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("isCreator", TextUtils.equals(mLoginUserId, mFriend.getRoomCreateUserId()));
        startActivity(intent);
    }

    @Override
    public void onMyAvatarClick() {
    }

    @Override
    public void onMessageClick(ChatMessage message) {
    }

    @Override
    public void onMessageLongClick(ChatMessage message) {
    }

    // ============================ XMPP events ============================

    @Override
    public boolean onNewMessage(String fromUserId, ChatMessage message, boolean isGroup) {
        if (!isGroup || !mRoomJid.equalsIgnoreCase(fromUserId)) {
            return false;
        }
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);
        return true;
    }

    @Override
    public void onMessageSendStateChange(int messageState, int messageId) {
        for (ChatMessage message : mChatMessages) {
            if (message.get_id() == messageId) {
                message.setMessageState(messageState);
                mChatContentView.notifyDataSetInvalidated(false);
                break;
            }
        }
    }

    /** The room was deleted or I was removed from it. */
    @Override
    public void onFriendBeDelete(String fromUserId) {
        if (mRoomJid.equals(fromUserId)) {
            finish();
        }
    }
}
