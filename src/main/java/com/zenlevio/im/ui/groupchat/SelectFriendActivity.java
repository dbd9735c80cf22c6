/*
 * Shows a member picker as a two-row list: the first row holds a nested list of organizations and
 * the second a nested list of users. On a top-level page (when Master's shared isFirstMemberPage
 * flag is true), the organizations come from the login org list. The users are the account's
 * friends with numeric ids, written to the org-user table under org id -1 and read back. Deeper
 * pages load the child orgs and users of the orgId passed in the Intent. Tapping an org clears the
 * flag and stacks another instance of this activity. Done resets the flag, broadcasts the shared
 * selected ids and a close action that every stacked page answers with finish, then clears the
 * selection.
 */
package com.zenlevio.im.ui.groupchat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.adapter.OrgAdapter;
import com.zenlevio.im.adapter.OrgUserAdapter;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.HomeBase;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.bean.OrgUser;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.view.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

public class SelectFriendActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Extra key under which the selected user ids travel in the SELECT_FRIEND broadcast.
     */
    public static final String PARAM_SELECT_USER_ID = "SelectUserId";

    ProgressDialog mProgressDialog;

    TextView back_btn,line_web_btn,center_tv;
    RecyclerView recyclerView;

    /**
     * Row model for the outer adapter: initView adds one HomeBase of type 0 (org row) and one of
     * type 1 (user row), and getItemViewType reads those types.
     */
    private List<HomeBase> aList = new ArrayList<>();

    private String mLoginUserId;

    private MemberAdapter memberAdapter;

    List<Org> loginOrgList = new ArrayList<>();
    List<OrgUser> orgUserLists = new ArrayList<>();
    List<OrgUser> userLists = new ArrayList<>();
    List<ContactOrg> contactOrgList = new ArrayList<>();

    /**
     * Org whose children loadData shows; it is 0 when the Intent carries no "orgId" extra.
     */
    Integer orgId;

    /**
     * Snapshot of the shared flag taken in onCreate, so that a later tap into a child page, which
     * clears the flag, does not change this page's role.
     */
    private boolean isRootPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend);
        Master.getInstance().addAty(this);
        orgId = getIntent().getIntExtra("orgId",0);
        isRootPage = Master.getInstance().isFirstMemberPage;
        // initView must run before either loader, because it creates memberAdapter, fills aList
        // and sets mLoginUserId, and the loaders use all three.
        initView();
        if(Master.getInstance().isFirstMemberPage){
            initData();
        }else{
            loadData();
        }
        NSLog.d(6,"--onCreate--+"+orgId);
        //注册关闭页面广播
        registerReceiver(broadcastReceiver, MsgBroadcast.refreshOrgFilter());
    }

    /**
     * Builds the top-level page by converting each login org into a ContactOrg that carries only
     * its id and name.
     */
    private void initData(){
        loginOrgList.clear();
        // The assignment replaces the list object, so the clear above only empties the previous
        // list.
        loginOrgList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
        List<ContactOrg> contactList = new ArrayList<>();
        contactList.clear();
        for(Org org:loginOrgList){
            ContactOrg contactOrg = new ContactOrg();
            contactOrg.setId(org.getId());
            contactOrg.setName(org.getName());
            contactList.add(contactOrg);
        }
        memberAdapter.setContactList(contactList);


        List<Friend> allContacts = FriendDao.getInstance().getAllContacts(mLoginUserId);
        List<OrgUser> userList = new ArrayList<>();
        userList.clear();
        for (Friend friend : allContacts){
            // Friends whose id is not all digits are skipped, because Integer.valueOf below parses
            // the id; an id such as "10086" becomes user 10086.
            if (!TextUtils.isDigitsOnly(friend.getUserId())) {
                continue;
            }
            OrgUser user = new OrgUser();
            user.setName(friend.getName());
            user.setNickname(friend.getNickName());
            user.setUserId(Integer.valueOf(friend.getUserId()));
            // -1 is the same org key that getAllOrgUserListByOrgId(-1) reads back below, so these
            // friends are grouped under it.
            user.setOrgId(-1);
            userList.add(user);
        }
        //数据库存入user表
        Master.getInstance().dbCoreData.handlerFriend2OrgUser(userList);

        orgUserLists.clear();
        // The adapter receives the rows as stored in the database, not the in-memory userList
        // built above.
        orgUserLists = Master.getInstance().dbCoreData.getAllOrgUserListByOrgId(-1);
        memberAdapter.setOrgUserList(orgUserLists);
        // aList is the list the adapter already holds, so this call only triggers
        // notifyDataSetChanged once both nested lists are set.
        memberAdapter.refresh(aList);


    }

    /**
     * Builds a child page from the orgs and users stored under orgId.
     */
    private void loadData(){
        contactOrgList.clear();
        contactOrgList = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        memberAdapter.setContactList(contactOrgList);

        userLists.clear();
        userLists = Master.getInstance().dbCoreData.getAllOrgUserListByOrgId(orgId);
        memberAdapter.setOrgUserList(userLists);
        memberAdapter.refresh(aList);

    }

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(mContext, null, this.getString(R.string.please_wait), true);
        mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        back_btn = findViewById(R.id.back_btn);
        line_web_btn = findViewById(R.id.line_web_btn);
        center_tv = findViewById(R.id.center_tv);
        line_web_btn.setText("完成");
        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));
        line_web_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        center_tv.setText(R.string.select_members);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter keeps a reference to aList, so the two rows added below are visible to it
        // once a loader calls refresh.
        memberAdapter = new MemberAdapter(this, aList);
        recyclerView.setAdapter(memberAdapter);
        aList.add(new HomeBase(0));
        aList.add(new HomeBase(1));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Resetting the shared flag makes the next SelectFriendActivity created start as a
        // top-level page.
        Master.getInstance().isFirstMemberPage = true;

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                Master.getInstance().isFirstMemberPage = true;
                finish();
                break;
            case R.id.line_web_btn:
                //修改布尔值为true
                Master.getInstance().isFirstMemberPage = true;
                Intent intent_select_friend = new Intent("com.zenlevio.im.SELECT_FRIEND");
                // A copy: the shared list is cleared below, maybe before a receiver reads the extra.
                intent_select_friend.putStringArrayListExtra(PARAM_SELECT_USER_ID, new ArrayList<>(Master.getInstance().mSelectUserId));
                sendBroadcast(intent_select_friend);
                // This broadcast reaches every registered instance, this one included, so the
                // whole stack of picker pages finishes.
                sendBroadcast(new Intent("com.zenlevio.im.ACTION_CLOSE_PAGE"));
                finish();
                // finish() only schedules destruction, so this clear still runs, after the copied
                // list has been sent.
                Master.getInstance().mSelectUserId.clear();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NSLog.d(6,"onDestroy");
        // Only the top-level page clears the selection shared by all stacked pages.
        if (isRootPage) {
            Master.getInstance().mSelectUserId.clear();
        }
        // Pairs with the registerReceiver call in onCreate.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Outer adapter with exactly the rows in mList; each row hosts its own nested RecyclerView and
     * builds that list's adapter on every bind.
     */
    public class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private List<HomeBase> mList = new ArrayList<>();
        private List<ContactOrg> mContactList = new ArrayList<>();
        private List<OrgUser> mOrgUserList = new ArrayList<>();

        private LayoutInflater mInflater;

        public MemberAdapter(Context context, List<HomeBase> list) {
            this.mContext = context;
            this.mList = list;
            mInflater = LayoutInflater.from(mContext);
        }

        public void refresh(List<HomeBase> list) {
            mList = list;
            notifyDataSetChanged();
        }

        /**
         * These setters store the reference without notifying; callers must call refresh
         * afterwards, as initData and loadData do.
         */
        public void setContactList(List<ContactOrg> contactList) {
            mContactList = contactList;
        }

        public void setOrgUserList(List<OrgUser> orgUserlist) {
            mOrgUserList = orgUserlist;
        }

        @Override
        public int getItemCount() {
            // Equivalent to mList.size(); an empty list yields 0 in both branches.
            return mList.size() != 0 ? mList.size() : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case 0:
                    view = mInflater.inflate(R.layout.row_select_contacts_list, parent, false);
                    return new OrgHolder(view);
                case 1:
                    view = mInflater.inflate(R.layout.row_select_org_user_list, parent, false);
                    return new OrgUserHolder(view);
            }

            // Reached only for a view type other than 0 or 1; the rows added in initView use only
            // those two.
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof OrgHolder) {
                OrgHolder orgHolder = (OrgHolder) holder;

                // Each bind creates a new layout manager and OrgAdapter, and the OrgAdapter
                // receives mContactList by reference.
                orgHolder.orgRecyclerView.setItemAnimator(new DefaultItemAnimator());
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
                orgHolder.orgRecyclerView.setLayoutManager(linearLayoutManager);
                OrgAdapter orgAdapter = new OrgAdapter(mContext, mContactList);
                orgHolder.orgRecyclerView.setAdapter(orgAdapter);

                orgAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The flag is cleared before opening the child page, so its onCreate takes
                        // the loadData path and records isRootPage as false.
                        Master.getInstance().isFirstMemberPage = false;
                        // This position is the index inside the nested org list; it shadows the
                        // outer bind position.
                        ContactOrg contactOrg = mContactList.get(position);
                        Bundle bundle = new Bundle();
                        bundle.putInt("orgId", contactOrg.getId());
                        openActivity(SelectFriendActivity.class,bundle);
                    }
                });

            } else if (holder instanceof OrgUserHolder) {
                // With no users, the row's nested list is left without an adapter.
                if (mOrgUserList.size() == 0) {
                    return;
                }

                OrgUserHolder orgUserHolder = (OrgUserHolder) holder;

                orgUserHolder.orgUserRecyclerView.setItemAnimator(new DefaultItemAnimator());
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
                linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);
                orgUserHolder.orgUserRecyclerView.setLayoutManager(linearLayoutManager);
                OrgUserAdapter orgUserAdapter = new OrgUserAdapter(mContext, mOrgUserList);
                orgUserHolder.orgUserRecyclerView.setAdapter(orgUserAdapter);

            }
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 produces an OrgHolder and type 1 produces an OrgUserHolder in
            // onCreateViewHolder.
            return mList.get(position).getType();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class OrgHolder extends RecyclerView.ViewHolder {
            RecyclerView orgRecyclerView;

            OrgHolder(View v) {
                super(v);
                orgRecyclerView = (RecyclerView) v.findViewById(R.id.orgRecyclerView);
                // The divider is added in the constructor, so each holder gets it once rather than
                // once per bind.
                orgRecyclerView.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.line_color)));
            }

        }

        class OrgUserHolder extends RecyclerView.ViewHolder {
            RecyclerView orgUserRecyclerView;

            OrgUserHolder(View v) {
                super(v);
                // Both row layouts expose their nested list under the same orgRecyclerView id.
                orgUserRecyclerView = (RecyclerView) v.findViewById(R.id.orgRecyclerView);
                orgUserRecyclerView.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.line_color)));
            }

        }
    }



    /**
     * Handles only the close-page action by finishing this page; any other action in the filter is
     * ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.zenlevio.im.ACTION_CLOSE_PAGE":
                    finish();
                    break;
            }
        }
    };
}
