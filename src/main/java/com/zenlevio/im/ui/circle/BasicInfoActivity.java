/*
 * Shows the profile of another user, or of the logged-in user, and lets the viewer act on the
 * relationship between them. onCreate reads the intent extras and then takes one of two paths: it
 * uses the in-memory login user, or it posts to USER_GET_URL and builds mUser (plus, for some
 * roomId values, a standalone friend) from the response before updateUI runs. updateUI loads the
 * stored friend record into mFriend and sets up the buttons. Button state changes again later
 * through mHandler's three codes and through the inner listener classes. Those listeners lead to
 * dialogs, then to HTTP requests; on success the requests update FriendDao, send a
 * NewFriendMessage through the bound CoreService and broadcast a UI refresh. The fields mUser,
 * mFriend, friend, roomId, isFriend, showMenu and mXmppService are shared across these steps, and
 * mXmppService stays null until the service connects.
 */
package com.zenlevio.im.ui.circle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.AddAttentionResult;
import com.zenlevio.im.bean.AttentionUser;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.FriendDetailInfo;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.bean.User;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.bean.message.NewFriendMessage;
import com.zenlevio.im.broadcast.CardcastUiUpdateUtil;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.db.dao.NewFriendDao;
import com.zenlevio.im.helper.FriendHelper;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.account.ShowUserDetailInfo;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.contact.FriendGroupMoveActivity;
import com.zenlevio.im.ui.me.BasicInfoEditActivity;
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.ui.tool.SingleImagePreviewActivity;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.DataLoadView;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;
import com.zenlevio.im.volley.StringJsonObjectRequest;
import com.zenlevio.im.xmpp.CoreService;
import com.zenlevio.im.xmpp.ListenerManager;
import com.zenlevio.im.xmpp.listener.NewFriendListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.x;

/**
 * 基本信息页面
 */
public class BasicInfoActivity extends BaseActivity implements NewFriendListener, View.OnClickListener {
    /**
     * Read once in onCreate before initView. When true, initView shows delFromGroup, and
     * confirming its dialog returns this user's id to the caller with RESULT_OK.
     */
    public static final String EXTAR_FROM_GROUP = "PARAM_FROM_GROUP";// 如果该Activity是从群组中跳过来的话就传该参数为true
    /**
     * The three message codes handled by mHandler. requestUserByOrgId, updateUI and
     * deleteFriend(Friend, int) post them, so these button changes all go through handleMessage.
     */
    static final int FRIEND_WHAT = 0;// 是否是好友
    static final int FRIEND_NOT_WHAT = 1;// 是否不是好友
    static final int FRIEND_IN_ORG_WHAT = 2;// 是否在同一组织架构下
    /**
     * A value of -1 means no group. initView shows the group row only when groupId is above -1 and
     * groupName is non-empty.
     */
    int groupId = -1;// 分组Id
    String groupName;// 分组名称
    /**
     * Taken from the "roomId" extra and replaced in the cached branch of requestUserByOrgId.
     * Several methods test it by substring against fixed digit strings to decide whether to build
     * the standalone friend, to show the menu, and to choose which Friend to pass to chat.
     */
    String roomId;
    /**
     * When true, updateUI hides the add/send button after making it visible.
     */
    boolean isFromChat;
    TextView back_btn,center_tv;
    ImageView more_btn;
    private ImageView mAvatarImg;// 头像
    private TextView account_tv, mNameTv, mSexTv, mBirthdayTv;// 账号，用户名，性别，生日
    private RelativeLayout remark_rl, divide_group_rl;// 设置备注, 分组
    private TextView remark_tv, divide_group_text, divide_group_tv;
    /**
     * Built only from network data in loadOthersInfoFromNet, and only when roomId matches the
     * digit patterns. It is separate from mFriend, which is the stored record; SendMsgListener
     * chooses between the two.
     */
    private Friend friend;
    private DataLoadView mDataLoadView; // 加载页面
    private boolean isFromGroup = false;
    /**
     * Replaced by the "userId" extra. If that extra is null or empty, onCreate falls back to the
     * login user's id.
     */
    private String mUserId = "";// 该用户userId
    /**
     * Set in onCreate; when true, updateUI hands off to showMyInfo and skips the relationship
     * logic.
     */
    private boolean isMyInfo = false;
    /**
     * Either the shared login user or a LoginUser copied from the network response. It stays null
     * until loading finishes, and updateUI returns early while it is null.
     */
    private LoginUser mUser; // 用户
    private Friend mFriend; // 好友
    private Button mAddFriend;// 加好友
    private Button mAttention;// 关注
    private Button deleteFriend;// 删除好友
    private Button delFromGroup; // 从群组中删除好友
    /**
     * Read by onPrepareOptionsMenu; set by initFriendMoreAction, showMyInfo and the removal path
     * of deleteFriend(Friend, int).
     */
    private boolean showMenu = false;// titleBar是否显示更多按钮
    private ProgressDialog mProgressDialog;
    /**
     * Set by requestUserByOrgId when the user is in the organization list or is a stored friend.
     * With mFriend null, updateUI uses it to choose between FRIEND_IN_ORG_WHAT and the add-friend
     * listener.
     */
    boolean isFriend = false;
    private String mLoginUserId;
    /**
     * Holds the return value of bindService, so onDestroy unbinds only if binding was accepted.
     */
    private boolean mBind;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. sendVerify and
     * deleteFriend() check it for null before sending; the other senders call it directly.
     */
    private CoreService mXmppService;
    /**
     * The no-argument Handler takes the looper of the thread that builds the activity, which is
     * the main thread, so handleMessage can change views.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Dismissed before handling any code, so each request that ends by posting one of
            // these codes also ends the wait dialog.
            ProgressDialogUtil.dismiss(mProgressDialog);
            switch (msg.what) {
                case FRIEND_WHAT: // (已经是好友)
                    mAddFriend.setText(R.string.send_msg);
                    mAddFriend.setVisibility(View.VISIBLE);
                    mAddFriend.setOnClickListener(new SendMsgListener());
                    String login_userid = Master.getInstance().mLoginUser.getUserId();// 登录者
                    // Re-reads the stored record rather than using mFriend, so whether the delete
                    // button appears depends on the roomId saved in the database.
                    Friend myfriend = FriendDao.getInstance().getFriend(login_userid, mUserId);
                    //只有直接的群成员才会显示可以删除好友
                    if(myfriend!=null){
                        if(myfriend.getRoomId().equals("0")){//判断是否是好友群成员都是0
                            deleteFriend.setVisibility(View.VISIBLE);
                            deleteFriend.setOnClickListener(new DeleteFriendListener());
                        }
                    }
                    remark_rl.setVisibility(View.VISIBLE);
                    break;
                case FRIEND_NOT_WHAT: // (不是好友)
                    mAddFriend.setText(R.string.add_friend);
                    mAddFriend.setVisibility(View.VISIBLE);
                    mAddFriend.setOnClickListener(new AddFriendListener());
                    deleteFriend.setVisibility(View.GONE);
                    remark_rl.setVisibility(View.GONE);
                    break;
                // Only the text and the listener change here. Visibility stays as updateUI left
                // it, which is hidden when isFromChat is set.
                case FRIEND_IN_ORG_WHAT: // (同一组织架构下)
                    mAddFriend.setText(R.string.send_msg);
                    mAddFriend.setOnClickListener(new SendMsgListener());
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the window to rebuild the options panel, so onPrepareOptionsMenu runs again with
        // this activity's state.
        getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);

        Master.getInstance().addAty(this);
        groupId = this.getIntent().getIntExtra("groupId", -1);
        groupName = this.getIntent().getStringExtra("groupName");
        roomId = this.getIntent().getStringExtra("roomId");
        if (getIntent() != null) {
            mUserId = getIntent().getStringExtra("userId");
            isFromGroup = getIntent().getBooleanExtra(EXTAR_FROM_GROUP, false);
            isFromChat = getIntent().getBooleanExtra("isFromChat", false);
        }
        mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        // When the requested user is the viewer, the edit screen opens and finish() is called.
        // finish() only schedules the close, so the setup below still runs for this instance.
        if (mLoginUserId.equals(mUserId)) {
            // 查看的是自己时跳转到编辑个人信息界面
            Intent mEdit = new Intent(this, BasicInfoEditActivity.class);
            startActivity(mEdit);
            finish();
        }
        // With no userId extra (null or empty), the screen shows the viewer. For example, a
        // missing extra makes mUserId equal to mLoginUserId, and the check below then chooses
        // loadMyInfoFromDb.
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = mLoginUserId;
        }
        // The layout must be set before initView looks up its views, and the dialog must exist
        // before any request shows it.
        setContentView(R.layout.activity_basic_info);
        // Each instance has its own dialog; it is cancelable so
        // the user can dismiss it during a slow request.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        mProgressDialog.setCancelable(true);

        initView();

        // For example, an extra of "123" with a login id of "456" takes the network path; equal
        // ids, or ids made equal by the fallback above, read the in-memory login user.
        if (!mLoginUserId.equals(mUserId) && !TextUtils.isEmpty(mUserId)) {
            isMyInfo = false;
            loadOthersInfoFromNet();
        } else {
            mUserId = mLoginUserId;
            isMyInfo = true;
            loadMyInfoFromDb();
        }
        // Paired with removeNewFriendListener in onDestroy; both callbacks are empty in this
        // class.
        ListenerManager.getInstance().addNewFriendListener(this);
        // Binding is asynchronous: mXmppService stays null until onServiceConnected runs, so a
        // send made before then finds no service.
        mBind = bindService(CoreService.getIntent(this), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * Broadcasts a card-refresh request so that other screens showing this contact redraw after a
     * relationship change.
     */
    private void updateAllCardcastUi() {
        CardcastUiUpdateUtil.broadcastUpdateUi(this);
    }

