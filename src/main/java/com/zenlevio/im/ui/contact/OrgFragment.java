/*
 * Shows the organization the user is logged in to. It fills one list with the child organizations
 * from the local database and another with the member list, which is read from the database cache
 * or fetched from the server. onCreateView runs initView first, which resolves orgId and the
 * executive flag and wires the adapters, then requestOrg, then registers a broadcast receiver that
 * onDetach unregisters. orgId, mOneList and mThreeList are shared by the loaders, the search and
 * the receiver. When Master.update is set, onResume posts REFRESH to the handler, which reloads
 * everything from the network and then clears the flag.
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
import android.widget.LinearLayout;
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
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.EasyFragment;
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
 * 机构
 */
public class OrgFragment extends EasyFragment {

    /**
     * Created in initView. It is shown only while the member request is running and is dismissed
     * again in onDetach.
     */
    ProgressDialog mProgressDialog;
    CustomRecyclerView recyclerViewOne, recyclerViewThree;
    ThreeAdapter threeAdapter;
    OneAdapter oneAdapter;
    ImageView search_btn;
    EditText search_edit;

    /**
     * These back the two adapters, which receive them at construction. loadOne and
     * requestUserByOrgId clear and refill them in place.
     */
    ArrayList<ContactOrg> mOneList = new ArrayList<>();
    ArrayList<OrganizationUser.Result> mThreeList = new ArrayList<>();
    LinearLayout top_layout_ll;
    /**
     * The message code that the handler handles by calling requestOrg and then clearing
     * Master.update.
     */
    final int REFRESH = 0;

