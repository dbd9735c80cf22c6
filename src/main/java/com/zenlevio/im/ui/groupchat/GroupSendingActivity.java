/*
 * Sends one message (text, GIF, voice, photo, location, video or file) to every user in a
 * recipient list, one chat message per user, then saves one history record and leaves the screen.
 * Recipients come either from the database's checked users or from the list Master holds, chosen
 * by an intent flag. Bottom-bar callbacks deliver text, GIF, voice and photos. Broadcasts from the
 * picker screens this activity opens deliver video, location and file results. Each send method
 * loops over recipients through sendMessage, saves a GroupSendMsg built from the last message,
 * then calls close; file-bearing types are uploaded first and sent from the upload callback.
 */
package com.zenlevio.im.ui.groupchat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.model.TResult;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ChatUser;
import com.zenlevio.im.bean.GroupSendMsg;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.helper.CameraHelper;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.helper.UploadEngine;
import com.zenlevio.im.ui.map.BaiduLocationActivity;
import com.zenlevio.im.ui.tool.MemoryFileManagement;
import com.zenlevio.im.util.BitmapUtil;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.video.VideoRecordActivity;
import com.zenlevio.im.view.ChatBottomView;
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.view.ChatContentView;
import com.zenlevio.im.xmpp.CoreService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 群发消息
 */
