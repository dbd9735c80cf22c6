/*
 * Shows a three-column organization contact browser: column one lists the contact orgs the
 * database returns for `orgId`, column two lists those returned for the org picked in column one,
 * and column three lists the users of whichever org was picked last. The org columns are read only
 * from the local database. Users come from the database when cached and `Master.update` is false;
 * otherwise they come from the FIND_USERBYORGID endpoint, whose reply is filtered for display and
 * saved back to the database. The shared `orgId` field ties these together and is changed by
 * `initView`, by row clicks and by the broadcast receiver. Rows in column three open a chat, a
 * profile web page, or a number picker followed by a dial confirmation.
 */
package com.zenlevio.im.ui.contact;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.AppConfig;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.AllOrganization;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.HiddenStatus;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.ui.tool.WebActivity;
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

import org.xutils.x;

public class SectionFragment extends EasyFragment {

    /**
     * Org whose users column three shows and whose contact orgs loadOne reads. It is set from the
     * first login org in initView and by the org broadcasts, and from clicked rows; if the login
     * org list is empty it keeps its previous value, which is 0 before the first assignment.
     */
    int orgId;
    /**
     * The three lists are handed to their adapters in the init*View methods. They are only cleared
     * and refilled, never reassigned, so the reference each adapter received stays the one that is
     * updated.
     */
    private ArrayList<ContactOrg> mOneList = new ArrayList<>();
    private ArrayList<ContactOrg> mTwoList = new ArrayList<>();
    private ArrayList<OrganizationUser.Result> mThreeList = new ArrayList<>();
    CustomRecyclerView recyclerViewOne;
    CustomRecyclerView recyclerViewTwo;
    CustomRecyclerView recyclerViewThree;
    LinearLayout top_layout_ll;
    OneAdapter oneAdapter;
    TwoAdapter twoAdapter;
    ThreeAdapter threeAdapter;
    ProgressDialog mProgressDialog;
    /**
     * The only message code handleMessage acts on; it is posted from onResume.
     */
    final int REFRESH = 0;
    final int DEPART_WHAT = 1;
    /**
     * True when the login org id appears in the stored hidden-status list. In that case
     * ThreeAdapter shows the phone button for every user, ignoring each user's hidden flags.
     */
    boolean isExecutive = false;
    /**
     * The two org actions re-read the first login org into orgId, which discards any org the user
     * clicked, and then reload columns one and two. The user action reloads column three for the
     * current orgId and leaves orgId unchanged.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zenlevio.im.CONTACT_ORG_REFRESH")) {
                NSLog.d(6, "刷新机构");
                List<Org> loginOrgList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
                if (loginOrgList != null && loginOrgList.size() > 0) {
                    orgId = loginOrgList.get(0).getId();
                }
                loadOne();
            } else if (action.equals("com.zenlevio.im.CONTACT_USER_REFRESH")) {
                NSLog.d(6, "刷新用户");
                loadThree();
            } else if (action.equals("com.zenlevio.im.CONTACT_ORG_MODIFY_REFRESH")) {
                NSLog.d(6, "机构修改刷刷新用户");
                List<Org> loginOrgList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
                if (loginOrgList != null && loginOrgList.size() > 0) {
                    orgId = loginOrgList.get(0).getId();
                }
                loadOne();
            }
        }
    };

    /**
     * The no-argument Handler posts to the looper of the thread that constructs the fragment.
     * REFRESH reloads all three columns and then clears the global update flag.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REFRESH) {
                requestOrg();
                Master.getInstance().update = false;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean created) {
        // Setup runs only when created is true, so view setup, the first load and the receiver
        // registration happen together. The receiver is registered only when an activity is
        // attached, matching the check in onDetach.
        if (created) {
            initView();
            requestOrg();
            if (getActivity() != null) {
                getActivity().registerReceiver(mUpdateReceiver, MsgBroadcast
                        .getUpdateOrgAndUserFilter());
                NSLog.d(6, "广播注册了");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Must run before requestOrg: loadOne and requestUserByOrgId call notifyDataSetChanged on the
     * recycler views' adapters, and those adapters are only set in the init*View calls at the end.
     */
    private void initView() {
        mProgressDialog = ProgressDialogUtil.init(getContext(), null, getString(R.string.please_wait), true);
        recyclerViewOne = (CustomRecyclerView) findViewById(R.id.recyclerViewOne);
        recyclerViewTwo = (CustomRecyclerView) findViewById(R.id.recyclerViewTwo);
        recyclerViewThree = (CustomRecyclerView) findViewById(R.id.recyclerViewThree);
        top_layout_ll = (LinearLayout) findViewById(R.id.top_layout_ll);
        top_layout_ll.setVisibility(View.GONE);

        List<Org> loginOrgList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
        if (loginOrgList != null && loginOrgList.size() > 0) {
            orgId = loginOrgList.get(0).getId();
        }

        // Parses the stored hidden-status JSON and marks the user as executive if any entry
        // belongs to the current org. For example, entries with orgIds 12 and 30 and an orgId of
        // 30 set isExecutive on the second entry and stop the loop.
        List<HiddenStatus> HiddenStatusList = JSON.parseArray(UserSp.getInstance(getActivity()).getHiddenStatusList(),
                HiddenStatus.class);
        for (HiddenStatus aObj : HiddenStatusList) {
            if (orgId == aObj.getOrgId()) {
                isExecutive = true;
                break;
            }
        }

        initOneView();
        initTwoView();
        initThreeView();
    }

