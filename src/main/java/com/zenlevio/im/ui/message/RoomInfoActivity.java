/*
 * Shows and edits a group chat's details. It reads the room id from the intent, checks that a
 * local room record exists, then on each resume fetches the room from the server and fills in the
 * name, notice, nickname, creation time and member count. Whether the logged-in user created the
 * room decides which rows are editable, whether the bottom button deletes the group or leaves it,
 * and whether the icon and background can be replaced. Edits go through one input dialog that
 * dispatches by type to HTTP updates; on success these patch the labels, the stored room record
 * and the broadcasts. Photos return through the TakePhoto callback, where a shared flag routes
 * them to the background upload or the icon upload.
 */
package com.zenlevio.im.ui.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.zenlevio.im.bean.message.MucRoom;
import com.zenlevio.im.bean.message.MucRoomMember;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.broadcast.MucgroupUpdateUtil;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.helper.CameraHelper;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.TwoDimensionCodeActivity;
import com.zenlevio.im.ui.groupchat.GroupChatFragment;
import com.zenlevio.im.ui.groupchat.GroupNumberList;
import com.zenlevio.im.util.CameraUtil;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.DisplayUtil;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;
import com.zenlevio.im.xmpp.ListenerManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * 群聊天详情
 */
public class RoomInfoActivity extends TakePhotoActivity implements OnClickListener {
    private final static int REQUEST_CODE_CAPTURE_CROP_PHOTO = 1;
    private final static int REQUEST_CODE_PICK_CROP_PHOTO = 2;
    private final static int REQUEST_CODE_CROP_PHOTO = 3;
    private final static int REQUEST_CODE_CAPTURE_CROP_BG_PHOTO = 4;
    private final static int REQUEST_CODE_PICK_CROP_BG_PHOTO = 5;
    private final static int REQUEST_CODE_CROP_BG_PHOTO = 6;
    private final static int TYPE_CHANGE_ROOM_NAME = 1;
    private final static int TYPE_CHANGE_NOTICE = 2;
    private final static int TYPE_CHANGE_NICK_NAME = 3;
    private final static int TYPE_DELETE = 4;
    /**
     * Built once in onCreate and shared by both upload methods, so at most one upload progress
     * dialog is shown at a time.
     */
    public ProgressDialog mProgressDialog;
    private Uri mNewPhotoUri; // 新头像文件存放Uri
    private File mCurrentFile;
    /**
     * Holds this activity, so anonymous listeners and HTTP callbacks can use it as a Context.
     */
    private RoomInfoActivity mContext;
    private ImageView icon;//头像
    /**
     * Local room record from FriendDao, keyed by the logged-in user and the room id; the update
     * callbacks change it and write it back.
     */
    private Friend mRoom;
    private String mRoomId;
    private List<MucRoomMember> mMemberList = new ArrayList<>();
    private ImageView roomBg;//群背景图
    private TextView mGroupNumbers;
    private TextView mGroupName;
    private TextView mCreator;
    private TextView mNickName;
    private TextView mTwoDimensionCode;
    private TextView mNotice;
    private TextView mCreateTime;
    private Button exit;

    private String mLoginUserId;

    /**
     * Room as returned by the server; it stays null until the first successful loadMembers, and
     * until then isCreator returns false and the member list, QR code and delete actions do
     * nothing.
     */
    private MucRoom mMucRoom;
    /**
     * Member list of mMucRoom after refreshUI has moved the logged-in user to the front.
     */
    private List<MucRoomMember> mMembers;

    RelativeLayout head;
    LinearLayout qrCodeLL;
    LinearLayout nickNameLL;
    ImageView back;
    boolean isFromChat;
    TextView title;
    ImageLoader imageLoader;

