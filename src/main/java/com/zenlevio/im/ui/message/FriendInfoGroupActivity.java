/*
 * Shows a group member's profile and the actions available on it. On create it reads the intent
 * extras, binds the core service and posts to the user-lookup endpoint. The raw JSON reply then
 * fills in the name, the title, an organisation path and a list of services. Every click goes
 * through one onClick switch, which can dial a number from the profile, open token-bearing pages
 * in WebActivity, broadcast a removal request or open a chat. MyServiceAdapter lists the services
 * and hands button taps back by position, and each position is looked up in mServiceList to launch
 * a VIEW intent.
 */
package com.zenlevio.im.ui.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.xmpp.CoreService;

import java.util.ArrayList;
import java.util.List;

public class FriendInfoGroupActivity extends BaseActivity implements View.OnClickListener {
    TextView center_tv;
    ImageView more_btn;
    ImageView avatar_img;
    TextView nick_name_tv;
    TextView back_btn;
    TextView zc_tv;
    TextView title_tv;

    RelativeLayout call_rl;
    TextView not_user_service_tv;
    RecyclerView user_service_rv;
    RelativeLayout video_rl;
    RelativeLayout article_rl;

    Button move_out_group_btn;
    Button send_msg_btn;
    Button friend_detail_btn;
    RelativeLayout info_btn;

    ProgressDialog mProgressDialog;
    Friend mFriend;
    boolean mBind;
    MyServiceAdapter myServiceAdapter;
    String mUserId;
    String loginUserId;
    String roomId;
    /**
     * Group organisation id from the extras, or -1 when the extra is absent; it is inserted
     * unchanged into the detail-page URL.
     */
    int orgId;
    /**
     * Only when this is true is the remove-from-group button shown.
     */
    boolean isCreator;
    /**
     * When true the send-message button is hidden, so the chat path in onClick cannot be reached.
     */
    boolean isHiddenSend;

