/*
 * Shows another user's profile. initView reads the target user id and optional group and room
 * extras from the launching intent, binds the XMPP core service and registers a "reload_friend"
 * receiver; loadFriendInfo then posts a request whose JSON reply fills in the name, title,
 * organization path and a list of service links. Clicks go through one onClick switch: the call
 * row opens a number picker, then a confirm dialog, then the dialer; the article and video rows
 * open a web page; delete posts a removal request and on code 0 notifies the peer, removes local
 * data and refreshes other screens. The service binding and the receiver registration made in
 * initView are undone in onDestroy.
 */
package com.zenlevio.im.ui.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.FriendDetailInfo;
import com.zenlevio.im.bean.MyService;
import com.zenlevio.im.bean.message.NewFriendMessage;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.helper.FriendHelper;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.contact.FriendGroupMoveActivity;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.xmpp.CoreService;
import com.zenlevio.im.xmpp.ListenerManager;

import java.util.ArrayList;
import java.util.List;

public class FriendInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Profile bean, set only by initUI after a successful load; it stays null until then, which is
     * why the call row checks it before building the phone list.
     */
    FriendDetailInfo.Result.UserInfo aUser;
    // 别人的UserId
    String mUserId;
    /**
     * Id of the logged-in user, read once in initView; it is the owner key for the local friend
     * lookup and for the local removal after a deletion.
     */
    String loginUserId;

    TextView back_btn;
    TextView center_tv;
    ImageView more_btn;

    TextView zc_tv;
    TextView title_tv;
    RelativeLayout info_btn;
    RelativeLayout group_rl;
    RelativeLayout call_rl;
    RelativeLayout article_rl;
    RelativeLayout video_rl;

    ImageView avatar_img;
    TextView nick_name_tv;

    RecyclerView user_service_rv;
    MyServiceAdapter myServiceAdapter;
    List<MyService> mServiceList = new ArrayList<>();
    TextView not_user_service_tv;

    TextView divide_group_tv;
    // 分割线
    View Group_line;
    Button del_friend_btn;
    Button friend_detail_btn;
    ProgressDialog mProgressDialog;

    /**
     * Holds -1 when the intent has no groupId extra; the group row is shown only when this is
     * above -1 and groupName is non-empty, and both values are forwarded unchanged to
     * FriendGroupMoveActivity.
     */
    int groupId;
    String groupName;
    /**
     * Read from the intent only to decide whether the delete button is hidden.
     */
    String roomId;
    int orgId;

    /**
     * First "name" found at each of up to three nested levels of the "orgas" array; initUI joins
     * the non-empty ones with "/" for zc_tv.
     */
    String level0;
    String level1;
    String level2;

    /**
     * Local friend record loaded in initView and passed into the deletion message built in
     * deleteFriend.
     */
    Friend mFriend;
    /**
     * Result of bindService; onDestroy unbinds only when this is true, since unbinding a
     * connection that was never bound makes the platform throw.
     */
    boolean mBind;

    /**
     * Null until onServiceConnected runs and again after a disconnect, so anything using it must
     * check for null first.
     */
    CoreService mXmppService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before loadFriendInfo, because loading shows the progress dialog
        // created in initView and sends the mUserId it reads from the intent.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_friend_info);
        Master.getInstance().addAty(this);
        initView();
        loadFriendInfo();
    }

    private void initView() {
        hideActionBar();
        // One progress dialog, shared by the profile load and by the delete request.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        mUserId = getIntent().getStringExtra("userId");
        groupId = getIntent().getIntExtra("groupId", -1);
        groupName = getIntent().getStringExtra("groupName");
        roomId = getIntent().getStringExtra("roomId");
        orgId = getIntent().getIntExtra("orgId", -1);
        loginUserId = Master.getInstance().mLoginUser.getUserId();
        mFriend = FriendDao.getInstance().getFriend(loginUserId, mUserId);

        center_tv = (TextView) findViewById(R.id.center_tv);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        more_btn.setVisibility(View.GONE);

        center_tv.setText("好友资料");

        Group_line = findViewById(R.id.Group_line);
        avatar_img = (ImageView) findViewById(R.id.avatar_img);
        nick_name_tv = (TextView) findViewById(R.id.nick_name_tv);
        zc_tv = (TextView) findViewById(R.id.zc_tv);
        title_tv = (TextView) findViewById(R.id.title_tv);
        call_rl = (RelativeLayout) findViewById(R.id.call_rl);

        article_rl = (RelativeLayout) findViewById(R.id.article_rl);
        video_rl = (RelativeLayout) findViewById(R.id.video_rl);
        del_friend_btn = (Button) findViewById(R.id.del_friend_btn);
        friend_detail_btn = (Button) findViewById(R.id.friend_detail_btn);
        group_rl = (RelativeLayout) findViewById(R.id.group_rl);
        divide_group_tv = (TextView) findViewById(R.id.divide_group_tv);
        info_btn = (RelativeLayout) findViewById(R.id.info_btn);

        not_user_service_tv = (TextView) findViewById(R.id.not_user_service_tv);
        user_service_rv = (RecyclerView) findViewById(R.id.user_service_rv);

        call_rl.setOnClickListener(this);

        article_rl.setOnClickListener(this);

        video_rl.setOnClickListener(this);

        del_friend_btn.setOnClickListener(this);
        group_rl.setOnClickListener(this);
        info_btn.setOnClickListener(this);
        friend_detail_btn.setOnClickListener(this);

        // The avatar is fetched straight from mUserId, so it loads at the same time as the profile
        // request rather than after it.
        ImgHelper.startNetWork(mUserId, true, R.drawable.default_user_icon, avatar_img, true, true, true);
        // Binding completes asynchronously, so mXmppService can still be null if the user deletes
        // the friend right after the screen opens.
        bindXMPPService();
        // Example: groupId 3 with groupName "Work" shows the row labelled "Work"; the default
        // groupId -1, or an empty name, leaves the row in its layout state.
        if (groupId > -1 && !TextUtils.isEmpty(groupName)) {
            group_rl.setVisibility(View.VISIBLE);
            Group_line.setVisibility(View.VISIBLE);
            divide_group_tv.setText(groupName);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("reload_friend");
        // The receiver is a field initializer and is therefore already set here; onDestroy makes
        // the same check before unregistering.
        if (mUpdateReceiver != null) {
            registerReceiver(mUpdateReceiver, filter);
        }
        // A plain substring test on the room id; when either value occurs anywhere in it, the
        // delete button is hidden.
        if (!TextUtils.isEmpty(roomId) && (roomId.contains("50000000000") || roomId.contains("10000000000"))) {
            // 这两类房间隐藏删除按钮
            del_friend_btn.setVisibility(View.GONE);
        }

    }

    private void refreshServiceUI() {
        // Each call builds a new layout manager and adapter; the item click handler indexes
        // mServiceList, which is the same list object given to the adapter, so positions line up.
        if (mServiceList != null && mServiceList.size() > 0) {
            not_user_service_tv.setVisibility(View.GONE);
            user_service_rv.setVisibility(View.VISIBLE);
            LinearLayoutManager lm = new LinearLayoutManager(this);
            lm.setOrientation(LinearLayoutManager.VERTICAL);
            user_service_rv.setLayoutManager(lm);
            myServiceAdapter = new MyServiceAdapter(this, mServiceList);
            user_service_rv.setAdapter(myServiceAdapter);
            myServiceAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    MyService myService = mServiceList.get(position);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri contentUrl = Uri.parse(myService.getUrl());
                    intent.setData(contentUrl);
                    // When no app is the default handler, try the stock browser component by name;
                    // if it is not installed, clear the component so the intent resolves
                    // implicitly again; the last check skips startActivity when nothing can open
                    // the URL, which avoids an ActivityNotFoundException.
                    if (!hasPreferredApplication(FriendInfoActivity.this, intent)) {
                        intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        if (intent.resolveActivity(getPackageManager()) == null) {
                            intent.setComponent(null);
                        }
                    }
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }


                }
            });
        } else {
            not_user_service_tv.setVisibility(View.VISIBLE);
            user_service_rv.setVisibility(View.GONE);
        }


    }

    /**
     * Resolves with MATCH_DEFAULT_ONLY; when several apps match and none is set as the default,
     * the match is the system chooser from the "android" package, so this returns false, as it
     * does when nothing matches.
     */
    public boolean hasPreferredApplication(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo ri = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null && !"android".equals(ri.activityInfo.packageName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The binding and the receiver are released here because they were both made in initView
        // for the lifetime of this screen.
        if (mBind) {
            unbindService(mServiceConnection);
        }
        if (mUpdateReceiver != null) {
            unregisterReceiver(mUpdateReceiver);
        }
    }

    /**
     * 绑定xmpp服务
     */
    private void bindXMPPService() {
        mBind = bindService(CoreService.getIntent(this), mServiceConnection, Context
                .BIND_AUTO_CREATE);
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mXmppService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mXmppService = ((CoreService.CoreServiceBinder) service).getService();

        }
    };

    /**
     * Sends the access token, the logged-in user id and the target id as a JSON body; on success
     * the raw reply string goes to initUI rather than the typed result, and a failure only shows a
     * network error toast and closes the dialog.
     */
    private void loadFriendInfo() {
        mProgressDialog.show();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("toUserId", mUserId);
        StringAsyncHttpClient<FriendDetailInfo> client = new StringAsyncHttpClient<>();
        client.post(mConfig.USER_GET_URL, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<FriendDetailInfo>() {

            @Override
            public void onFailure(int ret, String errorMsg) {
                ToastUtil.showErrorNet(FriendInfoActivity.this);
                mProgressDialog.dismiss();
            }

            @Override
            public void onSuccess(int code, ObjectResult<FriendDetailInfo> result, String serverInfo) {
                mProgressDialog.dismiss();
                initUI(serverInfo);
            }
        }, FriendDetailInfo.class);
    }

    private void initUI(String serverInfo) {
        // The reply has three top-level keys in use: "userInfo", "orgas" and "service". Without
        // "userInfo" the method returns early, leaving the labels and the service list as they
        // were.
        JSONObject jsonObject = JSON.parseObject(serverInfo);
        JSONObject userObject = jsonObject.getJSONObject("userInfo");
        if (userObject == null) {
            return;
        }
        // The user object is serialized again and parsed into the bean so that fastjson maps its
        // fields by name.
        aUser = JSONObject.parseObject(userObject.toJSONString(), FriendDetailInfo.Result.UserInfo.class);

        if (!TextUtils.isEmpty(aUser.getNickname())) {
            nick_name_tv.setText(aUser.getNickname());
        }
        if (!TextUtils.isEmpty(aUser.getTitle())) {
            title_tv.setText(aUser.getTitle());
        }
        // Only the first element is followed at each level. Example: orgas [{name:"A",
        // childrens:[{name:"B", childrens:[]}]}] sets level0 "A" and level1 "B" and leaves level2
        // null, so zc_tv shows "A/B".
        JSONArray orgasJsonArray = jsonObject.getJSONArray("orgas");
        if (orgasJsonArray != null && orgasJsonArray.size() > 0) {
            JSONObject oneOrgas = orgasJsonArray.getJSONObject(0);
            level0 = oneOrgas.getString("name");
            JSONArray childrensJsonArray = oneOrgas.getJSONArray("childrens");
            if (childrensJsonArray != null && childrensJsonArray.size() > 0) {
                JSONObject twoOrgas = childrensJsonArray.getJSONObject(0);
                level1 = twoOrgas.getString("name");
                JSONArray childrensJsonArray2 = twoOrgas.getJSONArray("childrens");
                if (childrensJsonArray2 != null && childrensJsonArray2.size() > 0) {
                    level2 = childrensJsonArray2.getJSONObject(0).getString("name");
                }
            }
        }
        // When level1 and level2 are both empty, level0 is shown alone, even if it is null; level2
        // is read only inside the level1 branch.
        if (TextUtils.isEmpty(level1) && TextUtils.isEmpty(level2)) {
            zc_tv.setText(level0);
        } else if (!TextUtils.isEmpty(level1) && TextUtils.isEmpty(level2)) {
            zc_tv.setText(level0 + "/" + level1);
        } else if (!TextUtils.isEmpty(level1) && !TextUtils.isEmpty(level2)) {
            zc_tv.setText(level0 + "/" + level1 + "/" + level2);
        }

        // The list is cleared first, so a reply without a "service" key leaves it empty and
        // refreshServiceUI shows the empty-state text; otherwise the field is replaced by the
        // newly parsed list.
        JSONArray serviceJsonArray = jsonObject.getJSONArray("service");
        mServiceList.clear();
        if (serviceJsonArray != null) {
            List<MyService> myServiceList = JSON.parseArray(serviceJsonArray.toJSONString(), MyService.class);
            mServiceList = myServiceList;

        }
        refreshServiceUI();

    }

    /**
     * Collects the telephone, mobile and short number in that order, skipping empty ones; with
     * none of them, the dialog shows only the user's name as its title.
     */
    private void selectPhone(FriendDetailInfo.Result.UserInfo aUser) {
        List<String> phoneList = new ArrayList<>();
        if (!TextUtils.isEmpty(aUser.getTelephone())) {
            phoneList.add(aUser.getTelephone());
        }
        if (!TextUtils.isEmpty(aUser.getMobile())) {
            phoneList.add(aUser.getMobile());
        }
        if (!TextUtils.isEmpty(aUser.getShortNumber())) {
            phoneList.add(aUser.getShortNumber());
        }
        // Copied into a final array so that the item listener can map the chosen index back to a
        // number.
        final String[] items = new String[phoneList.size()];
        for (int i = 0; i < phoneList.size(); i++) {
            items[i] = phoneList.get(i);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(aUser.getName());

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                String phone = items[item];
                // The name shown in the confirm dialog prefers the nickname, then the real name,
                // and is otherwise empty.
                String callName = "";
                if (!TextUtils.isEmpty(aUser.getNickname())) {
                    callName = aUser.getNickname();
                } else if (!TextUtils.isEmpty(aUser.getName())) {
                    callName = aUser.getName();
                }
                showDialog(callName, phone);
            }
        });
        builder.create().show();
    }

    /**
     * 拨打电话的方法
     */
    private void showDialog(String callName, final String phone) {
        // 实例化自定义对话框
        final SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage(callName + "\n" + phone);
        selfDialog.setYesOnclickListener("拨打", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                // The dialer opens only after the user confirms in this dialog.
                call(phone);
            }
        });
        selfDialog.setNoOnclickListener("取消", new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
        selfDialog.showTwoBtn();
    }

    //拨号/
    private void call(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call, so
        // no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 拨打电话的方法end
     */

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.call_rl:
                if (aUser != null) {
                    selectPhone(aUser);
                }
                break;
            case R.id.article_rl:
                // The token is placed between the TOKENSTR and USERIDSTR parts of the config,
                // giving MY_ARTICLE + TOKENSTR + token + USERIDSTR + userId, with no URL encoding.
                String imgUrlArticle = Master.getInstance().mAccessToken;
                String urlArticle = Master.getInstance().getConfig().MY_ARTICLE + Master.getInstance()
                        .getConfig().TOKENSTR + imgUrlArticle + Master.getInstance().getConfig().USERIDSTR + mUserId;
                Intent intentArticle = new Intent(this, WebActivity.class);
                intentArticle.putExtra("url", urlArticle);
                intentArticle.putExtra("title", "");
                startActivity(intentArticle);
                NSLog.d(6, "他的文章--->" + mUserId);
                break;
            case R.id.video_rl:
                // Built like the article URL, but from the MY_VIDEO base.
                String imgUrlVideo = Master.getInstance().mAccessToken;
                String urlVideo = Master.getInstance().getConfig().MY_VIDEO + Master.getInstance()
                        .getConfig().TOKENSTR + imgUrlVideo + Master.getInstance().getConfig().USERIDSTR + mUserId;
                Intent intentVideo = new Intent(this, WebActivity.class);
                intentVideo.putExtra("url", urlVideo);
                intentVideo.putExtra("title", "");
                startActivity(intentVideo);
                NSLog.d(6, "他的视频--->" + mUserId);
                break;
            case R.id.del_friend_btn:
                // deleteFriend runs only when the user confirms the tip dialog.
                CustomDialogUtil.showTipDialog(this, R.string.prompt_title, R.string.detete_prompt, new
                        CustomDialogUtil.ListenerTip() {

                            @Override
                            public void executeOption() {
                                deleteFriend();

                            }
                        });
                break;
            case R.id.group_rl:
                // The current group goes to the move screen; the group label here changes only
                // when a "reload_friend" broadcast carrying a groupName reaches mUpdateReceiver.
                Intent intent = new Intent(this, FriendGroupMoveActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putExtra("groupName", groupName);
                intent.putExtra("toUserId", mUserId);
                startActivity(intent);
                break;
            case R.id.friend_detail_btn:
                Intent intentFriend = new Intent();
                // Fully qualified because the target class has the same simple name as this
                // activity, but lives in the ui.me package.
                intentFriend.setClass(this, com.zenlevio.im.ui.me.FriendInfoActivity.class);
                intentFriend.putExtra("userId", mUserId);
                startActivity(intentFriend);
                break;

            default:
                break;
        }
    }

    /**
     * Posts the same three identifying fields as the profile load, to the delete endpoint.
     */
    private void deleteFriend() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("toUserId", mUserId);

        String url = mConfig.FRIENDS_DELETE;
        ProgressDialogUtil.show(mProgressDialog);

        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<>();
        client.post(url, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {

            @Override
            public void onFailure(int ret, String errorMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                showLongMessage(errorMsg);
            }

            @Override
            public void onSuccess(int code, ObjectResult<Void> result, String serverInfo) {

                // The follow-up runs only for code 0: notify the peer through the service, remove
                // the local relation, refresh message screens, tell registered listeners, then
                // close this screen.
                if (code == 0) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    // 505: 删除好友消息
                    NewFriendMessage message = NewFriendMessage.createWillSendMessage(
                            Master.getInstance().mLoginUser, 505, null, mFriend);
                    // If the service has not connected yet, the message is skipped, but the local
                    // removal and the notifications still happen.
                    if (mXmppService != null) {
                        mXmppService.sendNewFriendMessage(mUserId, message);
                    }
                    FriendHelper.removeAttentionOrFriend(loginUserId, mUserId);
                    MsgBroadcast.broadcastMsgUiUpdate(mContext);
                    ListenerManager.getInstance().notifyFriendBeDelete(mUserId);
                    finish();
                }
            }
        }, Void.class);
    }

    /**
     * Only "reload_friend" is registered, and an empty groupName leaves the current label
     * unchanged.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("reload_friend")) {
                String name = intent.getStringExtra("groupName");
                if (!TextUtils.isEmpty(name)) {
                    divide_group_tv.setText(name);
                }
            }
        }
    };

    /**
     * Shows one row per service, each with a name and an order button; a button click reports the
     * row position to the listener set by the activity.
     */
    public class MyServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<MyService> mList = new ArrayList<>();
        Context mContext;
        private OnItemClickListener mOnItemClickListener;


        /**
         * The adapter keeps the caller's list reference rather than a copy, so it shares
         * mServiceList with the activity.
         */
        public MyServiceAdapter(Context context, List<MyService> list) {
            mList.clear();
            mContext = context;
            this.mList = list;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        /**
         * Swaps in a new list reference and redraws every row.
         */
        public void setData(List<MyService> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        // 创建新View，被LayoutManager所调用
        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view;
            // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
            view = LayoutInflater.from(mContext).inflate(R.layout.activity_service_item, viewGroup,
                    false);
            MyServiceItemHolder myServiceItemHolder = new MyServiceItemHolder(view);
            return myServiceItemHolder;
        }


        // 将数据与界面进行绑定的操作
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
            // The click listener captures the position at bind time and passes it to the outer
            // handler, which reads mServiceList at that index.
            if (viewHolder instanceof MyServiceItemHolder) {
                final MyService myService = mList.get(position);
                ((MyServiceItemHolder) viewHolder).name.setText(myService.getName());
                ((MyServiceItemHolder) viewHolder).now_order_btn.setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(position);
                        }
                    }
                });
            }
        }

        // 获取数据的数量
        @Override
        public int getItemCount() {
            // Returns the list size; the conditional yields the same value in every case.
            return mList.size() > 0 ? mList.size() : 0;
        }

        /**
         * Caches the name label and the order button from activity_service_item so that binding
         * needs no further view lookups.
         */
        class MyServiceItemHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView now_order_btn;

            MyServiceItemHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                now_order_btn = (TextView) itemView.findViewById(R.id.now_order_btn);
            }
        }
    }
}