public class GroupSendingActivity extends TakePhotoActivity implements View.OnClickListener, ChatBottomView.ChatBottomListener, ChatContentView.MessageEventListener {
    TextView back_btn;
    ImageView more_btn;
    TextView center_tv;
    TextView group_user_num_tv;
    TextView send_group_msg_user_tv;
    String mLoginNickName;
    String mLoginUserId;
    /**
     * Recipients for every send. initView fills it, and each saveGroupSendMsg overload serializes
     * it to JSON, so the history record shows the list as it was at send time.
     */
    List<ChatUser> mUserList = new ArrayList<>();
    ChatBottomView mChatBottomView;
    ChatContentView mChatContentView;
    /**
     * Non-null only while bound through mConnection. Both sendMessage and the upload callback send
     * through this reference.
     */
    CoreService mService;
    /**
     * Taken from the launching intent. True loads the database's checked users; false loads
     * Master's chat user list.
     */
    boolean isFromSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_msg);
        Master.getInstance().addAty(this);
        // initView also binds CoreService and registers the broadcast receiver, and onDestroy
        // releases both.
        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        isFromSelect = intent.getBooleanExtra("isFromSelect", false);
        // Clearing first keeps the list to exactly one source's users.
        mUserList.clear();
        if (isFromSelect) {
            mUserList.addAll(Master.getInstance().dbCoreData.checkChatUserList());
        } else {
            mUserList.addAll(Master.getInstance().getChatUserList());
        }
        mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        mLoginNickName = Master.getInstance().mLoginUser.getNickname();


        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn.setOnClickListener(this);
        more_btn.setVisibility(View.GONE);// 不显示右上角更多按钮

        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText("群发");
        group_user_num_tv = (TextView) findViewById(R.id.group_user_num_tv);
        send_group_msg_user_tv = (TextView) findViewById(R.id.send_group_msg_user_tv);

        mChatContentView = (ChatContentView) findViewById(R.id.chat_content_view);
        mChatContentView.setMessageEventListener(this);
        mChatBottomView = (ChatBottomView) findViewById(R.id.chat_bottom_view);
        mChatBottomView.setChatBottomListener(this);


        // Joins nicknames with a full-width comma, and the counter leaves out the separator after
        // the last name; for users A, B and C the text is "A，B，C".
        int i = 0;
        group_user_num_tv.setText("你将发送消息给" + mUserList.size() + "位朋友：");
        StringBuilder sb = new StringBuilder();
        for (ChatUser user : mUserList) {
            sb.append(user.getNickname());
            i++;
            if (i != mUserList.size()) {
                sb.append("，");
            }
        }
        send_group_msg_user_tv.setText(sb.toString());
        // Binding is asynchronous, so mService stays null until onServiceConnected runs.
        bindService(CoreService.getIntent(GroupSendingActivity.this), mConnection, BIND_AUTO_CREATE);
        // The filter from DataHelper.getChatFilter decides which picker broadcasts reach
        // broadcastReceiver below.
        registerReceiver(broadcastReceiver, DataHelper.getChatFilter());
    }

    /**
     * Unwraps the CoreService instance from its binder on connect and clears the reference on
     * disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        /** 获取服务对象时的操作 */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((CoreService.CoreServiceBinder) service).getService();
        }

        /** 无法获取到服务对象时的操作 */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

    };
    /**
     * Runs after every completed group send. It sets Master's first-page flag, vibrates for 500 ms
     * and broadcasts ACTION_CLOSE_PAGE. It then resets the database's checked chat users, opens
     * the send-record screen and finishes. The reset comes after the sends have started, so the
     * checked list is not touched while messages are being built.
     */
    private void close() {
        Master.getInstance().isFirstPage = true;
        // 震动一下给用户提示
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(500);
        Intent intent = new Intent("com.zenlevio.im.ACTION_CLOSE_PAGE");
        sendBroadcast(intent);
        Master.getInstance().dbCoreData.resetChatUser();
        Intent intentgo = new Intent(GroupSendingActivity.this, com.zenlevio.im.ui.groupchat.GroupSendMsgRecordActivity.class);
        startActivity(intentgo);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The unbind and unregister below pair with the bindService and registerReceiver calls in
        // initView.
        mChatBottomView.recordCancel();
        unbindService(mConnection);
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    /**
     * Handles results from the screens opened by clickVideo, clickLocation and clickFile. Each
     * branch checks its input first; a failed check shows a toast and returns without sending or
     * closing the screen.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.zenlevio.im.ACTION_SELECT_VIDEO":
                    // 选择视频
                    String videoFilePath = intent.getStringExtra("result_file_path");
                    // An empty path and a path to a missing file get the same failure toast.
                    if (TextUtils.isEmpty(videoFilePath)) {
                        ToastUtil.showToast(GroupSendingActivity.this, R.string.select_failed);
                        return;
                    }

                    File videoFile = new File(videoFilePath);
                    if (!videoFile.exists()) {
                        ToastUtil.showToast(GroupSendingActivity.this, R.string.select_failed);
                        return;
                    }

                    sendVideo(videoFile);
                    break;
                case "com.zenlevio.im.ACTION_SELECT_LOCATION":
                    // 选择位置
                    double lat = intent.getDoubleExtra("latitude", 0);
                    double lng = intent.getDoubleExtra("longitude", 0);
                    String name = intent.getStringExtra("name");
                    String address = intent.getStringExtra("addr");
                    // Merges place name and address. Address "X" with name "Y" becomes "X(Y)";
                    // with no address the name alone is used; with no name the address is kept as
                    // is.
                    if (!TextUtils.isEmpty(name)) {// 如果周边搜索结果不为空-拼接字符串
                        address = TextUtils.isEmpty(address) ? name : address + "(" + name + ")";
                    }
                    // Sends only when both coordinates are non-zero and the merged address is
                    // non-empty; otherwise the user is asked to turn location on.
                    if (lat != 0 && lng != 0 && !TextUtils.isEmpty(address)) {// 如果发送出去的经纬度和位置不为空
                        sendLocate(lat, lng, address);// 进行发送
                    } else {
                        ToastUtil.showToast(GroupSendingActivity.this, "请把定位开启!");

                    }
                    break;
                case "com.zenlevio.im.ACTION_SELECT_FILE":
                    // 选择文件
                    String filename = intent.getStringExtra("file_name");
                    if (TextUtils.isEmpty(filename)) {// 如果文件名为空
                        ToastUtil.showToast(GroupSendingActivity.this, R.string.select_failed);// 提示加载失败
                        return;
                    }

                    File file = new File(filename);
                    NSLog.d(10, file.getAbsolutePath());
                    // A file that is missing or flagged by ChatActivity.isPrivateFile is refused
                    // with the same toast.
                    if (!file.exists() || ChatActivity.isPrivateFile(GroupSendingActivity.this, file)) {
                        ToastUtil.showToast(GroupSendingActivity.this, R.string.select_failed);
                        return;
                    }

                    sendFile(file);
                    break;
            }
        }
    };

    /**
     * Opens the recorder; the receiver's ACTION_SELECT_VIDEO branch is what sends a chosen video.
     */
    @Override
    public void clickVideo() {
        NSLog.d(6, "clickVideo");
        Intent intent = new Intent(GroupSendingActivity.this, VideoRecordActivity.class);
        startActivity(intent);

    }

    @Override
    public void clickAudio() {
        // Only logs here; recorded voice reaches this screen through sendVoice instead.
        NSLog.d(6, "clickAudio");

    }

    @Override
    public void clickFile() {
        NSLog.d(6, "clickFile");

        // The file manager's choice comes back through the ACTION_SELECT_FILE branch of the
        // receiver.
        Intent intent = new Intent(GroupSendingActivity.this, MemoryFileManagement.class);
        startActivity(intent);
    }

    @Override
    public void clickLocation() {
        NSLog.d(6, "clickLocation");
        // The chosen place comes back through the ACTION_SELECT_LOCATION branch of the receiver.
        Intent location_intent = new Intent(GroupSendingActivity.this, BaiduLocationActivity.class);
        startActivity(location_intent);
    }

    @Override
    public void clickCard() {
        NSLog.d(6, "clickCard");

    }

    @Override
    public void stopVoicePlay() {
        mChatContentView.stopPlayVoice();
    }

    @Override
    public void clickVideoChat() {
        NSLog.d(6, "clickVideoChat");

    }

    @Override
    public void clickPhoto() {
        // Starts the TakePhoto gallery picker; the picked image arrives in takeSuccess. The panel
        // reset runs right away, not after a result.
        CameraHelper.getInstance().selectChatPhoto(getTakePhoto());
        mChatBottomView.reset();
    }

    @Override
    public void clickCamera() {
        // Same as clickPhoto, except the camera is used; the result also arrives in takeSuccess.
        CameraHelper.getInstance().takeChatPhoto(getTakePhoto());
        mChatBottomView.reset();
    }

    @Override
    public void takeSuccess(TResult result) {
        // Builds one type-2 message per recipient from the picked image, with empty content; a
        // missing file ends here without sending or closing.
        super.takeSuccess(result);
        ChatMessage message = null;
        // 图片
        File file = new File(result.getImage().getOriginalPath());
        NSLog.d(6, "图片路径--->" + file.toString());
        if (!file.exists()) {
            return;
        }
        for (ChatUser chatUser : mUserList) {
            message = new ChatMessage();
            message.setType(2);
            message.setContent("");
            message.setFromUserName(mLoginNickName);
            message.setFromUserId(mLoginUserId);

            message.setTimeSend(TimeUtils.sk_time_current_time());
            // Path and size on each message describe the file returned by
            // BitmapUtil.extractThumbnail, not the original image path.
            file = BitmapUtil.extractThumbnail(file);
            String filePath = file.getAbsolutePath();
            long size = file.length();
            message.setFilePath(filePath);
            message.setFileSize((int) size);
            message.setOrgId(chatUser.getOrgId());
            message.setRoomId(chatUser.getRoomId());
            mChatContentView.notifyDataSetInvalidated(true);
            sendMessage(message, chatUser);
        }
        // The history record takes type, path, size and time length from the last message built in
        // the loop.
        saveGroupSendMsg(message.getType(), message.getFilePath(), message.getFileSize(), message.getTimeLen());
        close();
    }

    @Override
    public void sendGif(String content) {
        // Empty content returns early, so nothing is sent, saved or closed.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        ChatMessage message = null;
        for (ChatUser chatUser : mUserList) {
            message = new ChatMessage();
            // Type 5 carries the GIF string in content, so it is saved with the text-style
            // overload.
            message.setType(5);
            message.setContent(content);
            message.setFromUserName(mLoginNickName);
            message.setFromUserId(mLoginUserId);

            message.setTimeSend(TimeUtils.sk_time_current_time());
            message.setOrgId(chatUser.getOrgId());
            message.setRoomId(chatUser.getRoomId());
            sendMessage(message, chatUser);
        }
        saveGroupSendMsg(message.getType(), message.getContent());
        close();
    }

    @Override
    public void sendVoice(String path, int time) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        ChatMessage message = null;
        for (ChatUser chatUser : mUserList) {
            // Size is read from the same path for each recipient and cast to int for setFileSize.
            long size = new File(path).length();

            message = new ChatMessage();
            message.setType(3);
            message.setContent("");
            message.setFromUserName(mLoginNickName);
            message.setFromUserId(mLoginUserId);

            message.setTimeSend(TimeUtils.sk_time_current_time());
            message.setFilePath(path);
            message.setFileSize((int) size);
            // Time length comes from the recorder's time argument, and the media-style history
            // record keeps it.
            message.setTimeLen(time);
            message.setOrgId(chatUser.getOrgId());
            message.setRoomId(chatUser.getRoomId());
            sendMessage(message, chatUser);
        }
        saveGroupSendMsg(message.getType(), message.getFilePath(), message.getFileSize(), message.getTimeLen());
        close();
    }

    @Override
    public void sendText(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        ChatMessage message = null;
        for (ChatUser chatUser : mUserList) {
            message = new ChatMessage();
            message.setType(1);
            message.setContent(content);
            message.setFromUserName(mLoginNickName);
            message.setFromUserId(mLoginUserId);

            message.setTimeSend(TimeUtils.sk_time_current_time());
            message.setOrgId(chatUser.getOrgId());
            // Room id goes through String.valueOf here, while the other send methods pass
            // getRoomId directly.
            message.setRoomId(String.valueOf(chatUser.getRoomId()));
            sendMessage(message, chatUser);
        }

        saveGroupSendMsg(message.getType(), message.getContent());
        close();
    }

    /**
     * 本地保存文本消息群发记录
     */
    private void saveGroupSendMsg(int type, String content) {
        // Text-style record: recipient JSON, current time, type and content. sendText and sendGif
        // both use it.
        GroupSendMsg mGroupSendMsg = new GroupSendMsg();
        // 将消息接收者列表转为json字符串,保存到数据库
        String mReceiverListStr = JSON.toJSONString(mUserList);
        mGroupSendMsg.setReceiverListStr(mReceiverListStr);
        mGroupSendMsg.setSendTime(TimeUtils.sk_time_current_time());
        mGroupSendMsg.setType(type);
        mGroupSendMsg.setContent(content);
        Master.getInstance().dbCoreData.saveGroupSendMsg(mGroupSendMsg);

    }

    /**
     * 本地保存群发媒体消息
     */
    private void saveGroupSendMsg(int type, String filePath, int fileSize, int timeLen) {
        // Media-style record: recipient JSON, type, current time, file path, size and time length.
        // Photo, voice, video and file sends all use it.
        GroupSendMsg mGroupSendMsg = new GroupSendMsg();
        // 将消息接收者列表转为json字符串,保存到数据库
        String mReceiverListStr = JSON.toJSONString(mUserList);
        mGroupSendMsg.setReceiverListStr(mReceiverListStr);
        mGroupSendMsg.setType(type);
        mGroupSendMsg.setSendTime(TimeUtils.sk_time_current_time());
        mGroupSendMsg.setFilePath(filePath);
        mGroupSendMsg.setFileSize(fileSize);
        mGroupSendMsg.setTimeLen(timeLen);
        Master.getInstance().dbCoreData.saveGroupSendMsg(mGroupSendMsg);
    }

    /**
     * 本地保存群发定位消息
     */
    private void saveGroupSendMsg(int type, String content, String locationX, String locationY) {
        // Location record: recipient JSON, type, current time, the address as content, and the
        // latitude and longitude strings in locationX and locationY.
        GroupSendMsg mGroupSendMsg = new GroupSendMsg();
        // 将消息接收者列表转为json字符串,保存到数据库
        String mReceiverListStr = JSON.toJSONString(mUserList);
        mGroupSendMsg.setReceiverListStr(mReceiverListStr);
        mGroupSendMsg.setType(type);
        mGroupSendMsg.setSendTime(TimeUtils.sk_time_current_time());
        mGroupSendMsg.setContent(content);
        mGroupSendMsg.setLocationX(locationX);
        mGroupSendMsg.setLocationY(locationY);
        Master.getInstance().dbCoreData.saveGroupSendMsg(mGroupSendMsg);
    }

    /**
     * Message-list events are not acted on here; the content view only gets
     * notifyDataSetInvalidated calls from the send loops.
     */
    @Override
    public void onMessageClick(ChatMessage message) {

    }

    @Override
    public void onMessageLongClick(ChatMessage message) {

    }

    @Override
    public void onEmptyTouch() {

    }

    @Override
    public void onFriendAvatarClick(String from_id, String nickname, int lineType) {

    }

    @Override
    public void onMyAvatarClick() {

    }

    @Override
    public void onSendAgain(ChatMessage info) {

    }

    /**
     * 发送定位，向每个用户同时发送定位
     */
    public void sendLocate(double lat, double lng, String address) {

        // Type 4, with coordinates stored as strings through string concatenation; latitude 39.9
        // becomes "39.9".
        ChatMessage message = null;
        for (ChatUser chatUser : mUserList) {
            message = new ChatMessage();
            message.setType(4);
            message.setFromUserName(mLoginNickName);
            message.setFromUserId(mLoginUserId);

            message.setTimeSend(TimeUtils.sk_time_current_time());
            message.setLocation_x("" + lat);
            message.setLocation_y("" + lng);
            message.setContent(address);
            message.setOrgId(chatUser.getOrgId());
            message.setRoomId(chatUser.getRoomId());
            mChatContentView.notifyDataSetInvalidated(true);
            sendMessage(message, chatUser);
        }
        saveGroupSendMsg(message.getType(), message.getContent(), message.getLocation_x(), message.getLocation_y());
        this.close();
    }

    /**
     * 发送视频，向每人都发送
     */
    public void sendVideo(File file) {
        // The receiver already checked existence, but this method is public, so it checks again
        // before sending.
        if (!file.exists()) {
            return;
        }
        ChatMessage message = null;
        for (ChatUser chatUser : mUserList) {
            // Type 6 below. Path and size are the same for every recipient, so the saved record
            // matches every message in the loop.
            long size = file.length();

            message = new ChatMessage();
            message.setType(6);
            message.setContent("");
            message.setFromUserName(mLoginNickName);
            message.setFromUserId(mLoginUserId);

            message.setTimeSend(TimeUtils.sk_time_current_time());
            message.setFilePath(file.getAbsolutePath());
            message.setFileSize((int) size);
            message.setOrgId(chatUser.getOrgId());
            message.setRoomId(chatUser.getRoomId());
            mChatContentView.notifyDataSetInvalidated(true);
            sendMessage(message, chatUser);
        }

        saveGroupSendMsg(message.getType(), message.getFilePath(), message.getFileSize(), message.getTimeLen());
        this.close();
    }

    /**
     * 群发文件，向每人都发送文件
     */
    public void sendFile(File file) {
        if (!file.exists()) {
            return;
        }
        ChatMessage message = null;
        for (ChatUser chatUser : mUserList) {
            // Type 9 below. As with video, every recipient gets the same path and size, and the
            // upload happens per recipient in sendMessage.
            long size = file.length();

            message = new ChatMessage();
            message.setType(9);
            message.setContent("");
            message.setFromUserName(mLoginNickName);
            message.setFromUserId(mLoginUserId);

            message.setTimeSend(TimeUtils.sk_time_current_time());

            message.setFilePath(file.getAbsolutePath());
            message.setFileSize((int) size);
            message.setOrgId(chatUser.getOrgId());
            message.setRoomId(chatUser.getRoomId());
            mChatContentView.notifyDataSetInvalidated(true);
            NSLog.d(10, "开始发送文件");
            sendMessage(message, chatUser);
        }
        saveGroupSendMsg(message.getType(), message.getFilePath(), message.getFileSize(), message.getTimeLen());
        this.close();
    }

    /**
     * 单一发送消息给一个用户，被群发给多个用户时，多次调用的
     */
    private void sendMessage(ChatMessage message, ChatUser chatUser) {
        NSLog.d(10, "开始发送消息,ChatBottomView的回调 sendmessage");
        // Each copy gets its own packet id: a random UUID with its four hyphens removed, so 36
        // characters become 32 hex digits.
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        // The recipient's nickname is stored on the message, because one message object is built
        // per recipient.
        message.setFriendNickName(chatUser.getNickname());

        // 语音、图片、视频、文件需要先上传
        if (message.getType() == 3 || message.getType() == 2 || message.getType() == 6 || message.getType() == 9) {

            // Types 3, 2, 6 and 9 carry files. Unless isUpload is already true, the file is
            // uploaded first and mUploadResponse sends the message on success. Already-uploaded
            // messages and all other types go straight to CoreService.
            if (!message.isUpload()) {
                NSLog.d(10, "去更新服务器的数据");
                // The recipient id passed here comes back as the first argument of the upload
                // callback.
                UploadEngine.uploadImFile(String.valueOf(chatUser.getUserId()), message, mUploadResponse);
            } else {
                NSLog.d(10, "sendChatMessage....");
                mService.sendChatMessage(String.valueOf(chatUser.getUserId()), message);
            }


        } else {
            NSLog.d(10, "sendChatMessage");
            mService.sendChatMessage(String.valueOf(chatUser.getUserId()), message);

        }

    }

    /**
     * One callback object serves every upload from this screen. Each result carries its own
     * recipient id and message, so uploads can finish in any order and still go to the right user.
     */
    private UploadEngine.ImFileUploadResponse mUploadResponse = new UploadEngine.ImFileUploadResponse() {
        @Override
        public void onSuccess(String loginUserId, ChatMessage message) {//接收者用户ID
            // The loginUserId argument is the recipient id that sendMessage gave to uploadImFile.
            mService.sendChatMessage(loginUserId, message);
        }

        @Override
        public void onFailure(String loginUserId, ChatMessage message) {
            // A failed upload only shows a toast on the application context. Nothing is retried,
            // and the saved history record is kept.
            ToastUtil.showToast(GroupSendingActivity.this.getApplicationContext(), "文件发送失败");
        }
    };

}
