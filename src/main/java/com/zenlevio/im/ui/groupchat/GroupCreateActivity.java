/*
 * Runs the screen where the logged-in user creates a group chat room from a name, a description,
 * an optional avatar and members picked on other screens. The picked members are kept in a shared
 * selection store on Master. Confirm posts the room to the server and stores the reply in mResult.
 * A Handler then chains the steps: ROOM_UPLOAD uploads the avatar for the new room id, or skips
 * straight to ROOM_CREATE. ROOM_CREATE saves the room as a local Friend record, broadcasts UI
 * updates and opens the group chat.
 */
package com.zenlevio.im.ui.groupchat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.model.TResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.OrgUser;
import com.zenlevio.im.bean.message.MucRoom;
import com.zenlevio.im.broadcast.CardcastUiUpdateUtil;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.broadcast.MucgroupUpdateUtil;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.helper.CameraHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.message.MucChatActivity;
import com.zenlevio.im.ui.wiget.InfoTextView;
import com.zenlevio.im.util.Constants;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Description :创建群聊
 */
public class GroupCreateActivity extends TakePhotoActivity implements View.OnClickListener {
    TextView back_btn;
    ImageView more_btn;
    TextView center_tv;
    View line;
    LinearLayout select_numbers_ll;
    TextView select_numbers_tv;
    private ImageView mAvatarImg;
    private EditText groupName, groupAbstract;
    private Button confirm;
    private InfoTextView numbers;
    public ProgressDialog mProgressDialog;
    /**
     * Sent as areaId in the create request; no code in this class changes it from 0.
     */
    private int areaId = 0;
    private String mLoginUserId;
    /**
     * Null until the server accepts the create request. The Handler steps read the room id from
     * it, and ROOM_CREATE does nothing while it is null.
     */
    private ObjectResult<MucRoom> mResult;
    /**
     * Compressed image chosen as the avatar; stays null when no photo was taken or picked, and
     * then the upload step is skipped.
     */
    File file;
    /**
     * 上传头像
     */
    private final int ROOM_UPLOAD = 1;
    /**
     * Message codes for the handler: ROOM_UPLOAD is sent once after creation succeeds, and
     * ROOM_CREATE finishes the flow.
     */
    private final int ROOM_CREATE = 2;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // ROOM_UPLOAD uploads only when both an avatar file and a server result exist; in
            // every other case it goes straight to ROOM_CREATE.
            switch (msg.what) {
                case ROOM_UPLOAD:
                    if (file != null) {
                        if (mResult != null) {
                            uploadRoomIcon(file, mResult.getData().getRoomId());
                        } else {
                            handler.sendEmptyMessage(ROOM_CREATE);
                        }
                    } else {
                        handler.sendEmptyMessage(ROOM_CREATE);
                    }
                    break;
                case ROOM_CREATE:
                    if (mResult != null) {
                        // The room id is passed as both roomId and shortJid, so the saved Friend's
                        // userId and the chat screen's userId extra both equal the room id.
                        createRoomSuccess(mResult.getData().getRoomId(), mResult.getData().getRoomId(), groupName.getText().toString(), groupAbstract.getText().toString());
                    }
                    break;
            }
        }
    };

    ArrayList<String> mSelectUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_create_activity);
        // Needs a logged-in user on Master; the id is kept as owner and creator of the saved room
        // record.
        mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        Master.getInstance().addAty(this);
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), false, true);
        initView();
        // Registered here and unregistered in onDestroy; the receiver refreshes the member summary
        // when the friend picker broadcasts its selection.
        registerReceiver(broadcastReceiver, MsgBroadcast.GroupMemberFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    private void initView() {
        select_numbers_ll = (LinearLayout) findViewById(R.id.select_numbers_ll);
        select_numbers_tv = (TextView) findViewById(R.id.select_numbers_tv);
        line = (View) findViewById(R.id.line);
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        center_tv.setText(R.string.create_group);
        mAvatarImg = (ImageView) findViewById(R.id.icon);
        mAvatarImg.setOnClickListener(this);
        groupName = (EditText) findViewById(R.id.group_name);
        groupAbstract = (EditText) findViewById(R.id.group_abstract);
        numbers = (InfoTextView) findViewById(R.id.numbers);
        numbers.setOnClickListener(this);
        confirm = (Button) findViewById(R.id.confirm);
        confirm.setOnClickListener(this);
        select_numbers_ll.setOnClickListener(this);

    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenlevio.im.SELECT_FRIEND".equals(action)) {
                setSelectUser();
            }

        }
    };

    /**
     * Rebuilds the member display from the shared selection store. For example, two picked users
     * show "2个" and their nicknames, each followed by two spaces. An empty list leaves the views
     * as they were, so the summary row stays in whatever visibility it already had.
     */
    private void setSelectUser() {
        Master.getInstance().isFirstMemberPage = true;
        // Copied into a new list so the ids can be sent to the picker and into the join notice
        // even after resetOrgUser clears the store.
        mSelectUserId = new ArrayList<>(Master.getInstance().dbCoreData.getCheckOrgUserIdList());
        List<OrgUser> userList = Master.getInstance().dbCoreData.getCheckOrgUserList();
        if (userList.size() > 0) {
            numbers.setText(userList.size() + "个");
            select_numbers_ll.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            for (OrgUser orgUser : userList) {
                sb.append(orgUser.getNickname() + "  ");
            }
            select_numbers_tv.setText(sb.toString());

        }
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        // Only the compressed path is kept; the preview loads that same file through a file URI.
        file = new File(result.getImage().getCompressPath());
        ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(),
                mAvatarImg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to this screen, so changes made in SelectFriendActivity or
        // SelectUserActivity show up without waiting for the broadcast.
        setSelectUser();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.icon:
                setPhoto();
                break;
            case R.id.numbers:
                Intent intent = new Intent(this, SelectFriendActivity.class);
                // Sends the current selection so the picker can start from it; on first open
                // mSelectUserId may still be null and the extra is left out.
                if (mSelectUserId != null)
                    intent.putStringArrayListExtra("SelectUserId", mSelectUserId);
                startActivity(intent);
                break;
            case R.id.select_numbers_ll:
                startActivity(new Intent(this, SelectUserActivity.class));
                break;
            case R.id.confirm:
                createGroupChat(groupName.getText().toString(), groupAbstract.getText().toString());
                break;
        }
    }

    private void setPhoto() {
        // Option 1 takes a new photo with the camera and option 2 picks one from the gallery; both
        // go through TakePhoto at 300 by 300, and takeSuccess receives the result.
        CustomDialogUtil.show(this, R.string.select_avatar, new CustomDialogUtil.Listener() {

            @Override
            public void executeOption1() {
                CameraHelper.getInstance().takePhoto(getTakePhoto(), 300, 300);
            }

            @Override
            public void executeOption2() {
                CameraHelper.getInstance().selectPhoto(getTakePhoto(), 300, 300);
            }
        });
    }

    /**
     * Builds the JSON body for ROOM_ADD. The member list is read straight from the shared store
     * rather than from mSelectUserId. The name and description are sent as typed, even when empty.
     */
    private void createGroupChat(String name, String desc) {
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("name", name);
        params.put("desc", desc);
        params.put("areaId", areaId);
        double latitude = Master.getInstance().getBdLocationHelper().getLatitude();
        double longitude = Master.getInstance().getBdLocationHelper().getLongitude();
        // A latitude or longitude of exactly 0 is left out of the request, since 0 is used to mean
        // no location is known.
        if (latitude != 0)
            params.put("latitude", String.valueOf(latitude));
        if (longitude != 0)
            params.put("longitude", String.valueOf(longitude));
        params.put("members", Master.getInstance().dbCoreData.getCheckOrgUserIdList());

        ProgressDialogUtil.show(mProgressDialog);

        new StringAsyncHttpClient<MucRoom>().post(Master.getInstance().getConfig().ROOM_ADD, params.toString(), new StringAsyncHttpClient.Listener<MucRoom>() {

            @Override
            public void onFailure(int statusCode, String content) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(GroupCreateActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<MucRoom> result, String content) {
                // Passing true to defaultParser shows the server's error itself. The selection
                // store is cleared and mResult is set only when data came back, and mResult must
                // be set before ROOM_UPLOAD is posted because the handler reads it.
                if (Result.defaultParser(GroupCreateActivity.this, result, true)) {
                    if (result.getData() != null) {
                        Master.getInstance().dbCoreData.resetOrgUser();
                        mResult = result;
                        handler.sendEmptyMessage(ROOM_UPLOAD);
                    }
                }
                // Runs on both the accepted and the rejected path, so the dialog never stays open
                // after a reply.
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        }, MucRoom.class);
    }

    /**
     * Saves the new room locally as a Friend record flagged as a room, so list screens can show
     * it. It then broadcasts card and group list refreshes, opens MucChatActivity for the room and
     * closes this screen.
     */
    private void createRoomSuccess(String roomId, String shortJid, String nickName, String des) {// 创建成功
        Friend roomFriend = new Friend();
        roomFriend.setOwnerId(mLoginUserId);
        roomFriend.setUserId(shortJid);
        roomFriend.setNickName(nickName);
        roomFriend.setDescription(des);
        roomFriend.setRoomFlag(1);
        roomFriend.setRoomId(roomId);
        roomFriend.setRoomCreateUserId(mLoginUserId);
        roomFriend.setTimeSend(TimeUtils.sk_time_current_time());
        roomFriend.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(roomFriend);

        CardcastUiUpdateUtil.broadcastUpdateUi(this);
        MucgroupUpdateUtil.broadcastUpdateUi(this);
        // Uses the ids captured by the last setSelectUser call; when they exist, they go to the
        // chat screen as the join notice list.
        String[] users = null;
        if (mSelectUserId != null) {
            users = mSelectUserId.toArray(new String[0]);
        }
        Intent intent = new Intent(GroupCreateActivity.this, MucChatActivity.class);
        intent.putExtra("userId", shortJid);
        intent.putExtra("nickName", nickName);
        intent.putExtra("isGroupChat", true);
        // Static flag read by the group list so it reloads after a room is created.
        GroupChatFragment.mNeedUpdate = true;
        if (users != null) {
            intent.putExtra(Constants.GROUP_JOIN_NOTICE, users);
        }
        startActivity(intent);

        // Closing this screen after opening the chat means back navigation returns past the
        // creation form.
        finish();
    }

    /**
     * Sends the avatar as multipart field file1, with the room id carried in the userId parameter.
     * A file that no longer exists skips the upload and goes straight to ROOM_CREATE.
     */
    private void uploadRoomIcon(File file, String roomId) {
        if (!file.exists()) {
            handler.sendEmptyMessage(ROOM_CREATE);
            return;
        }
        ProgressDialogUtil.show(mProgressDialog, getString(R.string.upload_avataring));
        RequestParams params = new RequestParams();
        params.put("userId", roomId);

        try {
            // A FileNotFoundException is only printed, and the request is still sent.
            params.put("file1", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();

        // Timeout of 3000 milliseconds for the upload request.
        client.setTimeout(3000);
        /**
         * 上传文件
         */
        client.post(Master.getInstance().getConfig().ROOM_UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ProgressDialogUtil.dismiss(mProgressDialog);

                // Only an HTTP 200 reply shows a toast and moves the flow on to ROOM_CREATE.
                if (statusCode == 200) {
                    boolean isSuccess = false;
                    Result result = null;
                    try {
                        result = JSON.parseObject(new String(responseBody), Result.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The upload counts as done only when the body parses as a Result with result
                    // code 0; a body that fails to parse is reported as a failed upload.
                    if (result != null && result.getResultCode() == 0) {
                        isSuccess = true;
                    }
                    if (isSuccess) {
                        Toast.makeText(GroupCreateActivity.this, R.string.upload_avatar_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GroupCreateActivity.this, R.string.upload_avatar_failed, Toast.LENGTH_SHORT).show();
                    }
                    // Creation goes ahead whether or not the avatar was accepted, since the room
                    // already exists on the server.
                    handler.sendEmptyMessage(ROOM_CREATE);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The body is parsed only when one is present; the parsed result is not used
                // afterwards.
                Result result = null;
                // failures without a response (e.g. timeout) carry no body
                if (responseBody != null) {
                    try {
                        result = JSON.parseObject(new String(responseBody), Result.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ProgressDialogUtil.dismiss(mProgressDialog);

                Toast.makeText(GroupCreateActivity.this, R.string.upload_avatar_failed, Toast.LENGTH_SHORT).show();
                // Even when the upload fails, the flow still finishes creating the room locally
                // and opens the chat.
                handler.sendEmptyMessage(ROOM_CREATE);
            }
        });
    }


}