    /**
     * The id of the first entry in the login organization list, set in initView and again by the
     * organization broadcasts. It stays 0 when that list is empty.
     */
    int orgId;
    /**
     * True when the stored hidden-status list has an entry whose orgId matches. It makes every
     * member's phone button visible, whatever that member's hidden flags say.
     */
    boolean isExecutive = false;
    /**
     * Guards onDetach so that unregisterReceiver runs only after a successful registration,
     * because that call throws IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    RecyclerView navRecyclerView;
    NavAdapter navAdapter;
    /**
     * The breadcrumb entries shown horizontally. initNav resets them to the single home entry.
     */
    List<Nav> navList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.aty_org;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean isVisibleToUser) {
        // Everything is set up only when the fragment is created visible. initView must run before
        // requestOrg, because the loaders use the adapters and the orgId it sets.
        if (isVisibleToUser) {
            initView();
            requestOrg();
            if (getActivity() != null) {
                // The receiver is registered only when an activity is attached. The flag records
                // this for onDetach.
                getActivity().registerReceiver(mUpdateReceiver, MsgBroadcast.getUpdateOrgAndUserFilter());
                receiverRegistered = true;
                NSLog.d(6, "广播注册了");

            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void initView() {
        // The progress dialog is built once here and reused by every member request.
        mProgressDialog = ProgressDialogUtil.init(getContext(), null, getString(R.string.please_wait), true);
        recyclerViewOne = (CustomRecyclerView) findViewById(R.id.recyclerViewOne);
        recyclerViewThree = (CustomRecyclerView) findViewById(R.id.recyclerViewThree);
        top_layout_ll = (LinearLayout) findViewById(R.id.top_layout_ll);
        top_layout_ll.setVisibility(View.GONE);

        // 取登录机构列表中的第一个机构
        List<Org> orgList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
        // With an empty or null list, orgId keeps its previous value.
        if (orgList != null && orgList.size() > 0) {
            orgId = orgList.get(0).getId();

        }

        // The hidden-status list is kept as a JSON string in preferences. The loop stops at the
        // first match. For example, with orgId 12 and entries for orgs 5 and 12, isExecutive
        // becomes true on the second entry.
        String content = UserSp.getInstance(getActivity()).getHiddenStatusList();
        List<HiddenStatus> hiddenStatusList = JSON.parseArray(content, HiddenStatus.class);
        for (HiddenStatus item : hiddenStatusList) {
            if (orgId == item.getOrgId()) {
                isExecutive = true;
                break;
            }
        }

        // Both adapters have to exist before requestOrg runs, because the loaders call setData on
        // them.
        initOneView();
        initThreeView();
        search_btn = (ImageView) findViewById(R.id.search_btn);
        search_edit = (EditText) findViewById(R.id.search_edit);

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = search_edit.getEditableText().toString();
                searchResult(content);
            }
        });

        search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key of a hardware keyboard. Returning false leaves the
                // default editor handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    String content = textView.getEditableText().toString();
                    searchResult(content);
                }
                return false;
            }
        });

        navRecyclerView = (RecyclerView) findViewById(R.id.navRecyclerView);
        // 设置布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        navRecyclerView.setLayoutManager(linearLayoutManager);

        navAdapter = new NavAdapter(getActivity(), navList);
        navAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
            }
        });
        navRecyclerView.setAdapter(navAdapter);



    }


    /**
     * Filters the members from the database, not mThreeList, so mThreeList keeps the unfiltered
     * list. Empty input lists every member. Otherwise a member is kept when the query is a
     * case-sensitive substring of the name, so "Li" matches "Li Ming" but "li" does not. The login
     * user and members with delFlag above 0 are always left out, and the result is not sorted.
     */
    private void searchResult(String content) {
        String loginUserId = Master.getInstance().mLoginUser.getUserId();
        // 模糊查询
        List<OrganizationUser.Result> organizationUserList = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);
        List<OrganizationUser.Result> tempThreeList = new ArrayList<>();
        if (TextUtils.isEmpty(content)) {
            if (organizationUserList != null && organizationUserList.size() > 0) {
                tempThreeList.clear();
                for (OrganizationUser.Result item : organizationUserList) {
                    // The member's numeric user id is turned into a string so it can be compared
                    // with the login user id.
                    if (loginUserId.equals(String.valueOf(item.getUserId())) || item.getDelFlag() > 0) {
                        continue;
                    }
                    tempThreeList.add(item);
                }
            }
        } else {
            if (organizationUserList != null && organizationUserList.size() > 0) {
                tempThreeList.clear();
                for (OrganizationUser.Result item : organizationUserList) {
                    if (item.getName().contains(content)) {
                        if (loginUserId.equals(String.valueOf(item.getUserId())) || item.getDelFlag() > 0) {
                            continue;
                        }
                        tempThreeList.add(item);
                    }
                }

            }
        }

        threeAdapter.setData(tempThreeList);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After unregistering, the field is nulled and the flag reset, so a second onDetach skips
        // the call.
        if (getActivity() != null && mUpdateReceiver != null && receiverRegistered) {
            NSLog.d(6, "广播注销了");
            getActivity().unregisterReceiver(mUpdateReceiver);
            receiverRegistered = false;
            mUpdateReceiver = null;
        }
        // This dismisses a dialog left open by a request that is still pending, so it does not
        // outlive the fragment.
        if (mProgressDialog != null) {
            ProgressDialogUtil.dismiss(mProgressDialog);
        }


    }

    private void initOneView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewOne.setLayoutManager(linearLayoutManager);
        oneAdapter = new OneAdapter(mOneList);
        recyclerViewOne.setAdapter(oneAdapter);
        // A click stores the home breadcrumb for the current orgId first and then the clicked
        // organization, in that order. It then opens SingleOrgActivity with the clicked
        // organization's id and name as extras.
        oneAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Nav nav = new Nav();
                nav.setName("首页");
                nav.setOrgId(orgId);
                Master.getInstance().dbCoreData.handlerNav(nav);
                ContactOrg contactOrg = mOneList.get(position);

                // 存入导航数据库
                Nav itemNav = new Nav();
                itemNav.setOrgId(contactOrg.getId());
                itemNav.setName(contactOrg.getName());
                Master.getInstance().dbCoreData.handlerNav(itemNav);

                Intent intent = new Intent(getActivity(), SingleOrgActivity.class);
                intent.putExtra("orgId", contactOrg.getId());
                intent.putExtra("title", contactOrg.getName());
                startActivity(intent);
            }
        });
    }

    private void initThreeView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewThree.setLayoutManager(linearLayoutManager);
        threeAdapter = new ThreeAdapter(mThreeList);
        recyclerViewThree.setAdapter(threeAdapter);
    }

    // 根据机构获取从人
    private void requestUserByOrgId(int orgId) {
        // Uses the database cache when it holds rows and Master.update is false. Otherwise it
        // fetches from the server when online. Both paths drop the login user and members with
        // delFlag above 0. For example, 10 cached rows with the user and 2 deleted members among
        // them display 7.
        String userId = Master.getInstance().mLoginUser.getUserId();
        // 判断数据库是否有缓存
        List<OrganizationUser.Result> organizationUserList = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);
        if (organizationUserList != null && organizationUserList.size() > 0 && !Master.getInstance().update) {
            // 显示本地缓存
            mThreeList.clear();
            ArrayList<OrganizationUser.Result> temp = new ArrayList<>();
            temp.clear();
            for (OrganizationUser.Result item : organizationUserList) {
                if (!userId.equals(String.valueOf(item.getUserId()))) {
                    if (item.getDelFlag() <= 0) {
                        temp.add(item);
                    }
                }
            }
            mThreeList.addAll(temp);
            threeAdapter.setData(mThreeList);
            recyclerViewOne.getAdapter().notifyDataSetChanged();
            NSLog.d(6, "本地数据--" + orgId + "----" + JSON.toJSONString(mThreeList));
            return;
        }

        // When offline, only a toast is shown and the list keeps its current contents.
        if (!Master.getInstance().isNetworkActive()) {
            ToastUtil.showToast(getActivity(), "你的网络已断开");
            return;
        }
        // The dialog is shown only once a request will really be sent. Both callbacks dismiss it.
        ProgressDialogUtil.show(mProgressDialog);

        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", userId);
        params.put("orgId", orgId);

        // 注意了，这里需要传组织ID

        StringAsyncHttpClient<OrganizationUser> httpClient = new StringAsyncHttpClient<>();
        // The JSON body carries the access token, the user id and the organization id, and is
        // posted to the configured find-by-organization endpoint.
        httpClient.post(Master.getInstance()
                        .getConfig().FIND_USERBYORGID
                , params.toJSONString(), new StringAsyncHttpClient.Listener<OrganizationUser>() {
                    @Override
                    public void onFailure(int code, String msg) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        ToastUtil.showToast(getActivity(), msg);
                    }

                    @Override
                    public void onSuccess(int code, ObjectResult<OrganizationUser> result, String data) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        if (result == null) {
                            ToastUtil.showErrorData(getActivity());
                            return;
                        }

                        // A result code of 0 means success. The raw response text is parsed again
                        // to read the flag object, which carries the room id, and the result
                        // array.
                        if (result.getResultCode() == 0) {
                            JSONObject jsonObject = JSON.parseObject(data);
                            OrganizationUser.Flag flag = JSONObject.parseObject(jsonObject.getJSONObject("flag").toJSONString(), OrganizationUser.Flag.class);
                            List<OrganizationUser.Result> results = JSONArray.parseArray(jsonObject.getJSONArray("result").toJSONString(), OrganizationUser.Result.class);

                            // 过滤本人
                            mThreeList.clear();
                            ArrayList<OrganizationUser.Result> temp = new ArrayList<>();
                            temp.clear();
                            for (OrganizationUser.Result item : results) {
                                if (!userId.equals(String.valueOf(item.getUserId()))) {
                                    if (item.getDelFlag() <= 0) {
                                        temp.add(item);
                                    }

                                }
                            }
                            mThreeList.addAll(temp);

                            // Only this network path sorts, so the members must be Comparable. The
                            // cached path and the search path show database order.
                            Collections.sort(mThreeList);
                            threeAdapter.setData(mThreeList);
                            // The full unfiltered result list is saved, including the login user
                            // and deleted members, which is why the cached path filters again.
                            Master.getInstance().dbCoreData.saveOrganizationUser(results, orgId, flag.getRoomId());

                        }
                    }
                }
                , OrganizationUser.class);
    }

    /**
     * The order is child organizations, then members, then breadcrumb. All three depend on the
     * current orgId.
     */
    protected void requestOrg() {
        loadOne();
        loadThree();
        initNav();
    }

    /**
     * Writes the home entry for orgId to the navigation store and makes it the only breadcrumb.
     */
    private void initNav() {
        Nav nav = new Nav();
        nav.setName("首页");
        nav.setOrgId(orgId);
        Master.getInstance().dbCoreData.handlerNav(nav);

        navList.clear();
        navList.add(nav);

        navAdapter.setData(navList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // requestUserByOrgId reads the flag, so the refresh clears it once it has run.
        if (Master.getInstance().update) {
            handler.sendEmptyMessage(REFRESH);
        }
    }


    private void loadOne() {
        // When the database returns nothing, the old list is kept rather than cleared.
        List<ContactOrg> home = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        if (home != null && home.size() > 0) {
            mOneList.clear();
            mOneList.addAll(home);
            oneAdapter.setData(mOneList);
        }
    }

    private void loadThree() {
        requestUserByOrgId(orgId);
    }


    /**
     * Holds the name label and the clickable row container of one child organization row.
     */
    private class OneViewHolder extends RecyclerView.ViewHolder {
        private TextView depart;
        private RelativeLayout section_btn;

        public OneViewHolder(View itemView) {
            super(itemView);
            depart = (TextView) itemView.findViewById(R.id.name);
            section_btn = (RelativeLayout) itemView.findViewById(R.id.section_btn);
        }
    }


    /**
     * Holds the name, title, message and phone views of one member row, plus the row container.
     */
    private class ThreeViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView position;
        private ImageView friend_msg_btn;
        private ImageView friend_phone_btn;
        private RelativeLayout section_btn;

        public ThreeViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            position = (TextView) itemView.findViewById(R.id.position);
            friend_msg_btn = (ImageView) itemView.findViewById(R.id.friend_msg_btn);
            friend_phone_btn = (ImageView) itemView.findViewById(R.id.friend_phone_btn);
            section_btn = (RelativeLayout) itemView.findViewById(R.id.section_btn);
        }

        public void setName(String name) {
            this.name.setText(name);
        }

        public void setPosition(String position) {
            this.position.setText(position);
        }
    }

    /**
     * Reports a row click to the listener with the position it was bound at, and does nothing when
     * no listener is set.
     */
    private class OneAdapter extends BaseRecyclerAdapter<ContactOrg> {
        private OnItemClickListener mOnItemClickListener;

        public OneAdapter(ArrayList<ContactOrg> obj) {
            super(obj);
        }

        public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
            this.mOnItemClickListener = mOnItemClickListener;
        }

        /**
         * Empties the adapter's data and redraws the list.
         */
        public void clearUI() {
            obj.clear();
            notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_message_contact_hospital_item, parent, false);
            return new OneViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, final int position) {
            OneViewHolder viewHolder = (OneViewHolder) holder;
            final ContactOrg contactOrg = obj.get(position);
            viewHolder.depart.setText(contactOrg.getName());

            // The position is captured when the row is bound, so the click reports the index it
            // was bound with.
            viewHolder.section_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(position);
                    }
                }
            });

        }
    }


    /**
     * Binds member rows and gives each row its phone, chat and profile actions.
     */
    private class ThreeAdapter extends BaseRecyclerAdapter<OrganizationUser.Result> {
        public ThreeAdapter(ArrayList<OrganizationUser.Result> obj) {
            super(obj);
        }

        public void clearUI() {
            obj.clear();
            notifyDataSetChanged();
        }


        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_message_contact_hospital_doctor_item, parent, false);
            return new ThreeViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            // The listeners below capture this member, so each row acts on the member it was last
            // bound to.
            final OrganizationUser.Result aUser = obj.get(position);
            ThreeViewHolder viewHolder = (ThreeViewHolder) holder;
            viewHolder.setName(aUser.getName());
            viewHolder.setPosition(aUser.getTitle());

            // 主管可见所有电话，否则按隐藏设置显示
            if (isExecutive) {
                viewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
            } else if (aUser.getInnerHidden() == 1 || aUser.getOuterHidden() == 1) {
                viewHolder.friend_phone_btn.setVisibility(View.GONE);
            } else {
                viewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
            }

            viewHolder.friend_phone_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPhone(aUser);

                }


            });

            viewHolder.friend_msg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A certification status of "0" blocks chat and shows a not-activated toast
                    // instead.
                    if (aUser != null && "0".equals(aUser.getCertificationStatus())) {
                        ToastUtil.showToast(getActivity(), aUser.getName() + "尚未激活");
                        return;
                    }
                    // A Friend is built from the member row. The name serves as both nickname and
                    // remark name, and the organization and room ids are carried over for the chat
                    // screen.
                    Friend friend = new Friend();
                    friend.setUserId(String.valueOf(aUser.getUserId()));
                    friend.setNickName(aUser.getName());
                    friend.setRemarkName(aUser.getName());

                    friend.setOrgId(aUser.getOrgId());
                    friend.setRoomId(aUser.getRoomId());

                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("friend", friend);
                    startActivity(intent);
                }
            });

            viewHolder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the member profile for the current orgId, with the fixed flags
                    // not-creator and hidden-send.
                    Intent intent = new Intent(getActivity(), FriendInfoGroupActivity.class);
                    intent.putExtra("userId", String.valueOf(aUser.getUserId()));
                    intent.putExtra("orgId", orgId);
                    NSLog.d(6, "机构id---" + orgId);
                    intent.putExtra("isCreator", false);
                    intent.putExtra("isHiddenSend", true);
                    startActivity(intent);
                }
            });

        }

        /**
         * Collects up to three numbers in the order telephone, mobile, short number and skips any
         * that are empty. A member with no numbers gets a titled dialog with no items. A chosen
         * number goes on to the confirmation in showDialog.
         */
        private void selectPhone(final OrganizationUser.Result aUser) {

            List<String> tempList = new ArrayList<>();
            if (!TextUtils.isEmpty(aUser.getTelephone())) {
                tempList.add(aUser.getTelephone());
            }
            if (!TextUtils.isEmpty(aUser.getMobile())) {
                tempList.add(aUser.getMobile());
            }
            if (!TextUtils.isEmpty(aUser.getShortNumber())) {
                tempList.add(aUser.getShortNumber());
            }
            final String[] items = new String[tempList.size()];
            for (int i = 0; i < tempList.size(); i++) {
                items[i] = tempList.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(aUser.getName());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String content = items[which];
                    showDialog(aUser.getName(), content);
                }
            });
            builder.create().show();
        }

    }

    /**
     * Built during field initialization, so it is bound to the looper of the thread that creates
     * the fragment.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case REFRESH:
                    // requestOrg reads Master.update synchronously in requestUserByOrgId before
                    // the next line clears it. That is why this refresh takes the network path
                    // instead of the cache.
                    requestOrg();
                    Master.getInstance().update = false;
                    break;

            }
        }
    };


    /**
     * Asks for confirmation with the member's name and number. Confirming dismisses the dialog and
     * dials, and cancelling only dismisses it.
     */
    private void showDialog(String name, final String phone) {
        final SelfDialog selfDialog = new SelfDialog(getActivity());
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

    private void call(String phone) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call
        // itself.
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Handles four actions. The two organization actions re-resolve orgId and reload only the
     * child organizations, not the members. The user action reloads the members. The delete action
     * removes one member from the database.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.zenlevio.im.CONTACT_ORG_REFRESH")) {
                // 更新组织列表
                NSLog.d(6, "刷新机构");
                List<Org> orgList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
                if (orgList != null && orgList.size() > 0) {
                    orgId = orgList.get(0).getId();

                }

                loadOne();

            } else if (action.equals("com.zenlevio.im.CONTACT_USER_REFRESH")) {
                NSLog.d(6, "刷新用户");
                loadThree();
            } else if (action.equals("com.zenlevio.im.CONTACT_ORG_MODIFY_REFRESH")) {
                // 修改机构信息成功
                NSLog.d(6, "机构修改刷刷新用户");
                List<Org> orgList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
                if (orgList != null && orgList.size() > 0) {
                    orgId = orgList.get(0).getId();
                }

                // 加载机构
                loadOne();


            } else if (action.equals("com.zenlevio.im.ACTION_TYPE_DEL_ORG_USER")) {
                // The extra holds the deleted member as JSON. An empty or missing extra is
                // ignored.
                String content = intent.getStringExtra("content");
                if (!TextUtils.isEmpty(content)) {
                    OrganizationUser.Result result = JSON.parseObject(content, OrganizationUser.Result.class);
                    // 从库中删除此人
                    Master.getInstance().dbCoreData.deleteOrganizationUser(result.getOrgId(), result.getUserId().intValue());
                    // 刷新
                    if (result.getOrgId() == orgId) {
                        // Reloads only when the deleted member belonged to the displayed
                        // organization. Unless Master.update is set, the cache path then shows the
                        // remaining rows. If no rows remain, a server request follows.
                        requestUserByOrgId(orgId);
                    }
                }
            }
        }
    };
}
