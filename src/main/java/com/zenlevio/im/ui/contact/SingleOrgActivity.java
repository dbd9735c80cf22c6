/*
 * Shows one level of an organization tree: a list of child organizations with a go-up row, a list
 * of that organization's members, and a horizontal breadcrumb bar read from the local database.
 * The activity starts itself again for each step down or up, and onNewIntent re-runs initData,
 * which rebuilds views, reloads both lists and the breadcrumbs for the new orgId. Members come
 * from the local database when it has rows for the org; otherwise they are fetched over the
 * network, filtered and saved. Broadcasts, the update flag checked in onResume and Handler
 * messages all lead back to loadOne or loadThree. Breadcrumb rows are cleared through dbCoreData
 * when the user presses back or the activity is destroyed.
 */
package com.zenlevio.im.ui.contact;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.adapter.NavAdapter;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.HiddenStatus;
import com.zenlevio.im.bean.Nav;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.ui.message.FriendInfoGroupActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SingleOrgActivity extends BaseActivity implements View.OnClickListener{
    TextView back_btn,name_tv,line_web_btn;
    ImageView search_btn;
    EditText search_edit;
    ProgressDialog mProgressDialog;
    CustomRecyclerView recyclerViewOne,recyclerViewThree;
    RecyclerView navRecyclerView;
    OneAdapter oneAdapter;
    ThreeAdapter threeAdapter;
    NavAdapter navAdapter;
    ArrayList<ContactOrg> mOneList = new ArrayList<>();
    ArrayList<OrganizationUser.Result> mThreeList = new ArrayList<>();
    /**
     * REFRESH and DEPART_WHAT are Handler message codes; both end in initOrg, so they differ only
     * in who sends them.
     */
    final int REFRESH =0;
    final int DEPART_WHAT =1;
    String title;
    /**
     * orgId is the organization whose lists are shown and is read by loadOne, loadThree and
     * searchResult; id keeps the value passed to the last initData so the broadcast receiver can
     * restore orgId before reloading.
     */
    int orgId;
    ImageView msg_search_btn;
    int id;
    String hospitalName;
    //是否为高层
    boolean isExecutive = false;
    /**
     * Reassigned in initNav to the list returned by the database, and the breadcrumb click handler
     * and the go-up row both index into it by position, so it must match what navAdapter displays.
     */
    List<Nav> navList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_org);
        hideActionBar();
        Master.getInstance().addAty(this);
        title = getIntent().getStringExtra("title");
         // A missing extra gives orgId 0, which is then used as a real org id for the database and
         // network lookups.
         orgId = getIntent().getIntExtra("orgId",0);
        initData(title,orgId);
    }

    private void initNav() {
        navList.clear();
        // navList is replaced here after the old list is cleared, and setData hands the new list
        // to the adapter; this needs navAdapter, so initNav must run after initView.
        navList = Master.getInstance().dbCoreData.NavList();
        navAdapter.setData(navList);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
          title = intent.getStringExtra("title");
           orgId = intent.getIntExtra("orgId",0);
        NSLog.d(6,"title-->"+title+",orgId--->"+orgId);
        // initView registers mUpdateReceiver again, so it is unregistered first to pair each
        // initData with exactly one registration.
        unregisterReceiver(mUpdateReceiver);
        initData(title,orgId);
        // The scroll in initView happens before initNav has loaded the breadcrumbs; scrolling
        // again here brings the last entry, the current org, into view.
        navRecyclerView.scrollToPosition(navAdapter.getItemCount() - 1);
    }

    /**
     * The order matters: initView creates the adapters and registers the receiver, initOrg fills
     * both lists through those adapters, and initNav fills the breadcrumb adapter created in
     * initView.
     */
    private void initData(String title, int orgId) {
        id = orgId;
        initView(title, orgId);
        initOrg();
        initNav();
    }

    private void initView(String title, int orgId) {
        // A new progress dialog is created on every initView call, including each onNewIntent, and
        // mProgressDialog points to the latest one.
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait), true);
        String hiddenStatusList = UserSp.getInstance(this).getHiddenStatusList();
        // The hidden-status JSON from preferences is parsed into entries; for example, with
        // entries for orgs 5 and 12, opening org 12 sets isExecutive to true and opening org 7
        // leaves it false.
        List<HiddenStatus> hiddenList = JSON.parseArray(hiddenStatusList,HiddenStatus.class);
        isExecutive = false;
        for (HiddenStatus hiddenStatus : hiddenList){
            if (orgId == hiddenStatus.getOrgId()){
                //是高层用户
                isExecutive = true;
                break;
            }
        }
        name_tv = findViewById(R.id.name_tv);
        // A title containing 首页 shows hospitalName in the header instead of the title text.
        if (!TextUtils.isEmpty(title)&&title.contains("首页")){
            name_tv.setText(hospitalName);
        }else {
            name_tv.setText(title);
        }
        recyclerViewOne = findViewById(R.id.recyclerViewOne);
        recyclerViewThree = findViewById(R.id.recyclerViewThree);
        line_web_btn =  findViewById(R.id.line_web_btn);
        line_web_btn.setVisibility(View.GONE);
        msg_search_btn = findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        initOneView();
        initThreeView();
        registerReceiver(mUpdateReceiver, MsgBroadcast.getUpdateOrgAndUserFilter());
        NSLog.d(6, "广播注册");
        navRecyclerView = findViewById(R.id.navRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        navRecyclerView.setLayoutManager(layoutManager);
        navAdapter = new NavAdapter(this,navList);
        navAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Tapping a breadcrumb calls deleteLastNav with that crumb's orgId, then either
                // closes this screen for a crumb whose name contains 首页 or reopens this activity
                // for the tapped org.
                Nav nav = navList.get(position);
                Master.getInstance().dbCoreData.deleteLastNav(nav.getOrgId());
                if (nav.getName().contains("首页")){
                    finish();
                }else {
                    Intent intent = new Intent(Master.getContext(),SingleOrgActivity.class);
                    intent.putExtra("orgId",nav.getOrgId());
                    intent.putExtra("title",nav.getName());
                    startActivity(intent);
                    // Both lists are emptied before the next screen loads so stale rows are not
                    // shown while the new org's data is read.
                    oneAdapter.clearUI();
                    threeAdapter.clearUI();
                    Master.getInstance().dbCoreData.dumpNav();
                }
            }
        });
        navRecyclerView.setAdapter(navAdapter);
        navRecyclerView.scrollToPosition(navAdapter.getItemCount() - 1);
        search_btn = findViewById(R.id.search_btn);
        search_edit = findViewById(R.id.search_edit);
        search_btn.setOnClickListener(this);
        search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // Search runs on the keyboard's search action and also on an unspecified action
                // id, which some keyboards send for Enter; returning false lets the editor
                // continue its default handling.
                if (actionId==EditorInfo.IME_ACTION_SEARCH || actionId==EditorInfo.IME_ACTION_UNSPECIFIED) {
                    String searchStr = view.getEditableText().toString();
                    searchResult(searchStr);
                }
                return false;
            }
        });
    }

    //搜索结果
    private void searchResult(String searchStr) {
        // Search reads the local DB only and never the network. It drops the logged-in user, keeps
        // rows whose name contains the text (case-sensitive), and shows everyone when the text is
        // empty. Like requestUserByOrgId, it drops delFlag > 0 entries; unlike it, it does not sort.
        String mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        // Works on orgId, the org currently shown, and passes a fresh list to threeAdapter through
        // setData instead of changing mThreeList.
        List<OrganizationUser.Result> organizationUserList = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);
        List<OrganizationUser.Result> list = new ArrayList<>();
        if (TextUtils.isEmpty(searchStr)){
            //显示所有数据
            if (organizationUserList!=null && organizationUserList.size()>0){
                list.clear();
                for (OrganizationUser.Result user : organizationUserList){
                    if (!mLoginUserId.equals(String.valueOf(user.getUserId())) && user.getDelFlag() <= 0){
                        list.add(user);
                    }
                }
            }
        }else {
            if (organizationUserList!=null && organizationUserList.size()>0){
                list.clear();
                for (OrganizationUser.Result user : organizationUserList){
                    String name = user.getName();
                    if (name.contains(searchStr) && !mLoginUserId.equals(String.valueOf(user.getUserId())) && user.getDelFlag() <= 0){
                        list.add(user);
                    }
                }
            }
        }
        threeAdapter.setData(list);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Breadcrumb rows are removed after the back navigation has been handled by the
        // superclass.
        Master.getInstance().dbCoreData.deleteNav();
    }

    //更新时，刷新页面
    @Override
    public void onResume() {
        super.onResume();
        // Master's update flag is consumed here, reset to false after posting one REFRESH, so each
        // raised flag reloads the lists once.
        if (Master.getInstance().update) {
            handler.sendEmptyMessage(REFRESH);
            Master.getInstance().update = false;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH:
                    initOrg();
                    break;
                //刷新机构
                case DEPART_WHAT:
                    initOrg();
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUpdateReceiver != null) {
            unregisterReceiver(mUpdateReceiver);
            NSLog.d(6, "广播注销了");
        }
        if (mProgressDialog!=null) {
            // Dismisses the latest progress dialog so a pending network request does not leave it
            // attached to a destroyed window.
            ProgressDialogUtil.dismiss(mProgressDialog);
        }
        //关闭界面，清空Nav
        Master.getInstance().dbCoreData.deleteNav();
    }
    //监听广播，动态刷新UI
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Two org actions reload the child organizations after resetting orgId to id; the user
            // action reloads members through requestUserByOrgId, which reads the database first
            // and only goes to the network when the database has no rows.
            String action = intent.getAction();
            if (action.equals("com.zenlevio.im.CONTACT_ORG_REFRESH")){
                NSLog.d(6,"刷新机构");
                orgId = id;
                loadOne();
            }else if (action.equals("com.zenlevio.im.CONTACT_USER_REFRESH")){
                NSLog.d(6,"刷新用户");
                loadThree();
            }else if (action.equals("com.zenlevio.im.CONTACT_ORG_MODIFY_REFRESH")){
                NSLog.d(6,"机构修改刷刷新用户");
                orgId = id;
                loadOne();
            }
        }
    };

    private void initOneView(){
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(this);
        recyclerViewOne.setLayoutManager(layoutManager1);
        oneAdapter = new OneAdapter(mOneList);
        recyclerViewOne.setAdapter(oneAdapter);
        oneAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                ContactOrg contactOrg = mOneList.get(position);
                // An id other than -1 is a real child org: a breadcrumb is saved through
                // handlerNav and this activity is started for that org.
                if (contactOrg.getId()!=-1){
                    // 保存导航
                    Nav nav = new Nav();
                    nav.setOrgId(contactOrg.getId());
                    nav.setName(contactOrg.getName());
                    Master.getInstance().dbCoreData.handlerNav(nav);
                    Intent intent = new Intent(Master.getContext(),SingleOrgActivity.class);
                    intent.putExtra("orgId",contactOrg.getId());
                    intent.putExtra("title",contactOrg.getName());
                    startActivity(intent);
                    oneAdapter.clearUI();
                    threeAdapter.clearUI();
                }else {
                    NSLog.d(6,"机构修改:+++++++++++++++++++"+navList.size());
                    // The -1 row goes up one level. The last breadcrumb is the current org, so the
                    // second-last one is its parent; for example, with [home, A, B], A is
                    // reopened, while with two or fewer entries the screen finishes instead.
                    if (navList.size()>2){
                        Nav nav1 = navList.get(navList.size()-2);
                        // deleteLastNav is given the parent's orgId before the parent screen is
                        // opened.
                        Master.getInstance().dbCoreData.deleteLastNav(navList.get(navList.size()-2).getOrgId());
                        Intent intent = new Intent(Master.getContext(),SingleOrgActivity.class);
                        intent.putExtra("orgId",nav1.getOrgId());
                        intent.putExtra("title",nav1.getName());
                        startActivity(intent);
                        oneAdapter.clearUI();
                        threeAdapter.clearUI();
                    }else {
                        finish();
                    }
                }
            }
        });
    }
    private void initThreeView(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewThree.setLayoutManager(layoutManager);
        // ThreeAdapter is built on mThreeList, which requestUserByOrgId clears and refills before
        // notifying the adapter.
        threeAdapter = new ThreeAdapter(mThreeList);
        recyclerViewThree.setAdapter(threeAdapter);
    }
    private void requestUserByOrgId(int orgId){
        String userId = Master.getInstance().mLoginUser.getUserId();
        //查询本地数据库有没有，没有再查询网络
        List<OrganizationUser.Result> organizationUserList = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);
        if (organizationUserList!=null && organizationUserList.size()>0){
            mThreeList.clear();
            List<OrganizationUser.Result> list = new ArrayList<>();
            list.clear();
            for (OrganizationUser.Result user : organizationUserList){
                // userId is a String while getUserId is converted with String.valueOf, so the
                // logged-in user is dropped by comparing text forms.
                if (!String.valueOf(user.getUserId()).equals(userId)){
                    // Rows with delFlag above zero are treated as deleted and skipped; zero and
                    // negative values are shown.
                    if (user.getDelFlag()<=0) {
                        list.add(user);
                    }
                }
            }
            mThreeList.addAll(list);
            threeAdapter.notifyDataSetChanged();
            NSLog.d(6,"数据库用户列表-->"+ JSON.toJSONString(list));
            return;
        }
        //网络判断
        if (!Master.getInstance().isNetworkActive()){
            ToastUtil.showToast(this,"你的网络已断开");
            return;
        }
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        // The request body carries the access token, the logged-in user id and the org id as a
        // JSON object string.
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", userId);
        jsonObject.put("orgId", orgId);
        StringAsyncHttpClient<OrganizationUser> stringAsyncHttpClient = new StringAsyncHttpClient<>();
        stringAsyncHttpClient.post(Master.getInstance().getConfig().FIND_USERBYORGID, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<OrganizationUser>() {
            @Override
            public void onSuccess(int statusCode, ObjectResult<OrganizationUser> objectResult, String response) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (objectResult == null){
                    ToastUtil.showErrorData(SingleOrgActivity.this);
                } else {
                    // Only result code 0 updates the list; any other code just closes the progress
                    // dialog, which was already done above.
                    if (objectResult.getResultCode() == 0) {
                        // The raw response is parsed again to read the flag object, which carries
                        // the room id, and the result array of members.
                        JSONObject jsonObj = JSON.parseObject(response);
                        String flagTostring = jsonObj.getJSONObject("flag").toJSONString();
                        OrganizationUser.Flag flag = JSONObject.parseObject(flagTostring,OrganizationUser.Flag.class);
                        String result = jsonObj.getJSONArray("result").toJSONString();
                        List<OrganizationUser.Result> results = JSONArray.parseArray(result, OrganizationUser.Result.class);
                        mThreeList.clear();
                        List<OrganizationUser.Result> list = new ArrayList<>();
                        list.clear();
                            for (OrganizationUser.Result user : results){
                                if (!String.valueOf(user.getUserId()).equals(userId)){
                                    if (user.getDelFlag()<=0){
                                    list.add(user);
                                }
                            }
                        }
                        mThreeList.addAll(list);
                        // Collections.sort uses the natural ordering of OrganizationUser.Result,
                        // so the network path displays members sorted.
                        Collections.sort(mThreeList);
                        // The full unfiltered results, including the logged-in user and deleted
                        // rows, are saved with the flag's room id, so the next call for this org
                        // takes the database branch and filters them there.
                        Master.getInstance().dbCoreData.saveOrganizationUser(results,orgId,flag.getRoomId());
                        NSLog.d(6,"用户列表-->"+JSON.toJSONString(list));
                        recyclerViewThree.getAdapter().notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, String content) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // The failure text from the client is shown as a toast after the dialog closes.
                ToastUtil.showToast(SingleOrgActivity.this, content);
            }
        }, OrganizationUser.class);
    }
    /**
     * Reloads child organizations first and then members, both for the current orgId.
     */
    protected void initOrg() {
        loadOne();
        loadThree();
    }
    private void loadOne(){
        // A null result leaves the current rows untouched; an empty result still shows the list
        // with only the go-up row.
        List<ContactOrg> contactOrgList = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        if (contactOrgList!=null) {
            mOneList.clear();
            ContactOrg org = new ContactOrg();
            // The id -1 marks the synthetic go-up row, and the click handler in initOneView tests
            // for that value to choose navigation up instead of down.
            org.setId(-1);
            org.setName("返回上级");
            mOneList.add(org);
            mOneList.addAll(contactOrgList);
            recyclerViewOne.getAdapter().notifyDataSetChanged();
        }
    }
    private void loadThree(){
        requestUserByOrgId(orgId);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Only finishes the screen; breadcrumb cleanup then happens in onDestroy.
            case R.id.back_btn:
                  finish();
              break;
            case R.id.search_btn:
                    // The search button and the keyboard search action share searchResult, so both
                    // read the same edit text.
                    searchResult(search_edit.getEditableText().toString());
              break;
        }
    }

    /**
     * A two-button confirmation shows the name and number; the confirm button closes the dialog
     * before dialing.
     */
    private void showDialog(String name,String phone) {
        SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage(name + "\n" + phone);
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
    private void call(String phone){
        // ACTION_DIAL opens the dialer with the number filled in and places no call itself;
        // NEW_TASK is set on the intent.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private class OneAdapter extends BaseRecyclerAdapter<ContactOrg> {
        private OnItemClickListener mOnItemClickListener;
        public OneAdapter(ArrayList<ContactOrg> list){
            super(list);
        }
        public void setOnItemClickListener(OnItemClickListener mOnItemClickListener){
            this.mOnItemClickListener = mOnItemClickListener;
        }
        /**
         * Empties the adapter's backing list and redraws, used just before another org screen is
         * started.
         */
        public void clearUI(){
            obj.clear();
            notifyDataSetChanged();
        }
        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_contact_hospital_item,parent,false);
            RecyclerView.ViewHolder holder = new OneViewHolder(v);
            return holder;
        }
        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, final int position) {
            OneViewHolder oneViewHolder = (OneViewHolder) holder;
            final ContactOrg org = obj.get(position);
            oneViewHolder.depart.setText(org.getName());

            // The click passes the position captured at bind time to the listener, which reads
            // mOneList at that index.
            oneViewHolder.section_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener!=null){
                        mOnItemClickListener.onItemClick(position);
                    }
                }
            });

        }
    }
    private class OneViewHolder extends RecyclerView.ViewHolder{
        private TextView depart;
        private RelativeLayout section_btn;
        public OneViewHolder(View itemView) {
            super(itemView);
            depart = itemView.findViewById(R.id.name);
            section_btn = itemView.findViewById(R.id.section_btn);
        }
    }

    private class ThreeAdapter extends BaseRecyclerAdapter<OrganizationUser.Result> {
        public ThreeAdapter(ArrayList<OrganizationUser.Result> list){
            super(list);
        }
        /**
         * Same clearing behavior as OneAdapter.clearUI, applied to the member rows.
         */
        public void clearUI(){
            obj.clear();
            notifyDataSetChanged();
        }
        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_contact_hospital_doctor_item,parent,false);
            RecyclerView.ViewHolder holder = new ThreeViewHolder(v);
            return holder;
        }
        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, final int position) {
            final OrganizationUser.Result aUser = obj.get(position);
            ThreeViewHolder threeViewHolder = (ThreeViewHolder) holder;
            threeViewHolder.setName(aUser.getName());
            threeViewHolder.setPosition(aUser.getTitle());
            //是高层用户，不隐藏
            if(isExecutive){
                threeViewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
            }else {
                //不是高层用户，按隐私设置隐藏手机号码
                if(aUser.getInnerHidden() == 1||aUser.getOuterHidden() == 1){
                    threeViewHolder.friend_phone_btn.setVisibility(View.GONE);
                }else{
                    threeViewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
                }
            }
            threeViewHolder.friend_phone_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPhone(aUser);
                }
            });
            threeViewHolder.friend_msg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //发送消息
                    if (aUser!=null&& "0".equals(aUser.getCertificationStatus())){
                        ToastUtil.showToast(SingleOrgActivity.this,aUser.getName()+"尚未激活");
                    }else{
                        // The Friend passed to ChatActivity uses the member's name as both
                        // nickname and remark name and carries the member's org and room ids.
                        Friend friend = new Friend();
                        friend.setUserId(String.valueOf(aUser.getUserId()));
                        friend.setNickName(aUser.getName());
                        friend.setRemarkName(aUser.getName());
                        friend.setOrgId(aUser.getOrgId());
                        friend.setRoomId(aUser.getRoomId());
                        Intent chatIntent = new Intent(SingleOrgActivity.this, ChatActivity.class);
                        chatIntent.putExtra("friend", friend);
                        startActivity(chatIntent);
                    }
                }
            });

            threeViewHolder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a member's name opens the profile screen for that user id, with
                    // isCreator false and isHiddenSend true.
                    Intent i = new Intent(mContext, FriendInfoGroupActivity.class);
                    i.putExtra("userId", String.valueOf(aUser.getUserId()));
                    i.putExtra("isCreator", false);//不是管理员
                    i.putExtra("isHiddenSend",true);
                    startActivity(i);
                }
            });
        }

        /**
         * Offers up to three numbers in this order: telephone, mobile, short number, skipping
         * empty ones. If all three are empty, the dialog shows only the title.
         */
        private void selectPhone(OrganizationUser.Result aUser) {
            List<String> list = new ArrayList<>();
            if (!TextUtils.isEmpty(aUser.getTelephone())){
                list.add(aUser.getTelephone());
            }
            if (!TextUtils.isEmpty(aUser.getMobile())){
                list.add(aUser.getMobile());
            }
            if (!TextUtils.isEmpty(aUser.getShortNumber())){
                list.add(aUser.getShortNumber());
            }
            final String[] items = new String[list.size()];
            for (int i=0;i<list.size();i++){
                items[i] = list.get(i);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(SingleOrgActivity.this,
                    AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(aUser.getName());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The tapped entry is passed to showDialog, so dialing needs a second
                    // confirmation.
                    String phone = items[which];
                    showDialog(aUser.getName(),phone);
                }
            });
            builder.create().show();
        }
    }
    /**
     * Holds the row views for a member; setName and setPosition fill the name and title text
     * views.
     */
    private class ThreeViewHolder extends RecyclerView.ViewHolder{
        private ImageView friend_phone_btn;
        private ImageView friend_msg_btn;
        private TextView name , position;
        private RelativeLayout section_btn;
        public ThreeViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name);
            position = itemView.findViewById(R.id.position);
            friend_msg_btn = itemView.findViewById(R.id.friend_msg_btn);
            friend_phone_btn = itemView.findViewById(R.id.friend_phone_btn);
            section_btn = itemView.findViewById(R.id.section_btn);
        }
        public void setName(String aname){
            name.setText(aname);
        }
        public void setPosition(String aposition){
            position.setText(aposition);
        }
    }
}