    /**
     * Nulling the receiver after unregistering means a second onDetach skips the unregister, which
     * would otherwise throw for a receiver that is no longer registered. Dismissing the dialog
     * keeps it from outliving the fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null && mUpdateReceiver != null) {
            NSLog.d(6, "广播注销了");
            getActivity().unregisterReceiver(mUpdateReceiver);
            mUpdateReceiver = null;
        }
        if (mProgressDialog != null)
            ProgressDialogUtil.dismiss(mProgressDialog);
    }

    private void initOneView() {
        LinearLayoutManager managerOne = new LinearLayoutManager(getActivity());
        recyclerViewOne.setLayoutManager(managerOne);
        oneAdapter = new OneAdapter(mOneList);
        recyclerViewOne.setAdapter(oneAdapter);
        // A position of -1 makes onBindVH bind only the names, so no row is highlighted until the
        // first click.
        oneAdapter.setCurrentItemBg(-1);
        oneAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // A click highlights this row and whitens column two's marked row. It then refills
                // column two with the orgs under the clicked org and reloads column three with
                // that org's users. twoAdapter keeps its stored position, so that position stays
                // marked but is drawn white.
                ContactOrg bean = mOneList.get(position);
                orgId = bean.getId();
                oneAdapter.setCurrentItemBg(position);
                oneAdapter.setItemWhiteBg(false);
                twoAdapter.setItemWhiteBg(true);
                loadTwoData(orgId);
                // 加载三级数据
                requestUserByOrgId(orgId);
            }
        });
    }

    private void initTwoView() {
        LinearLayoutManager managerTwo = new LinearLayoutManager(getActivity());
        recyclerViewTwo.setLayoutManager(managerTwo);
        twoAdapter = new TwoAdapter(mTwoList);
        recyclerViewTwo.setAdapter(twoAdapter);
        twoAdapter.setCurrentItemBg(-1);
        twoAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Mirrors the column-one click: this row gets the highlight, column one's selected
                // row is drawn white but keeps its position, and only column three is reloaded.
                // Column two itself is not refilled.
                twoAdapter.setCurrentItemBg(position);
                oneAdapter.setItemWhiteBg(true);
                twoAdapter.setItemWhiteBg(false);
                ContactOrg bean = mTwoList.get(position);
                orgId = bean.getId();
                requestUserByOrgId(orgId);
            }
        });
    }

    private void initThreeView() {
        LinearLayoutManager threeOne = new LinearLayoutManager(getActivity());
        recyclerViewThree.setLayoutManager(threeOne);
        threeAdapter = new ThreeAdapter(mThreeList);
        recyclerViewThree.setAdapter(threeAdapter);
    }

    /**
     * The parameter shadows the field, so callers choose the org explicitly. The callback below
     * also captures this parameter, so a reply is saved under the org it was requested for even if
     * the field has moved on. mThreeList, however, takes whichever reply arrives last.
     */
    private void requestUserByOrgId(int orgId) {
        String mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        // 查询本地数据库是否存在
        List<OrganizationUser.Result> organizationUserList = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);
        // The cache is used only when it has rows and no global update is pending. Rows read from
        // the cache are filtered but not sorted, while network rows are sorted with
        // Collections.sort.
        if (organizationUserList != null && organizationUserList.size() > 0 && !Master.getInstance().update) {
            NSLog.d(6, "本地数据--" + orgId + "----" + JSON.toJSONString(organizationUserList));
            mThreeList.clear();
            List<OrganizationUser.Result> list = new ArrayList<>();
            list.clear();
            // 判断是否是自己 是不显示
            for (OrganizationUser.Result aObj : organizationUserList) {
                // The user id is turned into a String because the login user id is a String. The
                // login user is excluded, and rows with delFlag above 0 are dropped. For example,
                // with login id "42" and rows 42 (delFlag 0), 7 (delFlag 0) and 9 (delFlag 1),
                // only 7 is shown.
                if (!String.valueOf(aObj.getUserId()).equals(mLoginUserId)) {
                    if (aObj.getDelFlag() <= 0) {
                        list.add(aObj);
                    }
                }
            }
            mThreeList.addAll(list);
            recyclerViewThree.getAdapter().notifyDataSetChanged();
            NSLog.d(6, "数据库用户列表-->" + JSON.toJSONString(list));
        } else {
            // With no usable cache and no network, this returns before touching mThreeList, so
            // column three keeps the previous org's users.
            if (!Master.getInstance().isNetworkActive()) {
                ToastUtil.showToast(getActivity(), "你的网络已断开");
                return;
            }
            ProgressDialogUtil.show(mProgressDialog);

            JSONObject params = new JSONObject();
            params.put("accessToken", Master.getInstance().mAccessToken);
            params.put("userId", mLoginUserId);
            params.put("orgId", orgId);
            new StringAsyncHttpClient<OrganizationUser>().
                    post(Master.getInstance().getConfig().FIND_USERBYORGID,
                            params.toJSONString(), new StringAsyncHttpClient.Listener<OrganizationUser>() {
                                @Override
                                public void onFailure(int errorNo, String strMsg) {
                                    // On failure the list is left as it was, and the server
                                    // message is shown.
                                    ProgressDialogUtil.dismiss(mProgressDialog);
                                    ToastUtil.showToast(getActivity(), strMsg);
                                }

                                @Override
                                public void onSuccess(int i, ObjectResult<OrganizationUser> objectResult, String res) {
                                    ProgressDialogUtil.dismiss(mProgressDialog);
                                    if (objectResult != null) {
                                        // A non-zero result code only dismisses the dialog and
                                        // leaves the list unchanged without a message. A null
                                        // result object shows the generic error toast instead.
                                        if (objectResult.getResultCode() == 0) {
                                            // The raw response text is parsed again to read the
                                            // flag object and the result array, instead of going
                                            // through the typed ObjectResult.
                                            JSONObject jsonObject = JSON.parseObject(res);
                                            OrganizationUser.Flag flag =
                                                    JSONObject.parseObject(jsonObject.getJSONObject("flag").
                                                            toJSONString(), OrganizationUser.Flag.class);

                                            List<OrganizationUser.Result> resultList =
                                                    JSONArray.parseArray(jsonObject.getJSONArray("result").
                                                            toJSONString(), OrganizationUser.Result.class);
                                            NSLog.d(6, "网络数据--" + orgId + "----" + JSON.toJSONString(resultList));
                                            // The list is cleared only after both fields have
                                            // parsed, so a parse exception above leaves the old
                                            // rows in place.
                                            mThreeList.clear();
                                            List<OrganizationUser.Result> list = new ArrayList<>();
                                            list.clear();
                                            // 判断是否是自己 是不显示
                                            for (OrganizationUser.Result aObj : resultList) {
                                                if (!String.valueOf(aObj.getUserId()).equals(mLoginUserId)) {
                                                    if (aObj.getDelFlag() <= 0) {
                                                        list.add(aObj);
                                                    }
                                                }
                                            }
                                            mThreeList.addAll(list);
                                            Collections.sort(mThreeList);
                                            // 更新数据库
                                            Master.getInstance().dbCoreData.saveOrganizationUser(resultList, orgId, flag.getRoomId());
                                            NSLog.d(6, "用户列表-->" + JSON.toJSONString(list));
                                            recyclerViewThree.getAdapter().notifyDataSetChanged();
                                        }
                                    } else {
                                        ToastUtil.showErrorData(getActivity());
                                    }
                                }
                            }, OrganizationUser.class);

        }
    }

    /**
     * Loads columns one and two from the database, then column three for the current orgId, using
     * the cache-or-network rule in requestUserByOrgId.
     */
    protected void requestOrg() {
        // 加载一级机构数据
        loadOne();
        // 加载三级数据
        loadThree();
    }

    /**
     * Fetches the org tree below the given org, passed here as a String, and passes the result's
     * childrens array to asyncSaveAllOrg. The progress dialog is shown before the post.
     */
    private void requestAllOrgList(String orgId) {
        if (!Master.getInstance().isNetworkActive()) {
            ToastUtil.showToast(getActivity(), "你的网络已断开");
            return;
        }
        ProgressDialogUtil.show(mProgressDialog);

        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("orgId", orgId);
        new StringAsyncHttpClient<AllOrganization.Result>().
                post(Master.getInstance().getConfig().FIND_ALLORG,
                        params.toJSONString(), new StringAsyncHttpClient.Listener<AllOrganization.Result>() {
                            @Override
                            public void onFailure(int errorNo, String strMsg) {
                                ProgressDialogUtil.dismiss(mProgressDialog);
                                NSLog.d(6, strMsg);
                            }

                            @Override
                            public void onSuccess(int i, ObjectResult<AllOrganization.Result> objectResult, String res) {
                                if (objectResult != null) {
                                    if (objectResult.getResultCode() == 0) {
                                        // Like the user request, this reads from the raw response
                                        // text; the children sit under result.childrens.
                                        JSONObject jsonObject = JSON.parseObject(res);
                                        JSONObject resultJson = jsonObject.getJSONObject("result");
                                        List<AllOrganization.Result.Childrens> childLists =
                                                JSONArray.parseArray(resultJson.getJSONArray("childrens").
                                                        toJSONString(), AllOrganization.Result.Childrens.class);
                                        // 异步添加数据库
                                        asyncSaveAllOrg(childLists);
                                    }
                                } else {
                                    ToastUtil.showErrorData(getActivity());
                                }
                            }
                        }, AllOrganization.Result.class);
    }

    /**
     * The list is final so the Runnable can capture it. Completion is reported by posting
     * DEPART_WHAT to the handler rather than by touching views from inside the callback.
     */
    private void asyncSaveAllOrg(final List<AllOrganization.Result.Childrens> aList) {
        x.task().run(new Runnable() {
            @Override
            public void run() {
                Master.getInstance().dbCoreData.saveAllOrgs(aList, new SaveAllOrgListener() {
                    @Override
                    public void onComplete() {
                        handler.sendEmptyMessage(DEPART_WHAT);
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        // Sending REFRESH through the handler, instead of calling requestOrg here, runs the reload
        // on a later pass of the message queue, after onResume has returned.
        super.onResume();
        // The REFRESH message clears update once requestOrg has run, so requestUserByOrgId still
        // sees it and fetches the org's users from the network.
        if (Master.getInstance().update) {
            handler.sendEmptyMessage(REFRESH);
        }
    }

    /**
     * Callback passed to dbCoreData.saveAllOrgs in asyncSaveAllOrg; its single method is where
     * completion of the save is reported.
     */
    public interface SaveAllOrgListener {
        void onComplete();
    }

    /**
     * Column one is replaced only when the database returns rows; a null or empty result leaves
     * both columns one and two as they were. Column two is then filled for the first entry, but
     * that entry is not highlighted, because oneAdapter's position is not touched.
     */
    private void loadOne() {
        List<ContactOrg> data = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        if (data != null && data.size() > 0) {
            mOneList.clear();
            mOneList.addAll(data);
            recyclerViewOne.getAdapter().notifyDataSetChanged();
            if (mOneList.size() > 0) {
                loadTwoData(mOneList.get(0).getId());
            }
        }
    }

    /**
     * Unlike loadOne, column two is cleared even when nothing comes back, so an org with no
     * children shows an empty column. The parameter shadows the field, and the field is left
     * unchanged.
     */
    private void loadTwoData(int orgId) {
        List<ContactOrg> data = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        mTwoList.clear();
        if (data != null && data.size() > 0) {
            mTwoList.addAll(data);
        }
        recyclerViewTwo.getAdapter().notifyDataSetChanged();
    }

    /**
     * Uses the field orgId, which is the last org set by a click, a broadcast or initView.
     */
    private void loadThree() {
        requestUserByOrgId(orgId);
    }

    /**
     * The highlight depends on mCurrentItem and isWhiteBg. With -1, only the name is bound. The
     * matching row gets the green colour and white text while isWhiteBg is false, and white with
     * dark text once the other column takes focus. Every other row is white with dark text.
     */
    private class OneAdapter extends BaseRecyclerAdapter<ContactOrg> {
        private int mCurrentItem = 0;
        private boolean isWhiteBg = false;

        public OneAdapter(ArrayList<ContactOrg> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.fragment_message_contact_hospital_item, parent, false);

            return new OneViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder vh, int position) {
            final OneViewHolder mViewHolder = (OneViewHolder) vh;
            ContactOrg bean = obj.get(position);
            mViewHolder.setDepart(bean.getName());
            // Returning early skips the colour calls, so the row keeps whatever background and
            // text colour its view already had.
            if (mCurrentItem == -1) {
                return;
            }
            if (mCurrentItem == position) {
                if (!isWhiteBg) {
                    mViewHolder.section_btn.setBackgroundResource(R.color._20c786);
                    mViewHolder.depart.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mViewHolder.section_btn.setBackgroundResource(R.color.white);
                    mViewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
                }
            } else {
                mViewHolder.section_btn.setBackgroundResource(R.color.white);
                mViewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
            }
        }

        /**
         * Rebinds every row so the old and new highlighted rows both repaint; -1 turns
         * highlighting off.
         */
        public void setCurrentItemBg(int mCurrentItem) {
            this.mCurrentItem = mCurrentItem;
            notifyDataSetChanged();
        }

        /**
         * Lets the selected row keep its position while looking unselected, which the other
         * column's click handler uses.
         */
        public void setItemWhiteBg(boolean isWhiteBg) {
            this.isWhiteBg = isWhiteBg;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the name text and the row container whose background carries the highlight.
     */
    private class OneViewHolder extends RecyclerView.ViewHolder {
        private TextView depart;
        private RelativeLayout section_btn;

        public OneViewHolder(View itemView) {
            super(itemView);
            depart = (TextView) itemView.findViewById(R.id.name);
            section_btn = (RelativeLayout) itemView.findViewById(R.id.section_btn);
        }

        public void setDepart(String str) {
            depart.setText(str);
        }
    }

    /**
     * Uses the same row layout and the same highlight rules as OneAdapter, with its own position
     * and white-background flag, so the two columns can be marked independently.
     */
    private class TwoAdapter extends BaseRecyclerAdapter<ContactOrg> {
        private int mCurrentItem = 0;
        private boolean isWhiteBg = false;

        public TwoAdapter(ArrayList<ContactOrg> list) {
            super(list);
        }

        public void setCurrentItemBg(int mCurrentItem) {
            this.mCurrentItem = mCurrentItem;
            notifyDataSetChanged();
        }

        public void setItemWhiteBg(boolean isWhiteBg) {
            this.isWhiteBg = isWhiteBg;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.fragment_message_contact_hospital_item, parent, false);
            return new TwoViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder vh, int position) {
            final TwoViewHolder mViewHolder = (TwoViewHolder) vh;
            ContactOrg bean = obj.get(position);
            mViewHolder.setDepart(bean.getName());
            // Same early return as in column one: with -1, only the name is bound.
            if (mCurrentItem == -1) {
                return;
            }
            if (mCurrentItem == position) {
                if (!isWhiteBg) {
                    mViewHolder.section_btn.setBackgroundResource(R.color._20c786);
                    mViewHolder.depart.setTextColor(getResources().getColor(R.color.white));
                } else {
                    mViewHolder.section_btn.setBackgroundResource(R.color.white);
                    mViewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
                }
            } else {
                mViewHolder.section_btn.setBackgroundResource(R.color.white);
                mViewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
            }
        }

    }

    /**
     * Same fields as OneViewHolder, bound to the same row layout.
     */
    private class TwoViewHolder extends RecyclerView.ViewHolder {
        private TextView depart;
        private RelativeLayout section_btn;

        public TwoViewHolder(View itemView) {
            super(itemView);
            depart = (TextView) itemView.findViewById(R.id.name);
            section_btn = (RelativeLayout) itemView.findViewById(R.id.section_btn);
        }

        public void setDepart(String str) {
            depart.setText(str);
        }
    }

    /**
     * Binds user rows from mThreeList and wires each row's phone, message and name actions to the
     * user bound there.
     */
    private class ThreeAdapter extends BaseRecyclerAdapter<OrganizationUser.Result> {
        private int mCurrentItem = 0;

        public ThreeAdapter(ArrayList<OrganizationUser.Result> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.fragment_message_contact_hospital_doctor_item, parent, false);
            return new ThreeViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder vh, int position) {
            final OrganizationUser.Result aUser = obj.get(position);
            final ThreeViewHolder mViewHolder = (ThreeViewHolder) vh;
            mViewHolder.setName(aUser.getName());
            mViewHolder.setPosition(aUser.getTitle());
            // For non-executives the phone button is hidden if either hidden flag is 1. For
            // example, inner 0 and outer 1 hide it. Visibility is set on every path so a recycled
            // row never keeps the previous user's setting.
            if (isExecutive) {
                // 不设置电话保密
                mViewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
            } else {
                if (aUser.getInnerHidden() == 1 || aUser.getOuterHidden() == 1) {
                    mViewHolder.friend_phone_btn.setVisibility(View.GONE);
                } else {
                    mViewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
                }
            }
            // Listeners are reset on each bind and capture this row's aUser, so a recycled holder
            // acts on the user it now shows.
            mViewHolder.friend_phone_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectPhone(aUser);
                }
            });
            mViewHolder.friend_msg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A certification status of "0" blocks chat with a toast. Otherwise a Friend
                    // is built with the name used as both nickname and remark name, along with the
                    // user's org and room ids, and passed to ChatActivity.
                    if (aUser != null && "0".equals(aUser.getCertificationStatus())) {
                        ToastUtil.showToast(getActivity(), aUser.getName() + "尚未激活");
                        return;
                    }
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

            mViewHolder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppConfig config = Master.getInstance().getConfig();
                    String accessToken = Master.getInstance().mAccessToken;
                    Master.getInstance().mLoginUser.getUserId();
                    // The profile URL is the user-center base, then the token marker and access
                    // token, then the user-id marker and the tapped user's id. The page opens in
                    // WebActivity with an empty title.
                    String url = config.USER_CENTER + config.TOKENSTR + accessToken + config.USERIDSTR + aUser.getUserId();
                    Intent intent = new Intent(getActivity(), WebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", "");
                    startActivity(intent);
                }
            });
        }

        public void setCurrentItemBg(int mCurrentItem) {
            this.mCurrentItem = mCurrentItem;
            notifyDataSetChanged();
        }

        /**
         * Collects the landline, mobile and short number in that fixed order, skipping empty or
         * null ones, and lists them under the user's name. The tapped number goes to showDialog.
         * For example, with no landline, the items are mobile then short number, and tapping index
         * 1 picks the short number.
         */
        private void selectPhone(OrganizationUser.Result aUser) {
            List<String> phones = new ArrayList<>();
            if (!TextUtils.isEmpty(aUser.getTelephone())) { // 固定
                phones.add(aUser.getTelephone());
            }
            if (!TextUtils.isEmpty(aUser.getMobile())) { // 手机
                phones.add(aUser.getMobile());
            }
            if (!TextUtils.isEmpty(aUser.getShortNumber())) { // 短号
                phones.add(aUser.getShortNumber());
            }
            // setItems needs an array, and the click handler indexes this final array with which.
            // If all three numbers are empty, the dialog shows only the title.
            final String[] items = new String[phones.size()];
            for (int i = 0; i < phones.size(); i++) {
                items[i] = phones.get(i);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(aUser.getName());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    String phone = items[which];
                    showDialog(aUser.getName(), phone);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Holds the name, title, message button and phone button of a user row; the row container is
     * looked up as well.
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

        public void setName(String str) {
            name.setText(str);
        }

        public void setPosition(String str) {
            position.setText(str);
        }
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_message_contact_hospital;
    }

    /**
     * Shows a confirmation with the user's name and the number on separate lines. Confirming
     * dismisses it and opens the dialer; cancelling only dismisses.
     */
    private void showDialog(String userName, final String phone) {
        final SelfDialog selfDialog = new SelfDialog(getActivity());
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage(userName + "\n" + phone);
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
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself,
     * so no call permission is needed. The number is appended to "tel:" unescaped.
     */
    private void call(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

}
