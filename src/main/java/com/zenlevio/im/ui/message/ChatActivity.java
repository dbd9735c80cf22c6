/*
 * Runs a one-to-one chat screen. It resolves the conversation's Friend, pages stored messages from
 * ChatMessageDao into mChatMessages (the list behind ChatContentView), and turns input into
 * ChatMessage objects; that input comes from ChatBottomView, the photo picker and broadcasts.
 * Every outgoing message takes the same path: it is appended to the list and redrawn, checked
 * against the blacklist, saved to the database, and then either uploaded first (voice, image,
 * video, file) or handed straight to the bound CoreService. Incoming messages and send-state
 * changes arrive through ListenerManager callbacks and edit that same list in place. Listeners,
 * the service binding and the receiver are set up at the end of onCreate and released in
 * onDestroy.
 */
package com.zenlevio.im.ui.message;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.model.TResult;
import com.zenlevio.im.AppConfig;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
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
import com.zenlevio.im.util.NSLog;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 单人聊天界面
 */
public class ChatActivity extends TakePhotoActivity implements ChatContentView.MessageEventListener,
        ChatBottomView.ChatBottomListener, ChatMessageListener, ChatListener, View.OnClickListener {
    /**
     * Key under which the Friend is read from the launching intent, and written to and read back
     * from the saved-instance bundle.
     */
    public static final String FRIEND = "friend";
    /**
     * Set once a new message passes the blacklist check in sendMessage; doBack uses it to decide
     * whether to broadcast a UI update on leaving.
     */
    private boolean mHasSend;
    String mLoginUserId;
    private String mLoginNickName;
    ChatContentView mChatContentView;
    ChatBottomView mChatBottomView;
    Friend mFriend;
    /**
     * Reloaded in each onStart; while it is null, interprect lets every message through.
     */
    private List<Friend> mBlackList;
    private TextView mAuthStateTipTv;
    private AudioManager mAudioManager = null;
    /**
     * Null until the ServiceConnection reports the binding, and null again after a disconnect;
     * deliver calls it directly.
     */
    CoreService mService;
    /**
     * Created together with the activity, so its runnables run on the main thread, where loadDatas
     * posts its view refresh.
     */
    private Handler mHandler = new Handler();
    /**
     * Backing list of ChatContentView. loadDatas inserts older pages at index 0 and reads its
     * paging cursor from there, while sends and incoming messages are appended at the end.
     */
    List<ChatMessage> mChatMessages;
    /**
     * Paging cursor: the _id of the message at index 0 when a load starts, or 0 when the list is
     * empty.
     */
    private int mMinId;
    private int mPageSize;
    /**
     * Cleared once a page query returns nothing; after that, pull-down refresh is turned off for
     * this screen.
     */
    private boolean mHasMoreData;

    ImageView more_btn;
    TextView back_btn;
    TextView center_tv;
    /**
     * Holds -1 when the launching intent has no "groupId"; jumpFriendInfo forwards it only when it
     * is above -1 and a group name is present.
     */
    int groupId;
    String groupName;
    /**
     * When true, the top-right button that opens the friend info screen is hidden.
     */
    boolean isGroupFriend;
    /**
     * Shared message passed in the launching intent; instantChatMessage sends it once and then
     * clears it.
     */
    private ChatMessage instantMessage;
    /**
     * Path used instead of the shared message's own path when that message is type 9 (file).
     */
    private String instantFilePath;
    /**
     * Picker results and app events arrive here by action string. Each select branch checks its
     * extras and shows a failure toast instead of sending when they are missing or unusable.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result_url;
            switch (intent.getAction()) {
                case "com.zenlevio.im.ACTION_SELECT_VIDEO"://视频
                    result_url = intent.getStringExtra("result_file_path");
                    if (TextUtils.isEmpty(result_url)) {
                        ToastUtil.showToast(ChatActivity.this, R.string.select_failed);
                        return;
                    }
                    File file = new File(result_url);
                    if (!file.exists()) {
                        ToastUtil.showToast(ChatActivity.this, R.string.select_failed);
                        return;
                    }
                    sendVideo(file);
                    break;
                case "com.zenlevio.im.ACTION_SELECT_FILE"://文件
                    result_url = intent.getStringExtra("file_name");
                    if (TextUtils.isEmpty(result_url)) {
                        ToastUtil.showToast(ChatActivity.this, R.string.select_failed);
                        return;
                    }
                    File fileSelect = new File(result_url);
                    NSLog.d(10, fileSelect.getAbsolutePath());
                    // Besides a missing file, a path that resolves inside this app's own data
                    // directory is rejected, so files from that directory are not sent.
                    if (!fileSelect.exists() || isPrivateFile(ChatActivity.this, fileSelect)) {
                        ToastUtil.showToast(ChatActivity.this, R.string.select_failed);
                        return;
                    }
                    sendFile(fileSelect);
                    break;
                case "com.zenlevio.im.ACTION_SELECT_LOCATION":
                    //纬度
                    double latitude = intent.getDoubleExtra("latitude", 0.0);
                    //经度
                    double longitude = intent.getDoubleExtra("longitude", 0.0);
                    String name = intent.getStringExtra("name");
                    String address = intent.getStringExtra("addr");
                    // Combines the two texts. Address "X Road" with name "Park" gives "X
                    // Road(Park)", and an empty address with name "Park" gives "Park".
                    if (!TextUtils.isEmpty(name)) {
                        address = TextUtils.isEmpty(address) ? name : address + "(" + name + ")";
                    }
                    // A coordinate of exactly 0, which is also the default when the extra is
                    // absent, or a still-empty address is treated as having no location fix.
                    if (latitude == 0 || longitude == 0 || TextUtils.isEmpty(address)) {
                        ToastUtil.showToast(ChatActivity.this, "请把定位开启!");
                        return;
                    }
                    sendLocate(latitude, longitude, address);
                    break;
                case "com.zenlevio.im.action.msg_ui_update":
                    onMsgUiUpdate();
                    break;
                case "chat_message_delete":
                    NSLog.d(10, "接收到广播");
                    if (mChatContentView == null) {
                        return;
                    }
                    // 10000 is the default when the extra is absent and means no position was
                    // sent; any other value is used directly as an index into mChatMessages.
                    int chatPosition = intent.getIntExtra(Constants.CHAT_REMOVE_MESSAGE_POSITION, 10000);
                    if (chatPosition != 10000) {
                        ChatMessage chatMessage = mChatMessages.get(chatPosition);
                        // The row is removed from the database first. The list, the view and the
                        // copied file are touched only when that succeeds; otherwise a failure
                        // toast is shown.
                        boolean b = ChatMessageDao.getInstance().deleteSingleChatMessage(mLoginUserId, mFriend.getUserId(), chatMessage);
                        if (b) {
                            mChatMessages.remove(chatPosition);
                            mChatContentView.notifyDataSetInvalidated(true);
                            MsgBroadcast.broadcastMsgUiUpdate(ChatActivity.this);
                            if (!TextUtils.isEmpty(chatMessage.getFilePath())) {
                                // Only the file name of the stored path is kept. A file with that
                                // name in the "sk" folder of external storage is deleted if
                                // present, while the file at the stored path itself is left in
                                // place.
                                String name1 = new File(chatMessage.getFilePath()).getName();
                                File file1 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sk/" + name1);
                                if (file1.exists()) {
                                    file1.delete();
                                }
                            }
                        } else {
                            Toast.makeText(ChatActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "com.zenlevio.im.ACTION_UPDATE_IMG":
                    // Runs the same paging load as pull-down, passing true for the view refresh.
                    loadDatas(true);
                    break;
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
        // Nearly every later step reads mFriend, so without one the screen finishes at once and
        // onDestroy finds mChatBottomView still null.
        mFriend = loadFriend(savedInstanceState);
        if (mFriend == null) {
            finish();
            return;
        }
        groupId = getIntent().getIntExtra("groupId", -1);
        groupName = getIntent().getStringExtra("groupName");
        isGroupFriend = getIntent().getBooleanExtra("isGroupFriend", false);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mChatMessages = new ArrayList<>();
        mMinId = 0;
        mPageSize = AppConfig.PAGE_SIZE_FOR_ChAT;
        mHasMoreData = true;

        // Downloads go to app dir / login user id / music directory name, so each logged-in
        // account gets its own folder.
        Downloader.getInstance().init(Master.getInstance().mAppDir + File.separator + mLoginUserId
                + File.separator + Environment.DIRECTORY_MUSIC);

        initView();
        // Unread marks are cleared before the first page is loaded.
        FriendDao.getInstance().markUserMessageRead(mLoginUserId, mFriend.getUserId());
        loadDatas(true);

        // Listener registration, the service bind and the receiver come after initView and the
        // first load, so every callback finds mChatContentView and mChatMessages already in place;
        // onDestroy undoes each of these.
        ListenerManager.getInstance().addChatMessageListener(this);
        ListenerManager.getInstance().addChatListener(this);
        bindService(CoreService.getIntent(this), mConnection, BIND_AUTO_CREATE);
        // The share extras are only stored here; onStart sends them through instantChatMessage.
        instantMessage = getIntent().getParcelableExtra(Constants.INSTANT_MESSAGE);
        instantFilePath = getIntent().getStringExtra(Constants.INSTANT_MESSAGE_FILE);
        registerReceiver(broadcastReceiver, DataHelper.getChatFilter());
    }

    /** The conversation's Friend: from the saved state or the "friend" extra; null closes the screen. */
    Friend loadFriend(Bundle savedInstanceState) {
        if (savedInstanceState != null) {// "内存重启"时调用
            return (Friend) savedInstanceState.getSerializable(FRIEND);
        } else if (getIntent() != null) {
            return (Friend) getIntent().getSerializableExtra(FRIEND);
        }
        return null;
    }

    /** True when the file lies inside this app's private data directory. */
    public static boolean isPrivateFile(Context context, File file) {
        try {
            // The data directory is taken as the parent of getFilesDir. Both paths are made
            // canonical so that ".." parts and symbolic links are resolved before comparing.
            String dataDir = context.getFilesDir().getParentFile().getCanonicalPath();
            // The separator is appended so a sibling whose name merely starts with the same text
            // does not match. With data dir "/d/app", "/d/app/x" is inside, while "/d/app2/x" is
            // outside.
            return file.getCanonicalPath().startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as private, so the caller rejects it.
            return true;
        }
    }

    /** msg_ui_update: a remark was changed, or a message arrived in any chat. */
    void onMsgUiUpdate() {
        NSLog.d(10, "备注修改成功，更新聊天数据");
        // A non-empty global remark name replaces the title; an empty one leaves the current title
        // unchanged.
        if (!TextUtils.isEmpty(Master.getInstance().remarkName)) {
            center_tv.setText(Master.getInstance().remarkName);
        }
        loadDatas(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so loadFriend can restore the same conversation after the process is recreated.
        outState.putSerializable(FRIEND, mFriend);
    }


    private void initView() {
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        more_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        if (isGroupFriend) {
            more_btn.setVisibility(View.GONE);
        }
        center_tv = (TextView) findViewById(R.id.center_tv);

        // Title choice is the remark name first, then the nickname, then the name.
        if (mFriend != null) {
            String remarkName = mFriend.getRemarkName();
            if (TextUtils.isEmpty(remarkName)) {
                if (!TextUtils.isEmpty(mFriend.getNickName())) {
                    center_tv.setText(mFriend.getNickName());
                } else {
                    center_tv.setText(mFriend.getName());
                }
            } else {
                center_tv.setText(remarkName);
            }
        }
        mAuthStateTipTv = (TextView) findViewById(R.id.auth_state_tip);
        // 聊天内容显示布局
        mChatContentView = (ChatContentView) findViewById(R.id.chat_content_view);
        mChatContentView.setToUserId(mFriend.getUserId());
        // 聊天内容
        mChatContentView.setData(mChatMessages);
        // 聊天内容的事件回调
        mChatContentView.setMessageEventListener(this);
        // 下拉刷新后触发的回调
        mChatContentView.setRefreshListener(new PullDownListView.RefreshingListener() {
            @Override
            public void onHeaderRefreshing() {
                loadDatas(false);
            }
        });
        // 聊天底部显示布局
        mChatBottomView = (ChatBottomView) findViewById(R.id.chat_bottom_view);
        mChatBottomView.setChatBottomListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                doBack();
                break;
            case R.id.more_btn:
                jumpFriendInfo();
                break;
        }
    }

    private void doBack() {
        // The UI-update broadcast goes out only when this screen sent something during its
        // lifetime.
        if (mHasSend) {
            MsgBroadcast.broadcastMsgUiUpdate(this);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mChatBottomView == null) {// closed in onCreate
            return;
        }
        // Any voice recording still running in the bottom bar is cancelled before the listeners,
        // the binding and the receiver are released.
        mChatBottomView.recordCancel();
        ListenerManager.getInstance().removeChatMessageListener(this);
        ListenerManager.getInstance().removeChatListener(this);
        unbindService(mConnection);
        unregisterReceiver(broadcastReceiver);

    }

    @Override
    protected void onPause() {
        // The content view is reset every time the screen leaves the foreground.
        mChatContentView.reset();
        super.onPause();
    }

    /**
     * Activity恢复
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded each time the screen becomes visible, so blacklist changes made on other
        // screens apply on return.
        mBlackList = FriendDao.getInstance().getAllBlacklists(mLoginUserId);
        instantChatMessage();

    }


    /**
     * 发送分享的消息
     */
    private void instantChatMessage() {
        // The send waits 1000 ms on a new main-thread Handler. Clearing instantMessage at the end
        // keeps a later onStart from sending it again.
        if (instantMessage != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Type numbers match those set by the send methods: 1 text, 2 image, 3 voice,
                    // 4 location, 6 video, 9 file. Any other type is dropped without feedback.
                    int type = instantMessage.getType();
                    if (type == 1) {
                        sendText(instantMessage.getContent());
                    } else if (type == 2) {
                        if (instantMessage.getFromUserId().equals(mLoginUserId)) {//如果是自己发送的会话，那么本地一定有这个文件
                            sendImage(new File(instantMessage.getFilePath()));
                        } else {
                            // For an image received from someone else, the disk copy that
                            // ImageLoader cached under the message content is sent; a toast is
                            // shown if it is not there yet.
                            File file = ImageLoader.getInstance().getDiscCache().get(instantMessage.getContent());
                            if (file != null && file.exists()) {
                                sendImage(file);
                            } else {
                                Toast.makeText(ChatActivity.this, "图片还没有下载,稍等一会哦", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (type == 3) {
                        sendVoice(instantMessage.getFilePath(), instantMessage.getTimeLen());
                    } else if (type == 4) {
                        // location_x carries latitude and location_y carries longitude, the same
                        // order sendLocate writes them.
                        sendLocate(Double.parseDouble(instantMessage.getLocation_x())
                                , Double.parseDouble(instantMessage.getLocation_y())
                                , instantMessage.getContent());
                    } else if (type == 6) {
                        sendVideo(new File(instantMessage.getFilePath()));
                    } else if (type == 9) {
                        if (instantFilePath != null) {
                            File file = new File(instantFilePath);
                            if (file.exists()) {
                                sendFile(file);
                            } else {
                                Toast.makeText(ChatActivity.this, "文件解析错误", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    instantMessage = null;
                }
            }, 1000);
        }

    }

    /**
     * 调大小音量
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                // 按了增大音量, 将系统声音调整显示
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                // 按了减小音量, 将系统声音调整显示
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                return true;
            }
            default: {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    @Override
    public void onMyAvatarClick() {

    }

    // 点击好友的头像，跳到好友的个人信息界面
    @Override
    public void onFriendAvatarClick(String userId, String username, int role) {
        jumpFriendInfo();
    }

    // 跳转至好友的信息界面
    private void jumpFriendInfo() {
        Intent intent = new Intent(this, FriendInfoActivity.class);
        intent.putExtra("userId", mFriend.getUserId());
        intent.putExtra("roomId",mFriend.getRoomId());
        intent.putExtra("orgId",mFriend.getOrgId());
        intent.putExtra("isFromChat", true);
        // Group extras are forwarded only when both the id and the name are usable.
        if (groupId > -1 && !TextUtils.isEmpty(groupName)) {
            intent.putExtra("groupId", groupId);
            intent.putExtra("groupName", groupName);
        }
        startActivity(intent);
    }

    @Override
    public void onEmptyTouch() {
        // Touching an empty area of the chat collapses the bottom bar.
        mChatBottomView.reset();
    }

    @Override
    public void onMessageClick(ChatMessage message) {

    }

    @Override
    public void onMessageLongClick(ChatMessage message) {

    }

    // 重新发送消息
    @Override
    public void onSendAgain(ChatMessage message) {
        // A resend reuses the stored message. It skips the database save and new packet id that
        // sendMessage performs, and it leaves mHasSend unchanged, but it makes the same
        // upload-or-deliver choice.
        if (interprect(message)) return;
        if (message.getType() == 3
                || message.getType() == 2
                || message.getType() == 6 || message.getType() == 9) {
            if (!message.isUpload()) {// 文件没有上传, 上传该文件
                UploadEngine.uploadImFile(mFriend.getUserId(), message, mUploadResponse);
            } else {// 文件已经上传直接发送消息
                deliver(message);
            }
        } else {
            deliver(message);
        }
    }


    /** Sends a stored (and uploaded) message. */
    void deliver(ChatMessage message) {
        // Requires mService to have been set by the service connection.
        mService.sendChatMessage(mFriend.getUserId(), message);
    }

    /**
     * Blocks sending to a blacklisted friend. Each blacklist entry whose id matches shows a toast
     * and raises the count. Any match marks the message's send state 2 (failed) through
     * ListenerManager and returns true so the caller stops; with no blacklist loaded it returns
     * false.
     */
    public boolean interprect(ChatMessage message) {
        if (mBlackList == null) return false;
        int index = 0;
        for (Friend friend : mBlackList) {
            if (friend.getUserId().equals(mFriend.getUserId())) {
                Toast.makeText(ChatActivity.this, "已经加入黑名单,无法发送消息", Toast.LENGTH_SHORT).show();
                index++;
            }
        }
        if (index != 0) {
            ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId,
                    mFriend.getUserId(), message.get_id(), 2);
            return true;
        }
        return false;
    }

    private void sendMessage(ChatMessage message) {
        if (interprect(message)) return;
        mHasSend = true;
        NSLog.d(10, "开始发送消息,ChatBottomView的回调 sendmessage");
        // The packet id is a random UUID with its hyphens removed, giving 32 hex characters.
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        message.setFriendNickName(mFriend.getNickName());
        // 先写进数据库
        ChatMessageDao.getInstance()
                .saveNewSingleChatMessage(mLoginUserId, mFriend.getUserId(), message);

        // Types 3, 2, 6 and 9 carry a local file. Until isUpload is true the file goes through
        // UploadEngine, whose callback in mUploadResponse either delivers the message or marks it
        // failed.
        if (message.getType() == 3
                || message.getType() == 2
                || message.getType() == 6
                || message.getType() == 9) {
            if (!message.isUpload()) {// 文件没有上传, 上传该文件

                NSLog.d(10, "去更新服务器的数据");
                UploadEngine.uploadImFile(mFriend.getUserId(), message, mUploadResponse);
            } else {// 文件已经上传直接发送消息
                NSLog.d(10, "sendChatMessage....");
                deliver(message);
            }
        } else {
            // 其他名片 文本 表情 位置
            NSLog.d(10, "sendChatMessage");
            deliver(message);
        }
    }

    @Override
    public void stopVoicePlay() {
        mChatContentView.stopPlayVoice();
    }

    // 发送文本消息
    @Override
    public void sendText(String content) {
        NSLog.d(10, "sendText");
        // Empty text is ignored, and nothing is added to the list.
        if (TextUtils.isEmpty(content))
            return;
        ChatMessage message = new ChatMessage();
        message.setType(1);
        message.setContent(content);
        message.setFromUserName(mLoginNickName);
        message.setFromUserId(mLoginUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());
        message.setOrgId(mFriend.getOrgId());
        message.setRoomId(String.valueOf(mFriend.getRoomId()));
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);

        sendMessage(message);
    }

    // 发送表情消息
    @Override
    public void sendGif(String content) {
        NSLog.d(10, "sendgif");
        if (TextUtils.isEmpty(content))
            return;
        ChatMessage message = new ChatMessage();
        message.setType(5);
        message.setContent(content);
        message.setFromUserName(mLoginNickName);
        message.setFromUserId(mLoginUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());
        message.setOrgId(mFriend.getOrgId());
        message.setRoomId(mFriend.getRoomId());
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);

        sendMessage(message);
    }

    // 发送语音消息
    @Override
    public void sendVoice(String filePath, int timeLen) {
        if (TextUtils.isEmpty(filePath))
            return;
        File voiceFile = new File(filePath);
        // Size is read from the file on disk; File.length gives 0 for a missing file.
        long fileSize = voiceFile.length();
        ChatMessage message = new ChatMessage();
        message.setType(3);
        message.setContent("");
        message.setFromUserName(mLoginNickName);
        message.setFromUserId(mLoginUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());
        message.setFilePath(filePath);
        message.setFileSize((int) fileSize);
        message.setTimeLen(timeLen);
        message.setOrgId(mFriend.getOrgId());
        message.setRoomId(mFriend.getRoomId());
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);
        sendMessage(message);
    }

    // 发送图片
    public void sendImage(File file) {
        if (!file.exists())
            return;


        ChatMessage message = new ChatMessage();
        message.setType(2);
        message.setContent("");
        message.setFromUserName(mLoginNickName);
        message.setFromUserId(mLoginUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());

        // Both the path and the size stored on the message come from the thumbnail, not from the
        // picked file.
        File thumbnail = BitmapUtil.extractThumbnail(file);
        String filePath = thumbnail.getAbsolutePath();// 上传缩略图
        long fileSize = thumbnail.length();

        message.setFilePath(filePath);
        message.setFileSize((int) fileSize);
        message.setOrgId(mFriend.getOrgId());
        message.setRoomId(mFriend.getRoomId());
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);

        sendMessage(message);
    }

    // 发送视频
    public void sendVideo(File file) {
        if (!file.exists()) {
            return;
        }
        long fileSize = file.length();
        ChatMessage message = new ChatMessage();
        message.setType(6);
        message.setContent("");
        message.setFromUserName(mLoginNickName);
        message.setFromUserId(mLoginUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());
        String filePath = file.getAbsolutePath();
        message.setFilePath(filePath);
        message.setFileSize((int) fileSize);
        message.setOrgId(mFriend.getOrgId());
        message.setRoomId(mFriend.getRoomId());
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);
        sendMessage(message);
    }

    // 发送文件
    public void sendFile(File file) {
        if (!file.exists()) {
            return;
        }
        long fileSize = file.length();
        ChatMessage message = new ChatMessage();
        message.setType(9);
        message.setContent("");
        message.setFromUserName(mLoginNickName);
        message.setFromUserId(mLoginUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());
        String filePath = file.getAbsolutePath();// 上传原文件
        message.setFilePath(filePath);
        message.setFileSize((int) fileSize);
        message.setOrgId(mFriend.getOrgId());
        message.setRoomId(mFriend.getRoomId());
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);
        NSLog.d(10, "开始发送文件");
        sendMessage(message);
    }

    // 发送位置信息
    public void sendLocate(double latitude, double longitude, String address) {
        ChatMessage message = new ChatMessage();
        message.setType(4);
        message.setFromUserName(mLoginNickName);
        message.setFromUserId(mLoginUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());
        // Coordinates are stored as decimal strings, with latitude in location_x and longitude in
        // location_y.
        message.setLocation_x(latitude + "");
        message.setLocation_y(longitude + "");
        message.setContent(address);
        message.setOrgId(mFriend.getOrgId());
        message.setRoomId(mFriend.getRoomId());
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);

        sendMessage(message);
    }

    // 发送名片
    public void sendCard(String selectUserId) {
        ChatMessage message = new ChatMessage();
        message.setType(8);
        message.setFromUserName(mLoginNickName);
        message.setFromUserId(mLoginUserId);
        message.setTimeSend(TimeUtils.sk_time_current_time());
        // 充当卡片 ObjectId，标识 分享名片的id;充当卡片 Content，标识 分享名片的性别;
        message.setObjectId(selectUserId);
        message.setOrgId(mFriend.getOrgId());
        message.setRoomId(mFriend.getRoomId());
        message.setContent(Master.getInstance().mLoginUser.getGender() + "");
        mChatMessages.add(message);
        mChatContentView.notifyDataSetInvalidated(true);

        sendMessage(message);
    }

    // 要发送的文件上传
    private UploadEngine.ImFileUploadResponse mUploadResponse = new UploadEngine.ImFileUploadResponse() {

        @Override
        public void onSuccess(String filePath, ChatMessage chat) {
            // 发送消息
            deliver(chat);
        }

        @Override
        public void onFailure(String filePath, ChatMessage chat) {
            for (int i = 0; i < mChatMessages.size(); i++) {
                ChatMessage message = mChatMessages.get(i);
                if (chat.get_id() == message.get_id()) {
                    message.setMessageState(2);
                    ChatMessageDao.getInstance()
                            .updateMessageSendState(mLoginUserId, mFriend.getUserId(), chat.get_id(), 2);
                    mChatContentView.notifyDataSetInvalidated(false);
                    break;
                }
            }
        }
    };

    @Override
    public void clickPhoto() {
        // The picked photo comes back through takeSuccess, which sends it as an image; the bottom
        // bar is collapsed right away.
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
        // The original image path is passed on, and sendImage then builds the thumbnail that is
        // stored and uploaded.
        File file = new File(result.getImage().getOriginalPath());
        NSLog.d(Log.ERROR, "图片路径--->" + file.toString());
        sendImage(file);
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
        NSLog.d(Log.ERROR, "失败--->" + msg);
    }

    @Override
    public void takeCancel() {
        super.takeCancel();
        NSLog.d(Log.ERROR, "取消");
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
        // The card sent describes the logged-in user, using their own id.
        sendCard(mLoginUserId);
    }

    @Override
    public void clickAudio() {

    }

    @Override
    public void clickVideoChat() {

    }

    // 收到新消息
    @Override
    public boolean onNewMessage(String fromUserId, ChatMessage message, boolean isGroup) {
        // Returns true only when the message belongs to this chat and was shown. Group messages,
        // other senders (compared ignoring case) and messages with empty content return false and
        // are not added.
        if (isGroup) {
            return false;
        } else {
            if (mFriend.getUserId().compareToIgnoreCase(fromUserId) == 0) {
                if (TextUtils.isEmpty(message.getContent())) {
                    return false;
                }
                Log.i("ChatActivity", "message.getContent() =" + message.getContent());
                mChatMessages.add(message);
                mChatContentView.notifyDataSetInvalidated(true);
                return true;
            } else {
                return false;
            }

        }
    }

    protected boolean onHomeAsUp() {
        // The toolbar up action behaves exactly like the back key.
        doBack();
        return true;
    }

    // 打印消息列表
    private void print() {
        // Logs each message's content, sender id, sender name and receive time.
        for (ChatMessage message : mChatMessages) {

            Log.i("ChatActivity", "------------------------------------------------");
            Log.i("ChatActivity", "message1.getContent() =" + message.getContent());
            Log.i("ChatActivity", "message1.getFromUserId() =" + message.getFromUserId());
            Log.i("ChatActivity", "message1.getFromUserName() =" + message.getFromUserName());
            Log.i("ChatActivity", "message1.getTimeReceive() =" + message.getTimeReceive());
        }

    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // From here on, deliver can reach the service.
            mService = ((CoreService.CoreServiceBinder) service).getService();
            onServiceBound();
        }
    };

    /** The chat service is bound (mService is set). */
    void onServiceBound() {
    }

    @Override
    public void onMessageSendStateChange(int messageState, int messageId) {
        // Only the first message with a matching _id is updated, and ids not in the list are
        // ignored. The change is in memory only, with no database write here.
        for (int i = 0; i < mChatMessages.size(); i++) {
            ChatMessage message = mChatMessages.get(i);
            if (messageId == message.get_id()) {
                message.setMessageState(messageState);
                mChatContentView.notifyDataSetInvalidated(false);
                break;
            }
        }
    }

    // 刷新数据
    private void loadDatas(final boolean isReset) {
        // Example: if the top message has _id 120, the query asks for up to mPageSize messages
        // bounded by 120; with an empty list it passes 0.
        if (mChatMessages.size() > 0) {
            mMinId = mChatMessages.get(0).get_id();
        } else {
            mMinId = 0;
        }
        List<ChatMessage> mChatMessageTemp = ChatMessageDao.getInstance()
                .getSingleChatMessages(mLoginUserId, mFriend.getUserId(), mMinId, mPageSize);
        if (mChatMessageTemp != null && mChatMessageTemp.size() > 0) {
            long currentTime = System.currentTimeMillis() / 1000;
            // Each fetched message is inserted at index 0, so the fetched order is reversed above
            // the existing ones: fetched [a, b, c] over [x] gives [c, b, a, x]. Messages with
            // neither content nor a file path are skipped.
            for (int i = 0; i < mChatMessageTemp.size(); i++) {
                ChatMessage chatMessage = mChatMessageTemp.get(i);
                if (TextUtils.isEmpty(chatMessage.getContent()) && TextUtils.isEmpty(chatMessage.getFilePath())) {
                    continue;
                }
                // 处于发送中, 超过一段时间, 则设成消息发送失败
                if (chatMessage.isMySend()
                        && chatMessage.getMessageState() == 0) {
                    // Own messages still in state 0 whose send time is more than 20 behind the
                    // current time in seconds are marked failed (2), both in the database and in
                    // memory. With timeSend 1000 and now 1021 the gap is 21, so the message is
                    // marked; with now 1020 it stays.
                    if (currentTime - chatMessage.getTimeSend() > 20) {
                        ChatMessageDao.getInstance()
                                .updateMessageSendState(mLoginUserId, mFriend.getUserId(),
                                        chatMessage.get_id(), 2);
                        chatMessage.setMessageState(2);
                    }
                }
                mChatMessages.add(0, chatMessage);
            }
            // Logs every message now in the list as JSON, numbered from 1.
            int i = 1;
            for (ChatMessage item : mChatMessages) {
                NSLog.d(Log.ERROR, "单聊 " + (i++) + "-->" + JSON.toJSONString(item));
            }
        } else {
            // A null or empty page means nothing older remains.
            mHasMoreData = false;
        }
        // The view refresh is posted to mHandler, so it runs after the current main-thread work
        // returns. headerRefreshingCompleted ends the pull-down state whether or not anything was
        // loaded.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mChatContentView.notifyDataSetInvalidated(isReset);
                mChatContentView.headerRefreshingCompleted();
                if (!mHasMoreData) {
                    mChatContentView.setNeedRefresh(false);
                }
            }
        }, 0);
    }

    @Override
    public void onFriendBeDelete(String fromUserId) {
        // An exact, case-sensitive id match closes the chat when this friend is deleted.
        if (mFriend.getUserId().equals(fromUserId)) {
            finish();
        }
    }
}