    /**
     * No request is made: the loading view is switched to success straight away and the shared
     * login user object is shown.
     */
    private void loadMyInfoFromDb() {
        mDataLoadView.showSuccess();
        mUser = Master.getInstance().mLoginUser;
        updateUI();
    }

    /**
     * Also used as the DataLoadView retry callback set in initView. The JSON body carries the
     * access token, the viewer's id and the shown user's id as toUserId.
     */
    private void loadOthersInfoFromNet() {
        mDataLoadView.showLoading();
        com.alibaba.fastjson.JSONObject doObject = new com.alibaba.fastjson.JSONObject();
        doObject.put("accessToken", Master.getInstance().mAccessToken);
        doObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        doObject.put("toUserId",mUserId );
        StringAsyncHttpClient stringAsyncHttpClient = new StringAsyncHttpClient();
        stringAsyncHttpClient.post(mConfig.USER_GET_URL, doObject.toJSONString(), new StringAsyncHttpClient.Listener<User>() {

            @Override
            public void onFailure(int errorNo, String strMsg) {
                ToastUtil.showErrorNet(mContext);
                mDataLoadView.showFailed();
            }

            @Override
            public void onSuccess(int errorNo, ObjectResult<User> result, String responseString) {
                // Only proceeds when Result.defaultParser accepts the result and the typed data is
                // non-null; any other outcome shows the failed state.
                if (Result.defaultParser(mContext, result, true) && result.getData() != null) {
                    // The typed result is used only as a gate. The fields are read by parsing the
                    // raw response again and mapping its "userInfo" object onto
                    // FriendDetailInfo.Result.UserInfo.
                    com.alibaba.fastjson.JSONObject form = com.alibaba.fastjson.JSON.parseObject(responseString);//解析大JSONObject
                    com.alibaba.fastjson.JSONObject objform = form.getJSONObject("userInfo");//得到其中一个JSONObject
                    FriendDetailInfo.Result.UserInfo userInfoData = com.alibaba.fastjson.JSONObject.parseObject(objform.toJSONString(),FriendDetailInfo.Result.UserInfo.class);//解析得到类对象

                    // Copying into a LoginUser lets updateUI and the message senders treat this
                    // user the same way as the logged-in one.
                    mUser = new LoginUser();
                    mUser.setUserId(String.valueOf(userInfoData.getUserId()));
                    mUser.setName(userInfoData.getName());
                    mUser.setTelephone(userInfoData.getTelephone());
                    mUser.setDescription(userInfoData.getDescription());
                    mUser.setGender(userInfoData.getGender());
                    mUser.setBirthDate(userInfoData.getBirthDate());
                    AttentionUser attentionUser = new AttentionUser();
                    mUser.setNickname(userInfoData.getNickname());

                    // A standalone Friend is built from the network fields, with an empty remark
                    // and the given roomId, only when roomId contains one of these two digit
                    // strings. SendMsgListener later passes it to the chat screen.
                    if (!TextUtils.isEmpty(roomId)){
                        if (roomId.contains("50000000000")||roomId.contains("10000000000")){

                            friend = new Friend();
                            friend.setUserId(String.valueOf(userInfoData.getUserId()));
                            friend.setNickName(userInfoData.getNickname());
                            friend.setTelephone(userInfoData.getTelephone());
                            friend.setName(userInfoData.getName());
                            friend.setDescription(userInfoData.getDescription());
                            friend.setMobile(userInfoData.getMobile());
                            friend.setShortNumber(userInfoData.getShortNumber());
                            friend.setRemarkName("");
                            friend.setRoomId(roomId);
                        }
                    }


                    // mUser is assigned before this point, so updateUI does not return early.
                    mDataLoadView.showSuccess();
                    updateUI();
                } else {
                    mDataLoadView.showFailed();
                }
            }
        },User.class);
    }

