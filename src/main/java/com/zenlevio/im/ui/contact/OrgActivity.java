/*
 * Shows one organization's directory page with two columns and a breadcrumb bar. The first column
 * lists sub-departments (mOneList) and the second lists members (mThreeList); the horizontal bar
 * is built from nav entries kept in Master's dbCoreData. onCreate and onNewIntent both run
 * initData, which rebuilds the views, registers the update receiver, and loads both columns.
 * Departments come from the local store; members come from the store, or from a FIND_USERBYORGID
 * post when the store holds none. Tapping a department, a breadcrumb or the back-to-parent row
 * records or trims nav entries, clears both columns and starts OrgActivity again with a new orgId
 * and title. Broadcasts and the global update flag reload the columns, and member rows open chat,
 * a profile or a phone dialog.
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

/**
 * Also serves as the click listener for the back and search buttons; onClick tells them apart by
 * view id.
 */
public class OrgActivity extends BaseActivity implements View.OnClickListener {
    // 第一列
    TextView back_btn, line_web_btn;
    TextView name_tv;
    CustomRecyclerView recyclerViewOne;
    OneAdapter oneAdapter;
    /**
     * Rows for the department column. loadOne clears and refills it, and puts a row with id -1
     * first whenever navList is non-empty.
     */
    ArrayList<ContactOrg> mOneList = new ArrayList<>();
    // 第三列
    CustomRecyclerView recyclerViewThree;
    ThreeAdapter threeAdapter;
    /**
     * Rows for the member column after the logged-in user and rows with delFlag > 0 are dropped;
     * requestUserByOrgId clears and refills it.
     */
    ArrayList<OrganizationUser.Result> mThreeList = new ArrayList<>();
    // 快速查找
    ImageView search_btn, msg_search_btn;
    // 快速查找
    EditText search_edit;
    // 导航
    RecyclerView navRecyclerView;
    NavAdapter navAdapter;
    //参数
    String title;
    /**
     * Set only once, in onCreate, from the first title. onNewIntent leaves it alone, so reopening
     * the root breadcrumb shows this first name again.
     */
    String hospitalName;
    /**
     * The org currently shown. Loading, searching and the profile extra all read this field at the
     * moment they run.
     */
    int orgId;
    /**
     * Copy of orgId made in initData; the receiver restores orgId from it before reloading
     * departments.
     */
    int id;
    /**
     * Both message codes are handled identically by handler, which reruns initOrg.
     */
    final int REFRESH = 0;
    final int DEPART_WHAT = 1;
    ProgressDialog mProgressDialog;
    /**
     * True when the current org appears in the stored HiddenStatus list; member rows then always
     * show the phone button, whatever their hidden flags.
     */
    boolean isExecutive = false;
    /**
     * Breadcrumb entries. initNav replaces this reference with the store's list, and the click
     * handlers index it at click time.
     */
    List<Nav> navList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_org);
        Master.getInstance().addAty(this);
        hideActionBar();
        title = getIntent().getStringExtra("title");
        orgId = getIntent().getIntExtra("orgId", 0);
        hospitalName = title;
        // Seeds the nav store with a root entry of id 0 for this orgId. initNav reads the store
        // back at the end of initData, so the breadcrumb bar starts with this entry.
        Nav n = new Nav();
        n.setId(0);
        n.setName("首页");
        n.setOrgId(orgId);
        Master.getInstance().dbCoreData.handlerNav(n);
        initData(title, orgId);
    }

    /**
     * navList is reassigned rather than refilled, so the adapter must be handed the new reference
     * through setData.
     */
    private void initNav() {
        navList.clear();
        navList = Master.getInstance().dbCoreData.NavList();
        navAdapter.setData(navList);
    }

    /**
     * Handles a new intent arriving at this existing instance: the new title and orgId replace the
     * current ones before everything is rebuilt.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);// 必须要调用这句
        title = intent.getStringExtra("title");
        orgId = intent.getIntExtra("orgId", 0);
        NSLog.d(6, "title-->" + title + ",orgId--->" + orgId);
        // initView registers the receiver again, so unregistering it first keeps exactly one
        // registration live.
        unregisterReceiver(mUpdateReceiver);
        initData(title, orgId);
        // Runs after initData, so the item count already reflects the refreshed breadcrumb list
        // and the bar ends on the newest entry.
        navRecyclerView.scrollToPosition(navAdapter.getItemCount() - 1);
    }

    /**
     * loadOne, inside initOrg, runs before initNav. The back-row check therefore sees navList as
     * it stood before this refresh: on first creation the list is still empty and no back row
     * appears.
     */
    private void initData(String title, int orgId) {
        id = orgId;
        initView(title, orgId);
        initOrg();
        initNav();
    }

    /**
     * Re-run on every initData: it makes a new progress dialog and new adapters for all three
     * lists, and re-registers the receiver.
     */
    private void initView(String title, int orgId) {
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait), true);
        isExecutive = false;
        // isExecutive is reset, then set on the first HiddenStatus whose orgId matches. For
        // example, orgId 12 with entries for orgs 5 and 12 gives true.
        List<HiddenStatus> list = JSON.parseArray(UserSp.getInstance(this).getHiddenStatusList(), HiddenStatus.class);
        for (HiddenStatus h : list) {
            if (orgId == h.getOrgId()) {
                isExecutive = true;
                break;
            }
        }
        name_tv = (TextView) findViewById(R.id.name_tv);
        // A title containing the home literal is the root breadcrumb, so the header shows the name
        // kept from onCreate instead.
        if (!TextUtils.isEmpty(title) && title.contains("首页")) {
            name_tv.setText(hospitalName);
        } else {
            name_tv.setText(title);
        }
        recyclerViewOne = (CustomRecyclerView) findViewById(R.id.recyclerViewOne);
        recyclerViewThree = (CustomRecyclerView) findViewById(R.id.recyclerViewThree);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        line_web_btn.setVisibility(View.GONE);
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);
        back_btn = (TextView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        initOneView();
        initThreeView();
        // Paired with the unregister calls in onNewIntent and onDestroy.
        registerReceiver(mUpdateReceiver, MsgBroadcast.getUpdateOrgAndUserFilter());
        NSLog.d(6, "广播注册");
        //导航
        navRecyclerView = (RecyclerView) findViewById(R.id.navRecyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        navRecyclerView.setLayoutManager(manager);
        // 设置Adapter
        navAdapter = new NavAdapter(this, navList);
        navAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int postion) {
                // A breadcrumb tap reopens this activity for that entry's org. It then has the
                // store drop entries through deleteLastNav keyed by that org, and blanks both
                // columns until the new intent reloads them.
                Nav n = navList.get(postion);
                Intent msgIntent = new Intent(Master.getContext(), OrgActivity.class);
                msgIntent.putExtra("orgId", n.getOrgId());
                msgIntent.putExtra("title", n.getName());
                startActivity(msgIntent);
                Master.getInstance().dbCoreData.deleteLastNav(n.getOrgId());
                oneAdapter.clearUI();
                threeAdapter.clearUI();
                Master.getInstance().dbCoreData.dumpNav();
            }
        });
        navRecyclerView.setAdapter(navAdapter);
        navRecyclerView.scrollToPosition(navAdapter.getItemCount() - 1);
        // 快速查找
        search_btn = (ImageView) findViewById(R.id.search_btn);
        search_edit = (EditText) findViewById(R.id.search_edit);
        search_btn.setOnClickListener(this);
        // 搜索
        search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_SEARCH covers the keyboard's search key, and IME_NULL covers an Enter
                // key press. Returning false leaves the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    String keyword = v.getEditableText()
                            .toString();
                    searchResult(keyword);
                }
                return false;
            }
        });
    }

    /**
     * Filters the cached member list of the current org; it never goes to the network. The
     * logged-in user and deleted members are always left out. An empty keyword shows all other members. Otherwise only
     * names containing the keyword as a substring are kept, with case counted. If the cache is
     * null or empty, the column is set to an empty list.
     */
    private void searchResult(String keyword) {
        String userId = Master.getInstance().mLoginUser.getUserId();
        List<OrganizationUser.Result> list = new ArrayList<>();
        // Reads the orgId field, so it searches the org currently shown. Unlike the network branch
        // of requestUserByOrgId, no sort is applied, so results follow cache order.
        List<OrganizationUser.Result> obj = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);
        if (TextUtils.isEmpty(keyword)) {
            if (obj != null && obj.size() > 0) {
                list.clear();
                for (OrganizationUser.Result o : obj) {
                    if (String.valueOf(o.getUserId()).equals(userId) || o.getDelFlag() > 0) {
                        continue;
                    }
                    list.add(o);
                }

            }
        } else {
            if (obj != null && obj.size() > 0) {
                list.clear();
                for (OrganizationUser.Result o : obj) {
                    if (o.getName().contains(keyword)) {
                        if (String.valueOf(o.getUserId()).equals(userId) || o.getDelFlag() > 0) {
                            continue;
                        }
                        list.add(o);
                    }
                }
            }
        }
        // A fresh list is handed to the adapter rather than mThreeList. For example, keyword "Li"
        // over cached [Li Ming, Wang Fang, self] shows only Li Ming.
        threeAdapter.setData(list);
    }

    @Override
    public void onBackPressed() {
        // Also clears nav entries here, and onDestroy does the same, so leaving the page by back
        // press clears the store in both places.
        super.onBackPressed();
        Master.getInstance().dbCoreData.deleteNav();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The update flag lives on Master and is reset by the first resumed instance that sees it,
        // so only one instance reloads. The reload is posted through handler instead of running
        // inline.
        if (Master.getInstance().update) {
            handler.sendEmptyMessage(REFRESH);
            Master.getInstance().update = false;
        }
    }

    @Override
    public void onDestroy() {
        // Tears down what initView set up: the receiver registration and the progress dialog. It
        // also clears the nav store.
        super.onDestroy();
        if (mUpdateReceiver != null) {
            unregisterReceiver(mUpdateReceiver);
            NSLog.d(6, "广播注销了");
        }
        if (mProgressDialog != null) {
            ProgressDialogUtil.dismiss(mProgressDialog);
        }
        Master.getInstance().dbCoreData.deleteNav();
    }

    /**
     * Sets up the department column. Taps on the id -1 row go back to the parent; taps on other
     * rows drill in.
     */
    private void initOneView() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerViewOne.setLayoutManager(manager);
        // 设置Adapter
        oneAdapter = new OneAdapter(mOneList);
        recyclerViewOne.setAdapter(oneAdapter);
        oneAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int postion) {
                ContactOrg c = mOneList.get(postion);
                // id -1 marks the back row that loadOne adds; every other id is a real department.
                if (c.getId() != -1) {
                    // Records the department as a nav entry before starting, so the next initNav
                    // shows it as the last breadcrumb.
                    Nav n = new Nav();
                    n.setOrgId(c.getId());
                    n.setName(c.getName());
                    Master.getInstance().dbCoreData.handlerNav(n);
                    Intent msgIntent = new Intent(Master.getContext(), OrgActivity.class);
                    msgIntent.putExtra("orgId", c.getId());
                    msgIntent.putExtra("title", c.getName());
                    startActivity(msgIntent);
                    oneAdapter.clearUI();
                    threeAdapter.clearUI();
                } else {
                    NSLog.d(6, "222212312312++++++" + navList.size());
                    // With more than one entry, the second-to-last is the parent of the page
                    // shown. For example, [root 0, A 5, B 9] while on B reopens A 5 after
                    // deleteLastNav(5); with only the root entry the activity just finishes.
                    if (navList.size() > 1) {
                        Nav n = navList.get(navList.size() - 2);
                                Master.getInstance().dbCoreData.deleteLastNav(navList.get(navList.size() - 2).getOrgId());
                        Intent msgIntent = new Intent(Master.getContext(), OrgActivity.class);
                        msgIntent.putExtra("orgId", n.getOrgId());
                        msgIntent.putExtra("title", n.getName());
                        startActivity(msgIntent);
                        oneAdapter.clearUI();
                        threeAdapter.clearUI();
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Sets up the member column; row taps are handled inside ThreeAdapter's bound views.
     */
    private void initThreeView() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerViewThree.setLayoutManager(manager);
        // 设置Adapter
        threeAdapter = new ThreeAdapter(mThreeList);
        recyclerViewThree.setAdapter(threeAdapter);
    }

    /**
     * Departments load synchronously from the store; members may load asynchronously over the
     * network.
     */
    protected void initOrg() {
        loadOne();
        loadThree();
    }

    /**
     * Cache first: the network is used only when the store has no rows for this org, so a
     * non-empty cache is never refreshed here.
     */
    private void requestUserByOrgId(final int orgId) {
        String userId = Master.getInstance().mLoginUser.getUserId();
        List<OrganizationUser.Result> obj = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);
        // The cached path filters the same way as the network path but does not sort.
        if (obj != null && obj.size() > 0) {
            mThreeList.clear();
            List<OrganizationUser.Result> objList = new ArrayList<>();
            objList.clear();
            for (OrganizationUser.Result o : obj) {
                if (String.valueOf(o.getUserId()).equals(userId)) {
                    continue;
                }
                if (o.getDelFlag() > 0) {
                    continue;
                }
                objList.add(o);
            }
            mThreeList.addAll(objList);
            threeAdapter.setData(mThreeList);
        } else {
            // Offline with an empty cache, this shows a toast and returns, leaving the column as
            // it was.
            if (!Master.getInstance().isNetworkActive()) {
                ToastUtil.showToast(OrgActivity.this, "你的网络已断开");
                return;
            }
            // The dialog is shown only for the network request, and both callbacks dismiss it.
            ProgressDialogUtil.show(mProgressDialog);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("accessToken", Master.getInstance().mAccessToken);
            jsonObject.put("userId", userId);
            jsonObject.put("orgId", orgId);
            StringAsyncHttpClient<OrganizationUser> client = new StringAsyncHttpClient<>();
            client.post(Master.getInstance().getConfig().FIND_USERBYORGID, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<OrganizationUser>() {
                @Override
                public void onFailure(int statusCode, String errLog) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    ToastUtil.showToast(OrgActivity.this, errLog);
                }

                @Override
                public void onSuccess(int statusCode, ObjectResult<OrganizationUser> objectResult, String jsonStr) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    if (objectResult == null) {
                        ToastUtil.showErrorData(OrgActivity.this);
                        return;
                    }
                    // Only result code 0 updates the column; any other code just closes the
                    // dialog.
                    if (objectResult.getResultCode() == 0) {
                        // Re-parses the raw jsonStr to reach the "flag" object, whose roomId is
                        // saved with the users, and the "result" array.
                        JSONObject jsonObject = JSON.parseObject(jsonStr);

                        com.alibaba.fastjson.JSONObject flagObject = jsonObject.getJSONObject("flag");
                        String flagStr = flagObject.toJSONString();
                        OrganizationUser.Flag flag = JSONObject.parseObject(flagStr, OrganizationUser.Flag.class);

                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        String dataStr = jsonArray.toJSONString();
                        List<OrganizationUser.Result> result = JSONArray.parseArray(dataStr, OrganizationUser.Result.class);
                        mThreeList.clear();
                        List<OrganizationUser.Result> objList = new ArrayList<>();
                        objList.clear();
                        for (OrganizationUser.Result o : result) {
                            if (String.valueOf(o.getUserId()).equals(userId)) {
                                continue;
                            }
                            if (o.getDelFlag() > 0) {
                                continue;
                            }
                            objList.add(o);
                        }
                        // The store receives the full result, including the logged-in user and
                        // deleted rows, so every cache reader must filter again, as searchResult
                        // and the cached branch above do.
                        mThreeList.addAll(objList);
                        // Requires OrganizationUser.Result to be Comparable; only network results
                        // are ordered this way.
                        Collections.sort(mThreeList);
                        threeAdapter.setData(mThreeList);
                        //保存标科室人员信息
                        Master.getInstance().dbCoreData.saveOrganizationUser(result, orgId, flag.getRoomId());
                    }
                }
            }, OrganizationUser.class);
        }
    }

    /**
     * A null list from the store leaves the column untouched. An empty list still shows the back
     * row when nav entries exist.
     */
    private void loadOne() {
        List<ContactOrg> obj = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        if (obj != null) {
            mOneList.clear();
            if (navList.size() > 0) {
                ContactOrg org = new ContactOrg();
                org.setId(-1);
                org.setName("返回上级科室");
                mOneList.add(org);
            }
            mOneList.addAll(obj);
            oneAdapter.setData(mOneList);
        }
    }

    /**
     * Uses the orgId field, so after a broadcast it loads whichever org is currently shown.
     */
    private void loadThree() {
        requestUserByOrgId(orgId);
    }

    @Override
    public void onClick(View v) {
        // search_btn runs the same local filter as the keyboard search action.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.search_btn:
                searchResult(search_edit.getEditableText().toString());
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH:
                    initOrg();
                    break;
                case DEPART_WHAT:
                    initOrg();
                    break;
            }
        }
    };
    // 机构，科室，用户
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Org refresh and org modify both restore orgId from id and reload only the department
            // column.
            if (action.equals("com.zenlevio.im.CONTACT_ORG_REFRESH")) {
                NSLog.d(6, "刷新机构");
                orgId = id;
                loadOne();
                return;
            }
            if (action.equals("com.zenlevio.im.CONTACT_USER_REFRESH")) {
                NSLog.d(6, "刷新用户");
                // Goes through the cache-first loader, so it re-reads the store and only hits the
                // network when the store is empty.
                loadThree();
                return;
            }
            if (action.equals("com.zenlevio.im.CONTACT_ORG_MODIFY_REFRESH")) {
                NSLog.d(6, "机构修改刷刷新用户");
                orgId = id;
                loadOne();
                return;
            }
            if (action.equals("com.zenlevio.im.ACTION_TYPE_DEL_ORG_USER")) {
                // The content extra is a JSON member row. It is removed from the store whatever
                // its org, but the column reloads only when that org is the one shown; removing
                // the last cached row makes the reload fetch from the network.
                String content = intent.getStringExtra("content");
                if (!TextUtils.isEmpty(content)) {
                    OrganizationUser.Result r = JSON.parseObject(content, OrganizationUser.Result.class);
                    Master.getInstance().dbCoreData.deleteOrganizationUser(r.getOrgId(), r.getUserId());
                    if (r.getOrgId() == orgId) {
                        requestUserByOrgId(orgId);
                    }
                }
                return;
            }
        }
    };

    // 第一列
    private class OneViewHolder extends RecyclerView.ViewHolder {
        private TextView depart;//科室名字
        private RelativeLayout section_btn;

        public OneViewHolder(View itemView) {
            super(itemView);
            depart = (TextView) itemView.findViewById(R.id.name);
            section_btn = (RelativeLayout) itemView.findViewById(R.id.section_btn);
        }
    }

    /**
     * Adapter for the department column; row taps are forwarded to the listener by position.
     */
    private class OneAdapter extends BaseRecyclerAdapter<ContactOrg> {
        /**
         * 监听器对象
         */
        private OnItemClickListener mOnItemClickListener;

        public OneAdapter(ArrayList<ContactOrg> list) {
            super(list);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        /**
         * Empties the adapter's rows and redraws; called before or just after starting the next
         * page so stale departments are not shown.
         */
        public void clearUI() {
            obj.clear();
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_contact_hospital_item, parent, false);
            return new OneViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, final int position) {
            OneViewHolder oneViewHolder = (OneViewHolder) holder;
            ContactOrg org = obj.get(position);
            oneViewHolder.depart.setText(org.getName());
            oneViewHolder.section_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(position);
                    }
                }
            });
        }
    }

    // 第三列
    private class ThreeViewHolder extends RecyclerView.ViewHolder {
        private TextView name;//医生名字
        private TextView position;//职称
        private ImageView friend_msg_btn, friend_phone_btn;
        private RelativeLayout section_btn;

        public ThreeViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            position = (TextView) itemView.findViewById(R.id.position);
            friend_msg_btn = (ImageView) itemView.findViewById(R.id.friend_msg_btn);
            friend_phone_btn = (ImageView) itemView.findViewById(R.id.friend_phone_btn);
            section_btn = (RelativeLayout) itemView.findViewById(R.id.section_btn);
        }

        public void setName(String str) {
            this.name.setText(str);
        }

        public void setPosition(String str) {
            this.position.setText(str);
        }
    }

    /**
     * Adapter for the member column: name and title text, plus message, phone and profile actions
     * per row.
     */
    private class ThreeAdapter extends BaseRecyclerAdapter<OrganizationUser.Result> {
        public ThreeAdapter(ArrayList<OrganizationUser.Result> list) {
            super(list);
        }

        public void clearUI() {
            obj.clear();
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_contact_hospital_doctor_item, parent, false);
            return new ThreeViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, final int position) {
            final OrganizationUser.Result o = obj.get(position);
            ThreeViewHolder ThreeViewHolder = (ThreeViewHolder) holder;
            ThreeViewHolder.setName(o.getName());
            ThreeViewHolder.setPosition(o.getTitle());
            // For an executive org the phone button always shows. Otherwise it hides when either
            // hidden flag is 1; for example, innerHidden 0 and outerHidden 1 gives GONE.
            if (isExecutive) {
                ThreeViewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
            } else {
                if (o.getInnerHidden() == 1 || o.getOuterHidden() == 1) {
                    ThreeViewHolder.friend_phone_btn.setVisibility(View.GONE);
                } else {
                    ThreeViewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
                }
            }
            // The listener is attached even when the button is hidden; a hidden view receives no
            // taps.
            ThreeViewHolder.friend_phone_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPhone(o);
                }
            });
            ThreeViewHolder.friend_msg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (o != null) {
                        // Certification status "0" blocks chat with a toast naming the member; any
                        // other value opens ChatActivity with a Friend carrying the member's org
                        // and room.
                        if ("0".equals(o.getCertificationStatus())) {
                            ToastUtil.showToast(OrgActivity.this, o.getName() + "尚未激活");
                            return;
                        }
                    }
                    Friend friend = new Friend();
                    friend.setUserId(String.valueOf(o.getUserId()));
                    friend.setNickName(o.getName());
                    friend.setRemarkName(o.getName());
                    friend.setOrgId(o.getOrgId());
                    friend.setRoomId(o.getRoomId());
                    Intent intent = new Intent(OrgActivity.this, ChatActivity.class);
                    intent.putExtra("friend", friend);
                    startActivity(intent);
                }
            });
            // Tapping the name opens the profile, passing orgId as read at tap time.
            ThreeViewHolder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, FriendInfoGroupActivity.class);
                    intent.putExtra("userId", String.valueOf(o.getUserId()));
                    intent.putExtra("isCreator", false);
                    intent.putExtra("isHiddenSend", true);
                    intent.putExtra("orgId", orgId);
                    startActivity(intent);
                    NSLog.d(6, "机构id---" + orgId + ",userId" + o.getUserId());
                }
            });
        }

        private void refreshUI() {
        }

        /**
         * Builds the dial choices in a fixed order (telephone, mobile, short number) and skips
         * empty ones. For example, an empty telephone with both others set gives [mobile,
         * shortNumber]; picking one leads to the confirm dialog.
         */
        private void selectPhone(final OrganizationUser.Result o) {
            List<String> phones = new ArrayList();
            if (!TextUtils.isEmpty(o.getTelephone())) {
                phones.add(o.getTelephone());
            }
            if (!TextUtils.isEmpty(o.getMobile())) {
                phones.add(o.getMobile());
            }
            if (!TextUtils.isEmpty(o.getShortNumber())) {
                phones.add(o.getShortNumber());
            }
            final String[] items = new String[phones.size()];
            for (int i = 0; i < phones.size(); i++) {
                items[i] = phones.get(i);
            }
            AlertDialog.Builder build = new AlertDialog.Builder(OrgActivity.this, AlertDialog.THEME_HOLO_LIGHT);
            build.setTitle(o.getName());
            build.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String phone = items[which];
                    showDialog(o.getName(), phone);
                }
            });
            build.create().show();
        }
    }

    /**
     * Confirm step before dialing: the yes button closes the dialog and calls call(phone), and the
     * no button only closes it. showTwoBtn runs after show.
     */
    private void showDialog(String name, final String phone) {
        // 通过自定义弹窗确认拨打电话
        final SelfDialog selfDialog = new SelfDialog(OrgActivity.this);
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

    /**
     * 拨打电话
     *
     * @param phone 电话号码
     */
    private void call(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in and places no call itself.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