    /**
     * Name of the first entry at each of the three nested "orgas" levels; each stays null when its
     * level is missing or empty.
     */
    String level0;
    String level1;
    String level2;
    /**
     * Stays null until initUI parses "userInfo", so the call and send-message clicks do nothing
     * before the reply arrives.
     */
    FriendDetailInfo.Result.UserInfo aUser;
    /**
     * Replaced by the parsed list in initUI and passed by reference to the adapter, so an adapter
     * position indexes this same list.
     */
    List<MyService> mServiceList = new ArrayList<>();
    CoreService mXmppService;
    /**
     * mXmppService holds the bound CoreService while connected and is cleared when the service
     * disconnects.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mXmppService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mXmppService = ((CoreService.CoreServiceBinder) service).getService();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_friend_info);
        Master.getInstance().addAty(this);
        initView();
        // Must run after initView, because the request reads mUserId and shows mProgressDialog,
        // both set there.
        loadFriendInfo();
    }

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        mUserId = getIntent().getStringExtra("userId");
        roomId = getIntent().getStringExtra("roomId");
        // Falls back to -1 when the caller gives no orgId.
        orgId = getIntent().getIntExtra("orgId", -1);
        isCreator = getIntent().getBooleanExtra("isCreator", false);
        isHiddenSend = getIntent().getBooleanExtra("isHiddenSend", false);
        loginUserId = Master.getInstance().mLoginUser.getUserId();
        mFriend = FriendDao.getInstance().getFriend(loginUserId, mUserId);
        center_tv = findViewById(R.id.center_tv);
        more_btn = findViewById(R.id.more_btn);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        more_btn.setVisibility(View.GONE);
        center_tv.setText("好友资料");
        avatar_img = findViewById(R.id.avatar_img);
        nick_name_tv = findViewById(R.id.nick_name_tv);
        zc_tv = findViewById(R.id.zc_tv);

        title_tv = findViewById(R.id.title_tv);

        call_rl = findViewById(R.id.call_rl);
        not_user_service_tv = findViewById(R.id.not_user_service_tv);
        user_service_rv = findViewById(R.id.user_service_rv);
        article_rl = findViewById(R.id.article_rl);
        video_rl = findViewById(R.id.video_rl);

        move_out_group_btn = findViewById(R.id.del_friend_btn);
        friend_detail_btn = findViewById(R.id.friend_detail_btn);
        send_msg_btn = findViewById(R.id.send_msg_btn);
        info_btn = findViewById(R.id.info_btn);

        call_rl.setOnClickListener(this);
        article_rl.setOnClickListener(this);
        video_rl.setOnClickListener(this);
        info_btn.setOnClickListener(this);

        move_out_group_btn.setOnClickListener(this);
        send_msg_btn.setOnClickListener(this);
        friend_detail_btn.setOnClickListener(this);

        // The avatar is requested from mUserId alone, so it loads while the profile request is
        // still pending.
        ImgHelper.startNetWork(mUserId, true, R.drawable.default_user_icon, avatar_img, true, true, true);
        // Records whether binding succeeded, so onDestroy unbinds only a connection that was
        // actually bound.
        mBind = bindService(CoreService.getIntent(this), mServiceConnection, BIND_AUTO_CREATE);
        // The button's label is set here in code; it is the view whose id is del_friend_btn.
        move_out_group_btn.setText("移除群组");
        if (isCreator) {
            move_out_group_btn.setVisibility(View.VISIBLE);
        } else {
            move_out_group_btn.setVisibility(View.GONE);
        }
        if (isHiddenSend) {
            send_msg_btn.setVisibility(View.GONE);
        } else {
            send_msg_btn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calling unbindService for a connection that was never bound throws
        // IllegalArgumentException, hence this guard.
        if (mBind) {
            unbindService(mServiceConnection);
        }
    }

    private void loadFriendInfo() {
        // Each callback below dismisses this dialog, so it never stays up after the request ends.
        mProgressDialog.show();
        com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("toUserId", mUserId);
        StringAsyncHttpClient client = new StringAsyncHttpClient();
        // The typed ObjectResult is ignored; the UI is built from the raw response string handed
        // to onSuccess.
        client.post(mConfig.USER_GET_URL, params.toJSONString(), new StringAsyncHttpClient.Listener<FriendDetailInfo>() {
            @Override
            public void onFailure(int code, String msg) {
                ToastUtil.showErrorNet(FriendInfoGroupActivity.this);
                mProgressDialog.dismiss();
            }


            @Override
            public void onSuccess(int code, ObjectResult<FriendDetailInfo> result, String responser) {
                mProgressDialog.dismiss();
                initUI(responser);
            }
        }, FriendDetailInfo.class);
    }

    private void initUI(String responser) {
        JSONObject jsonObject = JSON.parseObject(responser);
        // Without "userInfo" the whole update is skipped, including the organisation path and the
        // service list, which keep their layout defaults.
        if (jsonObject.getJSONObject("userInfo") == null) {
            return;
        }
        // The nested object is serialised again and parsed into UserInfo, so field mapping follows
        // fastjson's bean rules.
        aUser = JSONObject.parseObject(jsonObject.getJSONObject("userInfo").toJSONString(), FriendDetailInfo.Result.UserInfo.class);
        if (!TextUtils.isEmpty(aUser.getNickname())) {
            nick_name_tv.setText(aUser.getNickname());
        }
        if (!TextUtils.isEmpty(aUser.getTitle())) {
            title_tv.setText(aUser.getTitle());
        }
        // Only the first element is followed at each level. For example, orgas [{name:"A",
        // childrens:[{name:"B", childrens:[]}]}] gives level0 "A", level1 "B" and leaves level2
        // null.
        JSONArray level0Array = jsonObject.getJSONArray("orgas");
        if (level0Array != null) {
            if (level0Array.size() > 0) {
                JSONObject obj = level0Array.getJSONObject(0);
                level0 = obj.getString("name");
                JSONArray level1Array = obj.getJSONArray("childrens");
                if (level1Array != null) {
                    if (level1Array.size() > 0) {
                        JSONObject obj2 = level1Array.getJSONObject(0);
                        level1 = obj2.getString("name");
                        JSONArray level2Array = obj2.getJSONArray("childrens");
                        if (level2Array != null) {
                            if (level2Array.size() > 0) {
                                level2 = level2Array.getJSONObject(0).getString("name");
                            }
                        }
                    }
                }
            }
        }
        // Following the example above, "A" and "B" with no level2 display "A/B". If level1 is
        // empty but level2 is not, no branch matches and zc_tv keeps its previous text.
        if (TextUtils.isEmpty(level1) && TextUtils.isEmpty(level2)) {
            zc_tv.setText(level0);
        } else if (!TextUtils.isEmpty(level1) && TextUtils.isEmpty(level2)) {
            zc_tv.setText(level0 + "/" + level1);
        } else if (!TextUtils.isEmpty(level1) && !TextUtils.isEmpty(level2)) {
            zc_tv.setText(level0 + "/" + level1 + "/" + level2);
        }

        JSONArray serviceArray = jsonObject.getJSONArray("service");
        // The list is cleared first, so when the reply has no "service" array it stays empty and
        // the placeholder text is shown.
        mServiceList.clear();
        if (serviceArray != null) {
            mServiceList = JSON.parseArray(serviceArray.toJSONString(), MyService.class);
        }
        refreshServiceUI();
    }

    private void refreshServiceUI() {
        // Each call builds a new layout manager and a new adapter instead of updating the existing
        // ones.
        if (mServiceList != null && mServiceList.size() > 0) {
            not_user_service_tv.setVisibility(View.GONE);
            user_service_rv.setVisibility(View.VISIBLE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            user_service_rv.setLayoutManager(linearLayoutManager);
            myServiceAdapter = new MyServiceAdapter(this, mServiceList);
            user_service_rv.setAdapter(myServiceAdapter);
            myServiceAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The position comes from the adapter, which displays this same list, so the
                    // URL is the one for the tapped row.
                    MyService myService = mServiceList.get(position);
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(myService.getUrl());
                    intent.setData(content_url);
                    // When no app is set as the default for the URL (only the chooser, or nothing,
                    // would open), the stock browser activity is tried by class name. It is used
                    // only if that component resolves on this device.
                    if (!hasPreferredApplication(FriendInfoGroupActivity.this, intent)) {
                        Intent browserIntent = new Intent(intent);
                        browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                        if (browserIntent.resolveActivity(getPackageManager()) != null) {
                            intent = browserIntent;
                        }
                    }
                    // Starting only a resolvable intent avoids ActivityNotFoundException when
                    // nothing can open the URL; in that case the tap does nothing.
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
     * Returns false when no app resolves the intent or when it resolves to the platform's chooser,
     * meaning no app is set as the default for it.
     */
    public boolean hasPreferredApplication(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits resolution to activities in CATEGORY_DEFAULT, which is the
        // same set startActivity would consider.
        final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null || "android".equals(resolveInfo.activityInfo.packageName)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 选择电话号码
     */
    private void selectPhone(FriendDetailInfo.Result.UserInfo aUser) {
        // Collects up to three non-empty numbers in the order telephone, mobile, short number. If
        // all three are empty, the dialog shows only the title with no entries.
        List<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(aUser.getTelephone())) {
            list.add(aUser.getTelephone());
        }
        if (!TextUtils.isEmpty(aUser.getMobile())) {
            list.add(aUser.getMobile());
        }
        if (!TextUtils.isEmpty(aUser.getShortNumber())) {
            list.add(aUser.getShortNumber());
        }
        final String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i);
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, 3);
        alertDialog.setTitle(aUser.getName());
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The items array is final so the listener can map the tapped index straight back
                // to its number.
                String phone = items[which];
                // The label prefers the nickname, then the real name, and falls back to an empty
                // string, which leaves only the number on the confirmation dialog.
                String name = "";
                if (!TextUtils.isEmpty(aUser.getNickname())) {
                    name = aUser.getNickname();
                } else if (!TextUtils.isEmpty(aUser.getName())) {
                    name = aUser.getName();
                }
                showDialog(name, phone);
            }
        });
        alertDialog.create().show();
    }

    private void showDialog(String name, final String phone) {
        final SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage(name + "\n" + phone);
        // Confirming dismisses the dialog before dialling; cancelling only dismisses it.
        selfDialog.setYesOnclickListener("拨打", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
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

    private void call(String phone) {
        // ACTION_DIAL opens the dialer with the number already filled in but places no call, so no
        // call permission is needed. NEW_TASK starts the dialer in its own task.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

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
            case R.id.article_rl: {
                // The article page URL is MY_ARTICLE, TOKENSTR and the access token, then
                // USERIDSTR and the profile's user id, so it lists the viewed user's articles.
                String uStr = mUserId;

                String accessToken = Master.getInstance().mAccessToken;
                String url = Master.getInstance().getConfig().MY_ARTICLE + Master.getInstance().getConfig().TOKENSTR + accessToken + Master.getInstance().getConfig().USERIDSTR
                        + uStr;
                Intent intent = new Intent(this,
                        WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "");
                startActivity(intent);
                NSLog.d(6, "他的文章--->" + url);
            }
            break;
            case R.id.video_rl: {
                // The video page URL is built the same way as the article URL, only with the
                // MY_VIDEO base.
                String uStr = mUserId;

                String accessToken = Master.getInstance().mAccessToken;
                String url = Master.getInstance().getConfig().MY_VIDEO + Master.getInstance().getConfig().TOKENSTR + accessToken + Master.getInstance().getConfig().USERIDSTR
                        + uStr;
                Intent intent = new Intent(this,
                        WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "");
                startActivity(intent);
                NSLog.d(6, "他的视频--->" + url);
            }
            break;
            case R.id.info_btn: {
                String accessToken = Master.getInstance().mAccessToken;
                String loginUserId = Master.getInstance().mLoginUser.getUserId();
                // The path is orgId, "/" and the viewed user id followed by RT2. Unlike the
                // article and video links, the trailing user-id parameter here is the logged-in
                // user. With no orgId extra the path contains "-1".
                String url = mConfig.USER_DETAIL_PAGE + orgId + "/" + mUserId + mConfig.RT2 + Master.getInstance().getConfig().TOKENSTR
                        + accessToken + Master.getInstance().getConfig().USERIDSTR
                        + loginUserId;
                Intent intent = new Intent(this,
                        WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "");
                startActivity(intent);
            }
            break;
            case R.id.del_friend_btn:
                // The broadcast is sent only after the user confirms the prompt; dismissing the
                // prompt changes nothing.
                CustomDialogUtil.showTipDialog(this, R.string.prompt_title, R.string.del_from_group_prompt, new CustomDialogUtil.ListenerTip() {
                    @Override
                    public void executeOption() {
                        //移除群组
                        Intent intent = new Intent("com.zenlevio.im.MOVE_FRIEND");
                        intent.putExtra("userId", mUserId);
                        sendBroadcast(intent);
                        finish();
                    }
                });
                break;
            case R.id.friend_detail_btn: {
                String accessToken = Master.getInstance().mAccessToken;
                String loginUserId = Master.getInstance().mLoginUser.getUserId();
                String url = mConfig.USER_DETAIL_PAGE + orgId + "/" + mUserId + mConfig.RT2 + Master.getInstance().getConfig().TOKENSTR
                        + accessToken + Master.getInstance().getConfig().USERIDSTR
                        + loginUserId;
                Intent intent = new Intent(this,
                        WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "");
                startActivity(intent);
            }
            break;
            case R.id.send_msg_btn:
                if (aUser == null) {
                    // user info not loaded yet
                    break;
                }
                // A certification status of "0" blocks the chat and shows a toast instead. Any
                // other value, including null, opens the chat.
                if ("0".equals(aUser.getCertificationStatus())) {
                    ToastUtil.showToast(this, aUser.getName() + "尚未激活");
                } else {
                    // The Friend is built from the server profile, not from mFriend. The real name
                    // fills both the nickname and the remark, and orgId and roomId come from the
                    // launch extras.
                    Friend friend = new Friend();
                    friend.setUserId(String.valueOf(aUser.getUserId()));
                    friend.setNickName(aUser.getName());
                    friend.setRemarkName(aUser.getName());
                    friend.setOrgId(orgId);
                    friend.setRoomId(roomId);
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("friend", friend);
                    // The isGroupFriend extra tells ChatActivity that the chat was opened from a
                    // group member's profile.
                    intent.putExtra("isGroupFriend", true);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Shows one row per service, each with a name and an order button. The list is held by
     * reference, so changes to mServiceList show on the next redraw.
     */
    public class MyServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<MyService> mList = new ArrayList<>();
        Context mContext;
        private OnItemClickListener mOnItemClickListener;

        public MyServiceAdapter(Context mContext, List<MyService> list) {
            this.mList.clear();
            this.mContext = mContext;
            this.mList = list;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        /**
         * Replaces the list and redraws every row.
         */
        public void setData(List<MyService> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof MyServiceAdapter.MyServiceItemHolder) {
                MyService myService = mList.get(position);
                MyServiceAdapter.MyServiceItemHolder holder = (MyServiceAdapter.MyServiceItemHolder) viewHolder;
                holder.name.setText(myService.getName());
                // A new listener is attached on every bind and captures the bind-time position,
                // which is then reported to the activity's item listener.
                holder.now_order_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(position);
                        }
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            // Gives the list size; an empty list yields 0 rows.
            return mList.size() > 0 ? mList.size() : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The parent is passed only for layout parameters, with attachToRoot false, so the
            // RecyclerView attaches the row itself.
            View view = LayoutInflater.from(mContext).inflate(R.layout.activity_service_item, parent, false);
            return new MyServiceAdapter.MyServiceItemHolder(view);
        }

        class MyServiceItemHolder extends RecyclerView.ViewHolder {
            TextView name;
            TextView now_order_btn;

            MyServiceItemHolder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                now_order_btn = view.findViewById(R.id.now_order_btn);
            }
        }
    }
}
