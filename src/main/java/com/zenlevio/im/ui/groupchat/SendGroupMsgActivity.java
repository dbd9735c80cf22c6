/*
 * Lets the user pick recipients for a group message from a list with exactly two rows: the first
 * row nests an OrgAdapter of organisations and the second nests a ChatUserAdapter of chat users.
 * On the first page, when Master's isFirstPage flag is true, initData builds org entries from the
 * login org list and turns local friends into ChatUser records filed under org 0. Any other page
 * runs loadData for the orgId passed in the intent. Tapping an org clears isFirstPage and opens
 * another instance of this activity for that org, so one page is stacked per level. The "next"
 * button checks the selection held by dbCoreData before opening GroupSendingActivity.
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
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.adapter.ChatUserAdapter;
import com.zenlevio.im.adapter.OrgAdapter;
import com.zenlevio.im.bean.ChatUser;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.HomeBase;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

public class SendGroupMsgActivity extends BaseActivity implements View.OnClickListener {

    TextView center_tv, back_btn, line_web_btn;
    RecyclerView recyclerView;
    ProgressDialog mProgressDialog;
    /**
     * Read from the "orgId" extra with a default of 0, and used only by loadData, because the
     * first page goes through initData instead.
     */
    Integer orgId;
    /**
     * Holds the row markers added in initView; its size sets the outer row count and each entry's
     * type chooses an org row or a user row.
     */
    private List<HomeBase> aList = new ArrayList<>();
    private MemberAdapter memberAdapter;
    List<Org> loginOrgList = new ArrayList<>();
    List<ChatUser> chatUserList = new ArrayList<>();
    List<ChatUser> chatUsers = new ArrayList<>();
    List<ContactOrg> contactList = new ArrayList<>();
    private String mLoginUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend);
        Master.getInstance().addAty(this);
        // A page opened without the extra gets 0, the same org id that initData files friends
        // under.
        orgId = getIntent().getIntExtra("orgId", 0);

        // Must run before initData or loadData: it creates memberAdapter and sets mLoginUserId,
        // and both are used by those methods.
        initView();

        // isFirstPage lives on the Master singleton and an org tap sets it to false before the
        // next page opens, so that page's onCreate takes loadData.
        if (Master.getInstance().isFirstPage) {
            initData();
        } else {
            loadData();
        }
        NSLog.d(6, "--onCreate--+" + orgId);
        // The receiver reacts only to ACTION_CLOSE_PAGE, so one such broadcast finishes every
        // stacked page that is still registered.
        registerReceiver(broadcastReceiver, MsgBroadcast.refreshOrgFilter());

    }

    /**
     * Builds the top page: each login org becomes a ContactOrg holding only its id and name, and
     * each friend becomes a ChatUser under org 0. The user list that is shown is read back from
     * dbCoreData for org 0 rather than taken from the local list.
     */
    private void initData() {
        loginOrgList.clear();
        loginOrgList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
        ContactOrg contactOrg;
        List<ContactOrg> contactOrgList = new ArrayList<>();
        contactOrgList.clear();
        for (Org org : loginOrgList) {
            contactOrg = new ContactOrg();
            contactOrg.setId(org.getId());
            contactOrg.setName(org.getName());
            contactOrgList.add(contactOrg);
        }
        memberAdapter.setContactList(contactOrgList);

        List<Friend> allContactList = FriendDao.getInstance().getAllContacts(mLoginUserId);
        ChatUser chatUser;
        List<ChatUser> chatUserList = new ArrayList<>();
        chatUserList.clear();
        for (Friend friend : allContactList) {
            // Integer.valueOf below needs a numeric id, so friends whose user id holds a non-digit
            // are skipped and never reach the chat user store.
            if (!TextUtils.isDigitsOnly(friend.getUserId())) {
                continue;
            }
            chatUser = new ChatUser();
            chatUser.setName(friend.getName());
            chatUser.setNickname(friend.getNickName());
            chatUser.setUserId(Integer.valueOf(friend.getUserId()));
            // friends are kept at org 0, where this page and handlerFriend2ChatUser read them
            chatUser.setOrgId(0);
            chatUser.setRoomId(friend.getRoomId());
            chatUserList.add(chatUser);
        }

        // Hands the converted friends to dbCoreData; the next step reads org 0 back from the same
        // store, so the page shows whatever the store holds there.
        Master.getInstance().dbCoreData.handlerFriend2ChatUser(chatUserList);

        chatUsers.clear();
        chatUsers = Master.getInstance().dbCoreData.getAllChatUserListByOrgId(0);

        memberAdapter.setChatUserList(chatUsers);
        // Passes the same aList again; the call matters for its notifyDataSetChanged, which
        // rebinds both rows with the lists set just above.
        memberAdapter.refresh(aList);
    }

    /**
     * For a page below the top level: loads the chat users and the child orgs of orgId into the
     * adapter, then rebinds both rows.
     */
    private void loadData() {

        chatUserList.clear();
        chatUserList = Master.getInstance().dbCoreData.getAllChatUserListByOrgId(orgId);
        memberAdapter.setChatUserList(chatUserList);

        contactList.clear();
        contactList = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        memberAdapter.setContactList(contactList);

        memberAdapter.refresh(aList);
    }

    private void initView() {
        hideActionBar();
        // 创建进度条
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait), true);
        // initData needs this id for its FriendDao query, so the fetch must happen here before
        // either load method runs.
        mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        back_btn = (TextView) this.findViewById(R.id.back_btn);
        line_web_btn = (TextView) this.findViewById(R.id.line_web_btn);
        center_tv = (TextView) this.findViewById(R.id.center_tv);
        line_web_btn.setText("下一步");
        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));
        line_web_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        center_tv.setText("选择收信人");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter keeps a reference to aList itself, so the two rows added below are visible
        // to it without a further setter call.
        memberAdapter = new MemberAdapter(this,aList);
        recyclerView.setAdapter(memberAdapter);
        // Type 0 is added first, so the org list sits above the user list. Both rows appear at the
        // refresh call that ends initData or loadData.
        aList.add(new HomeBase(0));
        aList.add(new HomeBase(1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.line_web_btn:
                // The selection comes from the shared dbCoreData store, not from this page's
                // lists. An empty result shows a toast and keeps the user on the page.
                List<ChatUser> checkUserList = Master.getInstance().dbCoreData.checkChatUserList();
                if (checkUserList.size() == 0){
                    ToastUtil.showToast(this,"请选择群发用户");
                } else {
                    Bundle bundle = new Bundle();
                    // The bundle carries only this one boolean, stored under the key isFromSelect.
                    bundle.putBoolean("isFromSelect", true);
                    openActivity(GroupSendingActivity.class,bundle);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Outer adapter with one row per HomeBase entry, each row hosting its own nested RecyclerView.
     * The setters only swap list references, so new data appears only after refresh or another
     * bind.
     */
    public class MemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private List<HomeBase> mList = new ArrayList<>();
        private List<ContactOrg> mContactList = new ArrayList<>();
        private List<ChatUser> mChatUserList = new ArrayList<>();
        private LayoutInflater mInflater;

        public MemberAdapter(Context context, List<HomeBase> list) {
            mContext = context;
            mList = list;
            mInflater = LayoutInflater.from(context);
        }

        public void refresh(List<HomeBase> list) {
            mList = list;
            notifyDataSetChanged();
        }

        public void setContactList(List<ContactOrg> l) {
            mContactList = l;
        }

        public void setChatUserList(List<ChatUser> l) {
            mChatUserList = l;
        }

        @Override
        public int getItemCount() {
            if (mList.size() == 0) {
                return 0;
            } else {
                return mList.size();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType comes from getItemViewType, which returns the HomeBase type: 0 inflates the
            // org row and 1 inflates the user row.
            switch (viewType) {
                case 0:
                    View v = mInflater.inflate(R.layout.row_select_contacts_list, parent, false);
                    return new OrgHolder(v);
                case 1:
                    View v2 = mInflater.inflate(R.layout.row_select_org_user_list, parent, false);
                    return new MemberAdapter.ChatUserHolder(v2);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof OrgHolder) {
                OrgHolder orgHolder = (OrgHolder) holder;
                // Each bind creates a new layout manager and OrgAdapter from the current
                // mContactList, so a rebind after setContactList shows the new orgs.
                orgHolder.orgRecyclerView.setItemAnimator(new DefaultItemAnimator());
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                orgHolder.orgRecyclerView.setLayoutManager(mLayoutManager);
                OrgAdapter mOrgAdapter = new OrgAdapter(mContext,mContactList);
                orgHolder.orgRecyclerView.setAdapter(mOrgAdapter);
                mOrgAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(final int position) {
                        // Cleared before the new page starts, so that page's onCreate runs
                        // loadData for the tapped org instead of initData.
                        Master.getInstance().isFirstPage = false;
                        // position is the inner OrgAdapter position, and it indexes mContactList,
                        // the same list that adapter was built from.
                        ContactOrg org = mContactList.get(position);
                        Bundle bundle = new Bundle();
                        bundle.putInt("orgId", org.getId());
                        openActivity(SendGroupMsgActivity.class, bundle);
                    }
                });

            } else if (holder instanceof ChatUserHolder) {
                // With no chat users the bind returns early, and the nested user list gets no
                // adapter.
                if (mChatUserList.size() == 0) {
                    return;
                }
                ChatUserHolder orgUserHolder = (ChatUserHolder) holder;
                orgUserHolder.orgUserRecyclerView.setItemAnimator(new DefaultItemAnimator());
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
                mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                orgUserHolder.orgUserRecyclerView.setLayoutManager(mLayoutManager);
                ChatUserAdapter mOrgAdapter = new ChatUserAdapter(mContext,mChatUserList);
                orgUserHolder.orgUserRecyclerView.setAdapter(mOrgAdapter);
            }
        }

        @Override
        public int getItemViewType(int position) {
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
                orgRecyclerView.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.line_color)));
            }
        }

        /**
         * 用户RecycleView
         */
        class ChatUserHolder extends RecyclerView.ViewHolder {
            RecyclerView orgUserRecyclerView;

            ChatUserHolder(View v) {
                super(v);
                // Uses the same orgRecyclerView id as OrgHolder, but the lookup runs inside the
                // user row layout.
                orgUserRecyclerView = (RecyclerView) v.findViewById(R.id.orgRecyclerView);
                orgUserRecyclerView.addItemDecoration(new RecycleViewDivider(mContext, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.line_color)));
            }
        }
    }

    /**
     * Finishes this page when an ACTION_CLOSE_PAGE broadcast arrives; every other action falls
     * through the switch and is ignored.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NSLog.d(6, "onDestroy");
        // The shared mChatUserIds is cleared whenever any page of this picker is destroyed,
        // including a lower page the user only backs out of.
        Master.getInstance().mChatUserIds.clear();
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }
}