    /**
     * 判断该用户是否属于同一组织架构，本地没有数据时请求网络
     */
    private void requestUserByOrgId(final int orgId) {
        // Looks for the organization's member list in the local database first. A non-empty list
        // is checked against mUserId and a message is posted. Otherwise, if the network is up, the
        // list is fetched from FIND_USERBYORGID, checked the same way and saved in the background,
        // so the next call for this orgId stays local.
        final String userId = Master.getInstance().mLoginUser.getUserId();
        List<OrganizationUser.Result> resultList = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);
        if (resultList != null && resultList.size() > 0) {
            boolean isHaveUserId = false;// 是否在本机构里面
            for (OrganizationUser.Result result : resultList) {
                if (result.getUserId().equals(mUserId)) {
                    NSLog.d(10,"在机构里面");
                    isFriend = true;
                    isHaveUserId = true;
                    // Setting roomId to a value that matches the digit patterns makes updateUI,
                    // initFriendMoreAction and SendMsgListener treat this user as an organization
                    // member.
                    roomId = "50000000000000";
                    break;
                }
            }
            if (!isHaveUserId) {// 不在机构里面
                NSLog.d(10,"不在机构里面");
                Friend attentionFriend = FriendDao.getInstance().getFriend(mLoginUserId, mUserId);
                if (attentionFriend != null) {// 本地数据库中有该好友信息
                    isFriend = true;
                    NSLog.d(10,mUserId+"是好友");
                    mHandler.sendEmptyMessage(FRIEND_WHAT);// 还是好友
                } else {// 不是好友
                    isFriend = false;
                    NSLog.d(10,mUserId+"不是好友");
                    mHandler.sendEmptyMessage(FRIEND_NOT_WHAT);
                }
            }else {
                mHandler.sendEmptyMessage(FRIEND_IN_ORG_WHAT);
            }

            // Returns after a non-empty cached list, so the network is queried only when the list
            // is null or empty.
            return;
        }
        // When offline, no handler message is posted, so the buttons keep whatever state they had.
        if (!Master.getInstance().isNetworkActive()) {
            ProgressDialogUtil.dismiss(mProgressDialog);
            ToastUtil.showToast(BasicInfoActivity.this, "你的网络已断开");
            return;
        }
        final JSONObject doObject = new JSONObject();
        doObject.put("accessToken", Master.getInstance().mAccessToken);
        doObject.put("userId", userId);
        doObject.put("orgId", orgId);
        StringAsyncHttpClient stringAsyncHttpClient = new StringAsyncHttpClient();
        stringAsyncHttpClient.post(Master.getInstance().getConfig().FIND_USERBYORGID, doObject.toJSONString(), new StringAsyncHttpClient.Listener<OrganizationUser>() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(BasicInfoActivity.this, strMsg);
            }