    /**
     * Header size in pixels, set by setBgHight and reused as the crop size when a new background
     * is picked.
     */
    int width;
    int height;
    /**
     * Set just before a photo is taken or picked, and read in takeSuccess to choose the background
     * upload or the icon upload.
     */
    boolean isBgImg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_info);
        mContext = this;
        imageLoader = ImageLoader.getInstance();
        Master.getInstance().addAty(this);
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait), false, true);
        if (getIntent() != null) {
            // The room id arrives under the "userId" extra; other screens opened from here receive
            // it under the same key.
            mRoomId = getIntent().getStringExtra("userId");
            isFromChat = getIntent().getBooleanExtra("isFromChat", false);
        }

        // Without a room id, or without a locally stored room that has a room id, the screen closes.
        if (TextUtils.isEmpty(mRoomId)) {
            // 群id不能为空
            finish();
            return;
        }

        mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        // Looks the room up as a friend row owned by the logged-in user, so a room not stored on
        // this device closes the screen.
        mRoom = FriendDao.getInstance().getFriend(mLoginUserId, mRoomId);

        if (mRoom == null || TextUtils.isEmpty(mRoom.getRoomId())) {
            // 群不存在
            finish();
            return;
        }
        // Runs only after both checks pass, so later code can count on mRoomId and mRoom being
        // non-null.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ImageLoader is a process-wide singleton, so this clears the disk and memory image caches
        // for the whole app, not only this screen's images.
        imageLoader.clearDiscCache();
        imageLoader.clearMemoryCache();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the server request when the activity is already closing, for example after
        // onCreate has called finish.
        if (isFinishing()) {
            return;
        }
        // Called on each resume, so the details are fetched again after returning from the member
        // list or other screens.
        loadMembers();
    }


    /**
     * Makes the header keep a fixed ratio of 1.88 to 1 against the screen width; for example, a
     * width of 1080 gives 1080 / 1.88 = 574.47, which the int cast cuts to 574.
     */
    private void setBgHight(View view) {
        width = DisplayUtil.getWidth(this);
        height = (int) (width / 1.88);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has no layout params yet gets new ones of the computed size, so the height
        // assignment below always has an object to write to.
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        }
        params.height = height;
        view.setLayoutParams(params);
    }

    private void initView() {
        head = (RelativeLayout) this.findViewById(R.id.head);
        // Must run before any background pick, because it is the only place width and height are
        // set.
        setBgHight(head);
        roomBg = (ImageView) findViewById(R.id.roomBg);
        roomBg.setOnClickListener(this);
        back = (ImageView) findViewById(R.id.back);
        // The back arrow only closes the screen; nothing is saved here.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        title = (TextView) this.findViewById(R.id.title);
        title.setText(R.string.group_info);
        // findTextView also makes each row clickable with this activity as listener, so the rows
        // are routed through onClick by view id.
        mGroupNumbers = findTextView(R.id.group_numbers);
        mGroupName = findTextView(R.id.group_name);
        mCreator = findTextView(R.id.creator);
        mNickName = findTextView(R.id.nick_name);
        mTwoDimensionCode = findTextView(R.id.two_dimension_code);
        mNotice = findTextView(R.id.notice);
        mCreateTime = findTextView(R.id.create_time);
        exit = (Button) findViewById(R.id.exit);
        exit.setOnClickListener(this);
        icon = (ImageView) findViewById(R.id.icon);
        icon.setOnClickListener(this);
        // Loads the room icon and background by room id, falling back to the default drawables
        // until the images arrive.
        ImgHelper.startNetWork(mRoomId, true, R.drawable.default_user_icon, icon, true, true, true);
        ImgHelper.startBgNetWork(mRoomId, true, R.drawable.msg_top_bg, roomBg, true, true, true);
        qrCodeLL = (LinearLayout) this.findViewById(R.id.qrCodeLL);
        nickNameLL = (LinearLayout) this.findViewById(R.id.nickNameLL);
        // Rooms whose id contains this digit string hide the leave or delete button, the QR code
        // row, the icon and the nickname row.
        if (mRoomId.contains("5000000000")) {
            exit.setVisibility(View.GONE);
            qrCodeLL.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            nickNameLL.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the labels from the server room and stores it in mMucRoom, which isCreator and the
     * click handlers depend on.
     */
    private void refreshUI(MucRoom room) {
        mMucRoom = room;
        MucRoom.Notice notice = mMucRoom.getNotice();
        if (notice != null) {
            String text = notice.getText();
            mNotice.setText(text);
        } else {
            // A room with no notice object shows this fixed placeholder text.
            mNotice.setText("暂时无公告");
        }
        mGroupName.setText(room.getName());
        mNickName.setText(room.getNickName());
        // The server time is in seconds and is multiplied by 1000 into milliseconds before
        // formatting; the long literal keeps the product from overflowing int.
        mCreateTime.setText(TimeUtils.s_long_2_str(room.getCreateTime() * 1000L));
        mCreator.setText(room.getNickName());

        mMembers = room.getMembers();
        String nickName = "";
        if (mMembers != null) {
            MucRoomMember loginMember = null;
            // Finds the logged-in user's own entry to read their nickname inside this room; the
            // loop stops at the first match.
            for (int i = 0; i < mMembers.size(); i++) {
                if (mMembers.get(i).getUserId().equals(mLoginUserId)) {
                    nickName = mMembers.get(i).getNickName();
                    loginMember = mMembers.get(i);
                    break;
                }
            }
            // Moves the user's own entry to index 0; for example, [A, B, me] becomes [me, A, B].
            // The list size stays the same.
            if (loginMember != null) {
                mMembers.remove(loginMember);
                mMembers.add(0, loginMember);
            }
        }
        // For the special room ids checked in initView the shown count is one less than the list
        // size, so 3 members show as 2; other rooms show the full size.
        if (mMembers != null && mRoomId.contains("5000000000")) {
            mGroupNumbers.setText((mMembers.size() - 1) + getString(R.string.ge));
        } else if (mMembers != null) {
            mGroupNumbers.setText(mMembers.size() + getString(R.string.ge));
        }
        // Replaces the nickname set a few lines above with the user's own nickname in the room, or
        // an empty string when the user is not in the list.
        mNickName.setText(nickName);

        // Only the creator gets the delete label and clickable name and notice rows with an arrow;
        // other users see a leave label and plain rows.
        if (isCreator()) {
            exit.setText(R.string.del_group);
            setEnable(mGroupName, true);
            setEnable(mNotice, true);
        } else {
            exit.setText(R.string.exit_group);
            setEnable(mGroupName, false);
            setEnable(mNotice, false);
        }
    }

    /**
     * Turns a row's clickability and its right-hand arrow on or off together, so the look matches
     * whether a tap does anything.
     */
    private void setEnable(TextView tv, boolean enabled) {
        tv.setClickable(enabled);
        setCompoundDrawables(tv, enabled);
    }

    private void setCompoundDrawables(TextView tv, boolean enable) {
        Drawable drawable = null;
        if (enable) {
            drawable = ContextCompat.getDrawable(this, R.drawable.set_list_next);
        } else {
            drawable = ContextCompat.getDrawable(this, R.drawable.blank);
        }
        // setCompoundDrawables draws nothing unless bounds are set, so the bounds are taken from
        // the drawable's minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable
                .getMinimumHeight());
        tv.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Compares the room owner's user id with the logged-in user; it returns false while the room
     * has not been loaded.
     */
    private boolean isCreator() {
        if (mMucRoom == null) {
            return false;
        }
        if (mMucRoom.getUserId().equals(mLoginUserId)) {
            return true;
        }
        return false;
    }

    private void loadMembers() {
        // The request names the caller and the room, and the server returns the full room with
        // notice and members.
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", mLoginUserId);
        params.put("roomId", mRoomId);

        StringAsyncHttpClient<MucRoom> client = new StringAsyncHttpClient<MucRoom>();
        client.post(Master.getInstance().getConfig().ROOM_GET, params.toJSONString(), new StringAsyncHttpClient.Listener<MucRoom>() {
            @Override
            public void onFailure(int statusCode, String result) {
                ToastUtil.showErrorNet(mContext);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<MucRoom> result, String originalString) {
                // defaultParser checks the result and may show its own message; data is also
                // required, so a success reply with no room is shown as a data error rather than
                // calling refreshUI.
                if (Result.defaultParser(mContext, result, true) && result.getData() != null) {
                    refreshUI(result.getData());
                } else {
                    ToastUtil.showErrorData(mContext);
                }
            }
        }, MucRoom.class);

    }

    /**
     * Finds a row by id, registers this activity as its click listener and returns it, so every
     * row in initView is handled in onClick.
     */
    private TextView findTextView(int id) {
        TextView tv = (TextView) findViewById(id);
        tv.setOnClickListener(this);
        return tv;
    }

    /**
     * One input dialog used for renaming, the notice, the nickname and the delete prompt; type
     * decides what doOption does with the text.
     */
    private void showOptionDialog(int titleResId, String content, final int type) {
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window is changed, because show() creates the window
        // whose content view and flags are replaced below.
        dlg.show();
        Window window = dlg.getWindow();
        // AlertDialog's window normally keeps the soft keyboard away from its content; clearing
        // these flags and asking for a visible keyboard lets the EditText be typed into.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.setContentView(R.layout.custom_dailog);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText(titleResId);

        Button cancelBtn = (Button) window.findViewById(R.id.cancle);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        final EditText txt = (EditText) window.findViewById(R.id.content);
        txt.setText(content);

        final Button okBtn = (Button) window.findViewById(R.id.ok);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String txtStr = txt.getText().toString().trim();
                // Empty or unchanged text returns without dismissing, so the dialog stays open and
                // no request is sent.
                if (TextUtils.isEmpty(txtStr) || txtStr.equals(content)) {
                    return;
                }
                // The request starts first and the dialog closes after it; the HTTP callbacks
                // report the result.
                doOption(type, txtStr);
                dlg.dismiss();
            }
        });

        // For delete, the text box is disabled and filled with a prompt; since the caller passes
        // "" as content, the prompt text is non-empty and differs from it, so OK always reaches
        // doOption.
        if (type == TYPE_DELETE) {
            txt.setClickable(false);
            txt.setEnabled(false);
            txt.setBackgroundResource(R.color.white);
            txt.setText(isCreator() ? R.string.detete_group_prompt : R.string.exit_group_prompt);
        }
    }

    /**
     * Maps a dialog type to a request: name and notice go through updateRoom with only one field
     * set, nickname through updateNickName, and delete picks a full delete or a leave by whether
     * the user created the room.
     */
    private void doOption(int type, String txtStr) {
        switch (type) {
            case TYPE_CHANGE_ROOM_NAME:
                updateRoom(txtStr, null, null);
                break;
            case TYPE_CHANGE_NOTICE:
                updateRoom(null, txtStr, null);
                break;
            case TYPE_CHANGE_NICK_NAME:
                updateNickName(txtStr);
                break;
            case TYPE_DELETE:
                // Delete needs the server room for its id, so before the first load it does
                // nothing.
                if (mMucRoom == null) {
                    break;
                }
                if (isCreator()) {
                    deleteRoom(mMucRoom.getRoomId(), true);
                } else {
                    deleteRoom(mMucRoom.getRoomId(), false);
                }
                break;
        }
    }


    /**
     * 修改群名称
     *
     * @param roomName
     */
    private void showChangeRoomNameDialog(final String roomName) {
        final EditText editText = new EditText(this);
        editText.setMaxLines(2);
        editText.setLines(2);
        editText.setText(roomName);
        editText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.change_room_name).setView(editText)
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 提交修改后的群名字
                        String txt = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(txt) || txt.equals(roomName)) {
                            return;
                        }
                        updateRoom(txt, null, null);
                    }
                }).setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }


    // 修改群信息
    private void updateRoom(final String roomName, final String roomNotice, final String roomDes) {
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("roomId", mRoomId);
        if (!TextUtils.isEmpty(roomName)) {
            params.put("roomName", roomName);
        }
        if (!TextUtils.isEmpty(roomNotice)) {
            params.put("notice", roomNotice);
        }
        if (!TextUtils.isEmpty(roomDes)) {
            params.put("desc", roomDes);
        }
        final ProgressDialog dialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait));
        // The user can cancel this progress dialog; the request keeps running and the callback
        // still dismisses it.
        dialog.setCancelable(true);
        ProgressDialogUtil.show(dialog);
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<Void>();
        client.post(Master.getInstance().getConfig().ROOM_UPDATE, params.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int statusCode, String result) {
                ToastUtil.showErrorNet(mContext);
                ProgressDialogUtil.dismiss(dialog);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<Void> result, String originalString) {
                ProgressDialogUtil.dismiss(dialog);
                if (Result.defaultParser(mContext, result, true)) {
                    ToastUtil.showToast(mContext, R.string.update_success);
                    // A new name or description is saved to the room row, which the room chat reads again.
                    if (!TextUtils.isEmpty(roomName)) {
                        mGroupName.setText(roomName);
                        mRoom.setNickName(roomName);
                    }
                    if (!TextUtils.isEmpty(roomNotice)) {
                        // The notice is shown but not stored on mRoom; the next loadMembers reads
                        // it again from the server.
                        mNotice.setText(roomNotice);
                    }
                    if (!TextUtils.isEmpty(roomDes)) {
                        mRoom.setDescription(roomDes);
                    }
                    FriendDao.getInstance().createOrUpdateFriend(mRoom);
                    MsgBroadcast.broadcastMsgUiUpdate(mContext);
                }
            }

        }, Void.class);

    }

    private void showNewNoticeDialog(final String notice) {
        final EditText editText = new EditText(this);
        editText.setLines(2);
        editText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.add_notice).setView(editText)
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //修改群公告
                        String txt = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(txt) || txt.equals(notice)) {
                            return;
                        }
                        updateRoom(null, txt, null);
                    }
                }).setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * 修改群昵称
     */
    private void showChangeNickNameDialog(final String nickName) {
        final EditText editText = new EditText(this);
        editText.setMaxLines(2);
        editText.setLines(2);
        editText.setText(nickName);
        editText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.change_my_nickname).setView(editText)
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String txt = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(txt) || txt.equals(nickName)) {
                            return;
                        }
                        updateNickName(txt);
                    }
                }).setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }

    /**
     * Changes the logged-in user's nickname inside this room; userId and toUserId are both the
     * current user.
     */
    private void updateNickName(final String nickName) {
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("roomId", mRoomId);
        params.put("userId", mLoginUserId);
        params.put("toUserId", mLoginUserId);
        params.put("nickName", nickName);
        final ProgressDialog dialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait));
        ProgressDialogUtil.show(dialog);
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<Void>();
        client.post(Master.getInstance().getConfig().ROOM_MEMBER_UPDATE, params.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int statusCode, String result) {
                ToastUtil.showErrorNet(mContext);
                ProgressDialogUtil.dismiss(dialog);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<Void> result, String originalString) {
                ProgressDialogUtil.dismiss(dialog);
                if (Result.defaultParser(mContext, result, true)) {
                    ToastUtil.showToast(mContext, R.string.update_success);
                    mNickName.setText(nickName);
                    String loginUserId = Master.getInstance().mLoginUser.getUserId();
                    // On success the new name is written to the stored room row and to this user's
                    // earlier messages in the room, then to mRoom, which is saved and announced to
                    // nickname listeners.
                    FriendDao.getInstance().updateNickName(loginUserId, mRoom.getUserId(), nickName);
                    ChatMessageDao.getInstance().updateNickName(loginUserId, mRoom.getUserId(), loginUserId, nickName);
                    mRoom.setRoomMyNickName(nickName);
                    FriendDao.getInstance().createOrUpdateFriend(mRoom);
                    ListenerManager.getInstance().notifyNickNameChanged(mRoom.getUserId(), loginUserId, nickName);
                }
            }

        }, Void.class);
    }

    /**
     * 删除群
     *
     * @param isFullDelete true:删除群 false:退群
     */
    private void deleteRoom(final String roomId, final boolean isFullDelete) {
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", mLoginUserId);
        params.put("roomId", roomId);
        String path;
        if (isFullDelete) {
            path = Master.getInstance().getConfig().ROOM_DELETE;
        } else {
            path = Master.getInstance().getConfig().ROOM_MEMBER_DELETE;
            params.put("toUserId", mLoginUserId);
        }
        final ProgressDialog dialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        ProgressDialogUtil.show(dialog);
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<Void>();
        client.post(path, params.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int statusCode, String result) {
                ToastUtil.showErrorNet(mContext);
                ProgressDialogUtil.dismiss(dialog);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<Void> result, String originalString) {
                ProgressDialogUtil.dismiss(dialog);
                // Both outcomes drop the room's local message table, send the same update
                // broadcasts and close the screen, so the user is not left on a room they no
                // longer belong to.
                if (Result.defaultParser(mContext, result, true)) {
                    if (isFullDelete) {
                        ChatMessageDao.getInstance().deleteMessageTable(Master.getInstance().mLoginUser.getUserId(), roomId + "");
                        MsgBroadcast.broadcastMsgUiUpdate(getApplicationContext());
                        MucgroupUpdateUtil.broadcastUpdateUi(Master.getInstance());
                        DataHelper.broadDelRoom(RoomInfoActivity.this);
                        finish();
                    } else {
                        ChatMessageDao.getInstance().deleteMessageTable(Master.getInstance().mLoginUser.getUserId(), roomId + "");
                        MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());
                        MucgroupUpdateUtil.broadcastUpdateUi(Master.getInstance());
                        DataHelper.broadDelRoom(RoomInfoActivity.this);
                        finish();
                    }

                }
            }

        }, Void.class);
    }

    /**
     * Dispatches row clicks by view id; the editable rows open showOptionDialog with their current
     * text, which is used as the unchanged value to compare against.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_name:
                showOptionDialog(R.string.change_room_name, mGroupName.getText().toString().trim(), TYPE_CHANGE_ROOM_NAME);
                break;
            case R.id.notice:
                showOptionDialog(R.string.add_notice, mNotice.getText().toString().trim(), TYPE_CHANGE_NOTICE);
                break;
            case R.id.nick_name:
                showOptionDialog(R.string.change_my_nickname, mNickName.getText().toString().trim(), TYPE_CHANGE_NICK_NAME);
                break;
            case R.id.group_numbers:
                // The member list and QR code screens need mMucRoom, so taps before the first load
                // are ignored.
                if (mMucRoom != null) {
                    Intent intent = new Intent(this, GroupNumberList.class);
                    intent.putExtra("userId", mMucRoom.getRoomId());
                    // The member list gets the creator flag, and the chat-origin flag only when
                    // this screen was opened from the chat.
                    intent.putExtra("isCreator", isCreator());
                    if (isFromChat) {
                        intent.putExtra("isFromChat", true);
                    }
                    startActivity(intent);
                }
                break;
            case R.id.two_dimension_code:
                if (mMucRoom != null) {
                    Intent intent = new Intent(this, TwoDimensionCodeActivity.class);
                    intent.putExtra("userId", mMucRoom.getRoomId());
                    intent.putExtra("name", mGroupName.getText().toString().trim());
                    intent.putExtra("area", mMucRoom.getAreaId());
                    startActivity(intent);
                }
                break;
            case R.id.exit:
                // An empty content string means the OK check compares against "", which the delete
                // prompt never equals.
                showOptionDialog(R.string.prompt_title, "", TYPE_DELETE);
                break;
            case R.id.icon:
                // Only the creator can replace the icon; the photo is cropped to 300 by 300 and
                // isBgImg is cleared so takeSuccess uploads it as the icon.
                if (isCreator()) {
                    CustomDialogUtil.show(this, R.string.select_avatar, new CustomDialogUtil.Listener() {
                        @Override
                        public void executeOption1() {
                            isBgImg = false;
                            CameraHelper.getInstance().takePhoto(getTakePhoto(), 300, 300);
                        }

                        @Override
                        public void executeOption2() {
                            isBgImg = false;
                            CameraHelper.getInstance().selectPhoto(getTakePhoto(), 300, 300);
                        }
                    });
                }
                break;
            case R.id.roomBg:
                // Only the creator can replace the background; the crop uses the header size from
                // setBgHight and isBgImg is set so takeSuccess uploads it as the background.
                if (isCreator()) {
                    CustomDialogUtil.show(this, R.string.select_bg, new CustomDialogUtil.Listener() {
                        @Override
                        public void executeOption1() {
                            isBgImg = true;
                            CameraHelper.getInstance().takeBgPhoto(getTakePhoto(), width, height);
                        }

                        @Override
                        public void executeOption2() {
                            isBgImg = true;
                            CameraHelper.getInstance().selectBgPhoto(getTakePhoto(), width, height);
                        }
                    });
                }
                break;

        }
    }

    /**
     * Called by TakePhoto with the chosen image; the original path is uploaded, and the flag set
     * when picking decides which upload runs.
     */
    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        File file = new File(result.getImage().getOriginalPath());
        if (isBgImg) {
            uploadBg(file);
        } else {
            uploadRoomIcon(file, mRoomId, icon);
        }
    }

    private void showDeleteDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.prompt_title)
                .setMessage(isCreator() ? R.string.detete_group_prompt : R.string.exit_group_prompt)
                .setNegativeButton(getString(R.string.no), null)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isCreator()) {
                            deleteRoom(mMucRoom.getRoomId(), true);
                        } else {
                            deleteRoom(mMucRoom.getRoomId(), false);
                        }
                    }
                }).create().show();
    }

    private void takePhotoBg() {
        mNewPhotoUri = CameraUtil.getOutputMediaFileUri(this, 1);
        CameraUtil.captureImage(this, mNewPhotoUri, REQUEST_CODE_CAPTURE_CROP_BG_PHOTO);
    }

    private void selectPhotoBg() {
        CameraUtil.pickImageSimple(this, REQUEST_CODE_PICK_CROP_BG_PHOTO);
    }

    private void takePhoto(int requestCode) {
        mNewPhotoUri = CameraUtil.getOutputMediaFileUri(this, 1);
        CameraUtil.captureImage(this, mNewPhotoUri, requestCode);
    }

    private void selectPhoto(int requestCode) {
        CameraUtil.pickImageSimple(this, requestCode);
    }

    // 上传群背景图
    private void uploadBg(File file) {
        if (!file.exists()) {
            return;
        }
        ProgressDialogUtil.show(mProgressDialog, getString(R.string.upload_bg_ing));

        RequestParams params = new RequestParams();
        Master.getInstance().mLoginUser.getUserId();
        params.put("userId", mRoomId);
        try {
            params.put("file1", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(Master.getInstance().getConfig().ROOM_UPLOAD_BG_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.i("lyl", "MSG=" + new String(bytes));
                boolean isSuccess = false;
                // Success needs HTTP 200 and a body that parses to a result code of 0; a parse
                // error leaves result null and counts as failure.
                if (i == 200) {
                    Result result = null;
                    try {
                        result = JSON.parseObject(new String(bytes), Result.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (result != null && result.getResultCode() == 0) {
                        isSuccess = true;
                    }
                }
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (isSuccess) {
                    // The cached background URL is cleared before reloading, so the new image is
                    // fetched instead of the old cached one.
                    ImgHelper.clearBgImageLoaderURLCache(mRoomId, true);
                    ImgHelper.startBgNetWork(mRoomId, true, R.drawable.msg_top_bg, roomBg, true, true, true);
                    ToastUtil.showToast(mContext, R.string.upload_bg_success);
                } else {
                    ToastUtil.showToast(mContext, R.string.upload_bg_failed);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // 网络错误时没有响应内容
                Log.i("lyl", "MSG=" + (bytes == null ? "" : new String(bytes)));
                ToastUtil.showToast(mContext, R.string.upload_bg_failed);
            }

        });
    }

    // 上传群头像
    private void uploadRoomIcon(File file, String userId, final ImageView icon) {
        if (!file.exists()) {
            return;
        }
        ProgressDialogUtil.show(mProgressDialog, getString(R.string.upload_avataring));

        // 得到群id
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        try {
            params.put("file1", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // The timeout is 3 * 1000 = 3000 ms.
        client.setTimeout(3 * 1000);
        client.post(Master.getInstance().getConfig().ROOM_UPLOAD_URL, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // A reply that is not 200 only dismisses the dialog and shows no message.
                if (i == 200) {
                    Result result = null;
                    try {
                        result = JSON.parseObject(new String(bytes), Result.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (result != null && result.getResultCode() == 0) {
                        // Clears the cached icon URL and reloads it, then sets GroupChatFragment's
                        // static mNeedUpdate flag to true.
                        ImgHelper.clearImageLoaderURLCache(mRoomId, true);
                        ImgHelper.startNetWork(mRoomId, true, R.drawable.default_user_icon, icon, true, true, true);
                        GroupChatFragment.mNeedUpdate = true;
                        Toast.makeText(RoomInfoActivity.this, R.string.upload_avatar_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(RoomInfoActivity.this, R.string.upload_avatar_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                Toast.makeText(RoomInfoActivity.this, R.string.upload_avatar_failed,
                        Toast.LENGTH_SHORT).show();
            }

        });
    }

}