            @Override
            public void onSuccess(int errorNo, ObjectResult<OrganizationUser> result, String responseString) {
                if (result == null) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    ToastUtil.showErrorData(BasicInfoActivity.this);
                    return;
                }
                // A result code of 0 is handled as success; any other code only dismisses the
                // dialog, with no toast.
                if (result.getResultCode() == 0) {
                    final com.alibaba.fastjson.JSONObject object = com.alibaba.fastjson.JSON.parseObject(responseString);
                    // The flag object and the result array are parsed by hand from the raw
                    // response, because both are needed: the list for the membership check and the
                    // flag for saving.
                    final  OrganizationUser.Flag flagObj = com.alibaba.fastjson.JSONObject.parseObject(object.getJSONObject("flag").toJSONString(), OrganizationUser.Flag.class);
                    final  List<OrganizationUser.Result> resultList = com.alibaba.fastjson.JSONArray.parseArray(object.getJSONArray("result").toJSONString(), OrganizationUser.Result.class);

                    // Unlike the cached path, a match here neither changes roomId nor posts
                    // FRIEND_IN_ORG_WHAT; only isFriend is set.
                    if (resultList != null && resultList.size() > 0) {
                        boolean isHaveUserId = false;// 是否在本机构里面
                        for (OrganizationUser.Result result1 : resultList) {
                            if (result1.getUserId().equals(mUserId)) {
                                NSLog.d(10,"在机构里面");
                                isFriend = true;
                                isHaveUserId = true;
                                break;
                            }
                        }
                        if (!isHaveUserId) {// 不在机构里面
                            NSLog.d(10,"不在机构里面");
                            Friend attentionFriend = FriendDao.getInstance().getFriend(mLoginUserId, mUserId);
                            if (attentionFriend != null) {// 本地数据库中有该好友信息
                                isFriend = true;
                                NSLog.d(10,mUserId+"是好友");
                                mHandler.sendEmptyMessage(FRIEND_WHAT);// 还是好友
                            } else {// 不是好友
                                isFriend = false;
                                NSLog.d(10,mUserId+"不是好友");
                                mHandler.sendEmptyMessage(FRIEND_NOT_WHAT);
                            }
                        }

                    }
                    // The two database writes run on an xUtils background task, off the main
                    // thread. The list is stored under orgId with the flag's roomId, and then the
                    // flag is updated for the flag's orgId.
                    x.task().run(new Runnable() {
                        @Override
                        public void run() {
                            Master.getInstance().dbCoreData.saveOrganizationUser(resultList, orgId,flagObj.getRoomId());
                            Master.getInstance().dbCoreData.updateOrgIdFlagByOrgId(flagObj.getOrgId(), flagObj.getFlag());
                        }
                    });
                } else {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                }
            }
        },OrganizationUser.class);

    }

    /**
     * 显示自己的信息
     */
    private void showMyInfo() {
        // Gender 0 is shown as woman and any other value as man. This mapping differs from the
        // 1/2/other mapping in updateUI.
        center_tv.setText(R.string.my_data);
        showMenu = false;
        mAttention.setVisibility(View.GONE);
        mAddFriend.setVisibility(View.GONE);
        deleteFriend.setVisibility(View.GONE);
        mNameTv.setText(Master.getInstance().mLoginUser.getNickname());
        ImgHelper.startNetWork(mUser.getUserId(),false, R.drawable.default_user_icon, mAvatarImg,true,true,true);
        mSexTv.setText(mUser.getGender() == 0 ? R.string.sex_woman : R.string.sex_man);
        mBirthdayTv.setText(mUser.getBirthDate());
    }

    /**
     * Order matters: initFriendMoreAction loads mFriend before the remark and status checks below
     * read it. The buttons are reset to a base state before the branch for the relationship is
     * applied.
     */
    private void updateUI() {
        if (mUser == null) {
            return;
        }
        if (isMyInfo) {
            showMyInfo();
            return;
        }
        center_tv.setText(R.string.basic_info);
        initFriendMoreAction();
        ImgHelper.startNetWork(mUser.getUserId(),false, R.drawable.default_user_icon, mAvatarImg,true,true,true);
        if (mFriend != null && mFriend.getRemarkName() != null) {
            remark_tv.setText(mFriend.getRemarkName());
        }

        // The nickname is preferred; an empty or null nickname falls back to the real name.
        if (!TextUtils.isEmpty(mUser.getNickname())) {
            mNameTv.setText(mUser.getNickname());
        } else {
            mNameTv.setText(mUser.getName());
        }
        account_tv.setText(mUser.getTelephone());
        // Gender 1 is shown as man, 2 as woman, and any other value, including 0, as undisclosed.
        if (mUser.getGender() == 1) {
            mSexTv.setText(R.string.sex_man);
        } else if (mUser.getGender() == 2) {
            mSexTv.setText(R.string.sex_woman);
        } else {
            mSexTv.setText(R.string.sex_secrecy);
        }
        mBirthdayTv.setText(mUser.getBirthDate());

        // 设置按钮的状态，根据不同的状态显示和点击事件不同
        mAttention.setVisibility(View.GONE);
        // Base state: the add/send button is visible unless isFromChat; the delete button and the
        // remark row are hidden until a branch below shows them.
        mAddFriend.setVisibility(View.VISIBLE);
        if(isFromChat){
            mAddFriend.setVisibility(View.GONE);
        }
        deleteFriend.setVisibility(View.GONE);
        remark_rl.setVisibility(View.GONE);

        // With no stored record, roomId decides the case. If roomId is empty, isFriend decides. If
        // roomId is non-empty, only a match on the patterns leads to isFriend; a roomId that
        // matches neither pattern attaches no listener here.
        if (mFriend == null) {// 不是好友，判断是否在同一组织架构下
            Log.i("lyl", "mFriend == null");
            if (!TextUtils.isEmpty(roomId)){
                // These patterns are one digit shorter than the ones in loadOthersInfoFromNet and
                // SendMsgListener, so every roomId that matches those also matches here.
                if (roomId.contains("5000000000")||roomId.contains("1000000000")) {
                    if (isFriend) {
                        mHandler.sendEmptyMessage(FRIEND_IN_ORG_WHAT);
                    } else {
                        mAddFriend.setOnClickListener(new AddFriendListener());
                    }
                }
            }else {
                if (isFriend) {
                    mHandler.sendEmptyMessage(FRIEND_IN_ORG_WHAT);
                } else {
                    mAddFriend.setOnClickListener(new AddFriendListener());
                }
            }

        } else {
            // Only status 2 changes the base state. Status -1 and every other value keep the
            // buttons as reset above.
            switch (mFriend.getStatus()) {
                case -1: // 黑名单
                    break;
                case 2: // 已经是好友
                    mAddFriend.setText(R.string.send_msg);
                    mAddFriend.setOnClickListener(new SendMsgListener());
                    String login_userid = Master.getInstance().mLoginUser.getUserId();// 登录者
                    Friend myfriend = FriendDao.getInstance().getFriend(login_userid, mUserId);
                    //只有直接的群成员才会显示可以删除好友
                    if(myfriend!=null){
                        if(myfriend.getRoomId().equals("0")){//判断是否是好友群成员都是0
                            deleteFriend.setVisibility(View.VISIBLE);
                            deleteFriend.setOnClickListener(new DeleteFriendListener());
                        }
                    }
                    remark_rl.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
        // Triggers onPrepareOptionsMenu so the menu reflects the showMenu and mFriend values just
        // set.
        invalidateOptionsMenu();
    }

    /**
     * Reloads mFriend from FriendDao for the viewer and the shown user. showMenu becomes true for
     * a stored record, or, without one, when roomId matches the patterns. onPrepareOptionsMenu
     * still requires mFriend, so the roomId case alone produces no menu.
     */
    private void initFriendMoreAction() {
        mFriend = FriendDao.getInstance().getFriend(mLoginUserId, mUser.getUserId());
        if (mFriend == null) {// 不是好友
            showMenu = false;
            if (!TextUtils.isEmpty(roomId)){
                if (roomId.contains("5000000000")||roomId.contains("1000000000")) {
                    showMenu = true;
                }
            }

        } else {// 是好友
            showMenu = true;
        }
    }

    /** The menu key's menu (the title bar is hidden), while showMenu is set. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared and rebuilt on every preparation, so items are not added twice.
        menu.clear();
        if (!showMenu || mFriend == null) {
            return false;
        }
        // The item ids reuse string resource ids, which onOptionsItemSelected matches against.
        // Both blacklist titles share the add_blacklist id, and showBlacklistDialog decides the
        // action from the status.
        menu.add(Menu.NONE, R.string.add_blacklist, 0, mFriend.getStatus() == -1 ? R.string.remove_blacklist : R.string.add_blacklist);
        menu.add(Menu.NONE, R.string.cancel_attention, 1, R.string.cancel_attention);
        menu.add(Menu.NONE, R.string.delete, 2, R.string.delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.add_blacklist:
                showBlacklistDialog(mFriend);
                return true;
            case R.string.cancel_attention:
                showCancelAttentionDialog(mFriend);
                return true;
            case R.string.delete:
                showDeleteAllDialog(mFriend);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Mirrors the registration and binding done in onCreate; unbinding happens only when
        // bindService succeeded.
        ListenerManager.getInstance().removeNewFriendListener(this);
        if (mBind) {
            unbindService(mServiceConnection);
        }
    }

    /**
     * Both listener callbacks are empty, so new-friend events do not change this screen.
     */
    @Override
    public boolean onNewFriend(NewFriendMessage msg) {
        return false;
    }

    @Override
    public void onNewFriendSendStateChange(String toUserId, NewFriendMessage message, int state) {
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.more_btn:
                // Opens the detail screen for the shown user, passing mUserId as the "userId"
                // extra.
                openActivity(ShowUserDetailInfo.class,"userId",mUserId);
                break;
        }
    }
    /**
     * 初始化视图
     */
    private void initView() {
        // Must run after setContentView and before loading, because the loaders use mDataLoadView
        // and the buttons. It relies on groupId, groupName and isFromGroup, which onCreate sets
        // before calling it.
        hideActionBar();
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText(R.string.add_friend_by_key);
        back_btn.setOnClickListener(this);

        more_btn.setVisibility(View.GONE);
        mAvatarImg = (ImageView) findViewById(R.id.avatar_img);
        account_tv = (TextView) findViewById(R.id.account_tv);
        mNameTv = (TextView) findViewById(R.id.name_tv);
        divide_group_rl = (RelativeLayout) findViewById(R.id.divide_group_rl);
        divide_group_text = (TextView) findViewById(R.id.divide_group_text);
        divide_group_tv = (TextView) findViewById(R.id.divide_group_tv);
        if (groupId > -1 && !TextUtils.isEmpty(groupName)) {
            divide_group_rl.setVisibility(View.VISIBLE);
            divide_group_tv.setText(groupName);
            // Reads mFriend when tapped, so it relies on updateUI having loaded the stored record
            // by then.
            divide_group_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BasicInfoActivity.this, FriendGroupMoveActivity.class);
                    intent.putExtra("groupId", groupId);
                    intent.putExtra("groupName", groupName);
                    intent.putExtra("toUserId", mFriend.getUserId());
                    startActivity(intent);
                }
            });
        } else {
            divide_group_rl.setVisibility(View.GONE);
        }
        remark_tv = (TextView) findViewById(R.id.remark_tv);
        remark_rl = (RelativeLayout) findViewById(R.id.remark_rl);
        remark_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever mFriend holds at tap time; the remark row is shown only in the
                // friend branches.
                showRemarkDialog(mFriend);
            }
        });
        mSexTv = (TextView) findViewById(R.id.sex_tv);
        mBirthdayTv = (TextView) findViewById(R.id.birthday_tv);

        mDataLoadView = (DataLoadView) findViewById(R.id.data_load_view);
        mDataLoadView.setLoadingEvent(new DataLoadView.LoadingEvent() {

            @Override
            public void load() {
                // Retrying repeats the network load for mUserId.
                loadOthersInfoFromNet();
            }
        });

        mAvatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The avatar preview opens only when a stored friend record exists. The URL comes
                // from ImgHelper.getAvatarUrl with its second argument false, and
                // overridePendingTransition(0, 0) removes the transition animation.
                if (mFriend != null) {
                    Intent intent = new Intent(mContext, SingleImagePreviewActivity.class);
                    intent.putExtra("image_uri", ImgHelper.getAvatarUrl(mFriend.getUserId(), false));
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });
        deleteFriend = (Button) findViewById(R.id.delete_friend);
        mAddFriend = (Button) findViewById(R.id.add_friend);

        delFromGroup = (Button) findViewById(R.id.del_from_group);
        if (isFromGroup) {
            delFromGroup.setVisibility(View.VISIBLE);
            delFromGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The confirmation is in showDeleteFromGroupDialog, which returns the id to
                    // the caller instead of deleting anything here.
                    showDeleteFromGroupDialog();
                }
            });
        } else {
            delFromGroup.setVisibility(View.GONE);
        }

        // The attention button starts hidden; later code changes its text and listener according
        // to the relationship.
        mAttention = (Button) findViewById(R.id.next_step_btn);
        mAttention.setVisibility(View.GONE);
    }


    /**
     * 添加好友
     */
    private void addFriend() {
        // The text entered in the input dialog is passed to sendVerify.
        CustomDialogUtil.showInputDialog(BasicInfoActivity.this, R.string.say_hello_dialog_title, R.string.say_hello_dialog_hint, new CustomDialogUtil.ListenerTxt() {
            @Override
            public void executeOption(String returnTxt) {
                sendVerify(returnTxt);
            }
        });
    }

    /**
     * An empty greeting is replaced by the default text. The type-500 message is stored in
     * NewFriendDao before the connection check, so it is kept even when sending fails. Only with a
     * connected, authenticated service is it sent, recorded as the last message under the fixed id
     * "10001" and broadcast.
     */
    private void sendVerify(String txt) {
        if (TextUtils.isEmpty(txt)) {
            txt = getString(R.string.say_hello_default);
        }
        LoginUser loginUser = Master.getInstance().mLoginUser;
        NewFriendMessage message = NewFriendMessage.createWillSendMessage(loginUser, 500, txt, mUser);
        NewFriendDao.getInstance().createOrUpdateNewFriend(message);
        ChatMessage chatMessage = new ChatMessage(message.toJsonString());
        if (mXmppService != null && mXmppService.isAuthenticated()) {
            mXmppService.sendNewFriendMessage(mUser.getUserId(), message);
            ToastUtil.showToast(this, R.string.say_hello_succ);
            FriendDao.getInstance().updateLastChatMessage(loginUser.getUserId(), "10001", chatMessage);
            MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());
        } else {
            ToastUtil.showToast(this, R.string.say_hello_failed);
        }
    }

    /**
     * 打招呼
     */
    public void doSayHello() {
        // Builds a two-line input capped at 20 characters by a LengthFilter. The trimmed text goes
        // to doSayHello(String) when the positive button is pressed.
        final EditText editText = new EditText(BasicInfoActivity.this);
        editText.setMaxLines(2);
        editText.setLines(2);
        editText.setHint(R.string.say_hello_dialog_hint);
        InputFilter[] filters = {new InputFilter.LengthFilter(
                20)};
        editText.setFilters(filters);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(BasicInfoActivity.this)
                .setTitle(R.string.say_hello_dialog_title)
                .setView(editText)
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String content = editText.getText().toString().trim();
                        doSayHello(content);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).create()
                .show();
    }

    private void doSayHello(String content) {
        // A type-503 message is sent before the type-500 greeting, and both go to mUser's id. Only
        // the greeting is stored in NewFriendDao.
        NewFriendMessage reMessage = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 503, null, mUser);
        mXmppService.sendNewFriendMessage(mUser.getUserId(), reMessage);

        if (TextUtils.isEmpty(content)) {
            content = getString(R.string.say_hello_default);
        }
        NewFriendMessage message = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 500, content, mUser);

        NewFriendDao.getInstance().createOrUpdateNewFriend(message);

        mXmppService.sendNewFriendMessage(mUser.getUserId(), message);

        ToastUtil.showToast(this, R.string.say_hello_succ);


    }

    /**
     * 添加关注
     */
    private void doAddAttention() {
        // Returns before the dialog is shown, so a missing user leaves no dialog open.
        if (mUser == null) {
            return;
        }
        ProgressDialogUtil.show(mProgressDialog);
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("toUserId", mUser.getUserId());
        StringJsonObjectRequest<AddAttentionResult> addrequest = new StringJsonObjectRequest<>(mConfig.FRIENDS_ATTENTION_ADD, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(mContext);
            }
        }, new StringJsonObjectRequest.Listener<AddAttentionResult>() {

            @Override
            public void onResponse(ObjectResult<AddAttentionResult> result) {
                if (Result.defaultParser(mContext, result, true)) {
                    if (result.getData() != null) {
                        // Types 1 and 3 take the attention path, 2 and 4 the friend path, and 5
                        // shows a failure toast. Any other type changes nothing except dismissing
                        // the dialog below.
                        if (result.getData().getType() == 1 || result.getData().getType() == 3) {// 添加关注
                            NewFriendMessage reMessage = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 503, null, mUser);
                            mXmppService.sendNewFriendMessage(mUser.getUserId(), reMessage);

                            NewFriendDao.getInstance().ascensionNewFriend(reMessage, 1);

                            FriendHelper.addAttentionExtraOperation(mLoginUserId, mUser.getUserId());
                            ToastUtil.showToast(mContext, R.string.add_attention_succ);
                            mAttention.setText(R.string.say_hello);
                            mAttention.setOnClickListener(new SayHelloListener());
                            // The stored record is reloaded before the menu is invalidated, so the
                            // rebuilt menu sees the new relationship.
                            initFriendMoreAction();
                            updateAllCardcastUi();
                            invalidateOptionsMenu();
                        } else if (result.getData().getType() == 2 || result.getData().getType() == 4) {// 添加好友
                            NewFriendMessage reMessage = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 508, null, mUser);
                            mXmppService.sendNewFriendMessage(mUser.getUserId(), reMessage);

                            NewFriendDao.getInstance().ascensionNewFriend(reMessage, 2);

                            FriendHelper.addFriendExtraOperation(mLoginUserId, mUser.getUserId());

                            ToastUtil.showToast(mContext, R.string.add_friend_succ);
                            mAttention.setText(R.string.send_msg);
                            mAttention.setOnClickListener(new SendMsgListener());
                            initFriendMoreAction();
                            updateAllCardcastUi();
                            invalidateOptionsMenu();

                        } else if (result.getData().getType() == 5) {// 失败
                            ToastUtil.showToast(mContext, R.string.add_attention_failed);
                        }
                    }
                }
                // Runs for every response, accepted or not, so the dialog always closes.
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        },AddAttentionResult.class,params);
        addDefaultRequest(addrequest);
    }

    /**
     * 备注显示Dialog
     */
    private void showRemarkDialog(final Friend friend) {
        // The hint is prefilled with the friend's display name. Empty input is rejected with a
        // toast and sends no request.
        CustomDialogUtil.showInputDialog(BasicInfoActivity.this, R.string.set_remark_name, friend.getShowName(), new CustomDialogUtil.ListenerTxt() {
            @Override
            public void executeOption(String returnTxt) {
                if (TextUtils.isEmpty(returnTxt)) {
                    ToastUtil.showToast(mContext, R.string.remark_name_format_error);
                    return;
                }
                remarkFriend(friend, returnTxt);
            }
        });
    }

    /**
     * 设置备注
     */
    private void remarkFriend(final Friend friend, final String name) {
        // Sends a JSON body with viewer, target and new remark. Only errorNo 0 in onSuccess
        // applies the change, first to the in-memory Friend and then to the database.
        ProgressDialogUtil.show(mProgressDialog);
        final JSONObject doObject = new com.alibaba.fastjson.JSONObject();
        doObject.put("accessToken", Master.getInstance().mAccessToken);
        doObject.put("userId", Master.getInstance().getLoginUser().getUserId());
        doObject.put("toUserId", friend.getUserId());
        doObject.put("remarkName", name);
        StringAsyncHttpClient stringAsyncHttpClient = new StringAsyncHttpClient();
        stringAsyncHttpClient.post(mConfig.FRIENDS_REMARK, doObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(mContext);
            }

            @Override
            public void onSuccess(int errorNo, ObjectResult<Void> result, String responseString) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (errorNo == 0) {
                    friend.setRemarkName(name);
                    FriendDao.getInstance().setRemarkName(Master.getInstance().mLoginUser.getUserId(), friend.getUserId(),
                            name);
                    updateAllCardcastUi();
                    MsgBroadcast.broadcastMsgUiUpdate(mContext);
                    // updateUI reloads mFriend from FriendDao, so the remark shown comes from the
                    // database write just made. The name is also stored on Master as remarkName.
                    updateUI();
                    Master.getInstance().remarkName = name;
                }
            }
        },Void.class);
    }

    /**
     * 取消关注对话框
     *
     * @param friend
     *            :陌生人或好友
     */
    private void showCancelAttentionDialog(final Friend friend) {
        // Returns without a dialog when the status is 0.
        if (friend.getStatus() == 0) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.prompt_title)
                .setMessage(R.string.cancel_attention_prompt)
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Type 0 selects the attention-delete endpoint in deleteFriend(Friend,
                        // int).
                        deleteFriend(friend, 0);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).create()
                .show();
    }
    /**
     * 删除好友所有关系对话框
     */
    private void showDeleteAllDialog(final Friend friend) {
        if (friend.getStatus() == 0) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.prompt_title)
                .setMessage(R.string.delete_all_prompt)
                .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Type 1 selects the full-delete endpoint in deleteFriend(Friend, int).
                        deleteFriend(friend, 1);
                    }
                }).setNegativeButton(getString(R.string.cancel), null).create().show();
    }

    /**
     * 从群组中删除成员 对话框
     */
    private void showDeleteFromGroupDialog() {
        CustomDialogUtil.showTipDialog(BasicInfoActivity.this, R.string.prompt_title, R.string.del_from_group_prompt, new CustomDialogUtil.ListenerTip() {
            @Override
            public void executeOption() {
                // Nothing is deleted here; the caller receives the userId with RESULT_OK, and this
                // screen closes.
                Intent data = new Intent();
                data.putExtra("userId", mUserId);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * 删除好友
     */
    private void showDeleteDialog() {
        CustomDialogUtil.showTipDialog(BasicInfoActivity.this, R.string.prompt_title, R.string.detete_prompt, new CustomDialogUtil.ListenerTip() {
            @Override
            public void executeOption() {

                // The no-argument variant works on mFriend rather than on a Friend passed in.
                deleteFriend();
            }
        });
    }

    /**
     * Uses the same FRIENDS_DELETE endpoint as deleteFriend(friend, 1), but sends a JSON body
     * through StringAsyncHttpClient instead of a Volley parameter map.
     */
    private void deleteFriend() {

        JSONObject doObject = new JSONObject();
        doObject.put("accessToken", Master.getInstance().mAccessToken);
        doObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        doObject.put("toUserId", mFriend.getUserId());
        String url = mConfig.FRIENDS_DELETE;
        ProgressDialogUtil.show(mProgressDialog);
        StringAsyncHttpClient stringAsyncHttpClient = new StringAsyncHttpClient();
        stringAsyncHttpClient.post(url, doObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                showLongMessage(strMsg);
            }

            @Override
            public void onSuccess(int errorNo, ObjectResult<Void> result, String responseString) {
                // On success the 505 notice is sent, local records are removed, listeners are told
                // and the screen closes. Otherwise the dialog is dismissed and an error is shown.
                if (errorNo == 0) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    NewFriendMessage reMessage = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 505, null, mFriend);
                    if (mXmppService != null) {
                        // The type-505 notice is skipped when the service is not bound; the local
                        // removal below still happens.
                        mXmppService.sendNewFriendMessage(mUser.getUserId(), reMessage);
                    }

                    // Removes the local attention or friend records for this pair before the
                    // broadcast and the listener notice, so both see the state after removal.
                    FriendHelper.removeAttentionOrFriend(mLoginUserId, mFriend.getUserId());

                    MsgBroadcast.broadcastMsgUiUpdate(mContext);
                    // Other screens registered with ListenerManager are told which user was
                    // deleted before this screen closes.
                    ListenerManager.getInstance().notifyFriendBeDelete(mUser.getUserId());
                    finish();
                } else {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    ToastUtil.showErrorData(mContext);
                }

            }
        },Void.class);

    }

    /**
     * Type 0 cancels attention, and any other value deletes the friend. The request is a Volley
     * call with a form parameter map, handed to addDefaultRequest.
     */
    private void deleteFriend(final Friend friend, final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("toUserId", friend.getUserId());
        String url;
        if (type == 0) {
            url = mConfig.FRIENDS_ATTENTION_DELETE;
        } else {
            url = mConfig.FRIENDS_DELETE;
        }
        ProgressDialogUtil.show(mProgressDialog);
        StringJsonObjectRequest<Void> deletefriendrequest = new StringJsonObjectRequest<>(url, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(mContext);
            }
        }, new StringJsonObjectRequest.Listener<Void>() {

            @Override
            public void onResponse(ObjectResult<Void> result) {
                if (Result.defaultParser(mContext, result, true)) {
                    if (type == 0) {// 取消关注
                        ToastUtil.showToast(mContext, R.string.cancel_attention_succ);
                        // Type 0 sends a type-504 notice and the other path a type-505 notice,
                        // both addressed to mUser's id.
                        NewFriendMessage reMessage = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 504, null, friend);
                        mXmppService.sendNewFriendMessage(mUser.getUserId(), reMessage);
                    } else {// 删除好友
                        ToastUtil.showToast(mContext, R.string.delete_all_succ);
                        NewFriendMessage reMessage = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 505, null, friend);
                        mXmppService.sendNewFriendMessage(mUser.getUserId(), reMessage);
                    }

                    // Both types remove the local records and refresh the cards before the screen
                    // is reset.
                    FriendHelper.removeAttentionOrFriend(mLoginUserId, friend.getUserId());
                    updateAllCardcastUi();
                    // After removal the screen goes back to the stranger state: no friend record,
                    // no menu, the rows and the add button as for a non-friend (FRIEND_NOT_WHAT),
                    // and the attention button offers add attention.
                    mFriend = null;
                    showMenu = false;
                    invalidateOptionsMenu();
                    isFriend = false;
                    mHandler.sendEmptyMessage(FRIEND_NOT_WHAT);
                    mAttention.setText(R.string.add_attention);
                    mAttention.setOnClickListener(new AddAttentionListener());
                }
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        },Void.class,params);
        addDefaultRequest(deletefriendrequest);
    }

    /**
     * 显示黑名单对话框
     */
    private void showBlacklistDialog(final Friend friend) {
        // The -1 placeholder is never passed to setMessage: the dialog is built only when
        // isVisibility is still true, and then a prompt id has been assigned. Status -1 gives the
        // remove prompt, 1 or 2 the add prompt, and anything else no dialog.
        int setBlacklist = -1;
        boolean isVisibility = true;
        if (friend.getStatus() == -1) {
            setBlacklist = R.string.remove_blacklist_prompt;
        } else if (friend.getStatus() == 1 || friend.getStatus() == 2) {
            setBlacklist = R.string.add_blacklist_prompt;
        } else {
            isVisibility = false;
        }
        if (isVisibility) {
            new AlertDialog.Builder(this).setTitle(R.string.prompt_title).setMessage(setBlacklist)
                    .setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The status is checked again on confirmation and decides which
                            // request runs.
                            if (friend.getStatus() == -1) {
                                removeBlacklist(friend);
                            } else if (friend.getStatus() == 1 || friend.getStatus() == 2) {
                                addBlacklist(friend);
                            }
                        }
                    }).setNegativeButton(getString(R.string.cancel), null).create().show();
        }
    }

    /**
     * 添加到黑名单
     */
    private void addBlacklist(final Friend friend) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("toUserId", friend.getUserId());

        ProgressDialogUtil.show(mProgressDialog);
        StringJsonObjectRequest<Void> addrequest = new StringJsonObjectRequest<>(mConfig.FRIENDS_BLACKLIST_ADD, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(mContext);
            }
        }, new StringJsonObjectRequest.Listener<Void>() {

            @Override
            public void onResponse(ObjectResult<Void> result) {
                if (Result.defaultParser(mContext, result, true)) {
                    // The database status becomes -1 for the friend's owner id before the UI and
                    // notice steps.
                    FriendDao.getInstance().updateFriendStatus(friend.getOwnerId(), friend.getUserId(), -1);
                    FriendHelper.addBlacklistExtraOperation(mLoginUserId, friend.getUserId());
                    updateAllCardcastUi();
                    mAttention.setText(R.string.remove_blacklist);
                    mAttention.setOnClickListener(new RemoveBlacklistListener());
                    // This check reads the status before it changes, which is why setStatus(-1)
                    // comes after it. For example, a friend with status 2 gets a type-507 notice
                    // and then becomes -1; an attention with status 1 gets no notice.
                    if (friend.getStatus() == 2) {// 原来是好友时通知对方
                        NewFriendMessage reMessage = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 507, null,
                                friend);
                        mXmppService.sendNewFriendMessage(friend.getUserId(), reMessage);
                    }
                    friend.setStatus(-1);
                    ToastUtil.showToast(mContext, R.string.add_blacklist_succ);
                }
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        },Void.class,params);
        addDefaultRequest(addrequest);
    }

    /**
     * 从黑名单中移除
     */
    private void removeBlacklist(final Friend friend) {
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("toUserId", friend.getUserId());

        ProgressDialogUtil.show(mProgressDialog);
        StringJsonObjectRequest<AttentionUser> removeRequest = new StringJsonObjectRequest<>(mConfig.FRIENDS_BLACKLIST_DELETE,
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        ToastUtil.showErrorNet(mContext);
                    }
                }, new StringJsonObjectRequest.Listener<AttentionUser>() {

            @Override
            public void onResponse(ObjectResult<AttentionUser> result) {
                if (Result.defaultParser(mContext, result, true)) {
                    // Missing data leaves status at 0. For example, a returned status of 2
                    // restores the send-message action and sends a type-508 notice, 1 restores
                    // say-hello with a type-503 notice, and 0 offers add attention.
                    int status = 0;
                    if (result.getData() != null) {
                        status = result.getData().getStatus();
                    }

                    // The database and the in-memory Friend are updated before the switch, so
                    // later reads see the returned status.
                    FriendDao.getInstance().updateFriendStatus(friend.getOwnerId(), friend.getUserId(), status);
                    friend.setStatus(status);
                    updateAllCardcastUi();
                    switch (status) {
                        case 2:
                            mAttention.setText(R.string.send_msg);
                            mAttention.setOnClickListener(new SendMsgListener());
                            NewFriendMessage reMessage = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 508, null, mUser);
                            mXmppService.sendNewFriendMessage(mUser.getUserId(), reMessage);

                            FriendHelper.addFriendExtraOperation(friend.getOwnerId(), friend.getUserId());
                            break;
                        case 1:
                            mAttention.setText(R.string.say_hello);
                            mAttention.setOnClickListener(new SayHelloListener());
                            NewFriendMessage reMessageattention = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 503, null, friend);
                            mXmppService.sendNewFriendMessage(friend.getUserId(), reMessageattention);

                            FriendHelper.addAttentionExtraOperation(friend.getOwnerId(), friend.getUserId());
                            break;
                        default:
                            mAttention.setText(R.string.add_attention);
                            mAttention.setOnClickListener(new AddAttentionListener());
                            break;
                    }

                    ToastUtil.showToast(mContext, R.string.remove_blacklist_succ);
                }
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        },AttentionUser.class,params);
        addDefaultRequest(removeRequest);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes the null checks in sendVerify and deleteFriend() skip
            // sending.
            mXmppService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to CoreService's binder type to reach the service instance.
            CoreService.CoreServiceBinder binder = (CoreService.CoreServiceBinder) service;
            mXmppService = binder.getService();
        }
    };

    /**
     * These small listener classes let mHandler, updateUI and the request callbacks swap a
     * button's action with setOnClickListener.
     */
    private class AddFriendListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            addFriend();
        }
    }

    private class DeleteFriendListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showDeleteDialog();
        }
    }

    private class AddAttentionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            doAddAttention();
        }
    }

    private class SayHelloListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            doSayHello();
        }
    }

    private class RemoveBlacklistListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Acts only when mFriend is blacklisted. The re-read below runs as soon as the request
            // is queued, before its response updates the stored status.
            if (mFriend != null && mFriend.getStatus() == -1) {
                removeBlacklist(mFriend);
                mFriend = FriendDao.getInstance().getFriend(mLoginUserId, mUser.getUserId());
            }
        }
    }

    private class SendMsgListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Which Friend is passed depends on roomId. An empty roomId passes mFriend, and a
            // matching one passes the standalone friend. A non-empty roomId that matches neither
            // pattern passes no "friend" extra.
            Intent intent = new Intent(mContext, ChatActivity.class);
            if (!TextUtils.isEmpty(roomId)){
                if (roomId.contains("50000000000")||roomId.contains("10000000000")) {
                    intent.putExtra("friend", friend);
                }
            }else {
                intent.putExtra("friend", mFriend);
            }

            startActivity(intent);
        }
    }
}
