/*
 * Shows a three-column browser of an organisation's sub-units and their members, starting from the
 * orgId and title passed in the launching Intent. Column one lists children of the current org
 * read from the local database. Column two lists children of the highlighted column-one entry.
 * Column three lists users of the orgId field, read from the database first and fetched from the
 * server only when the database has none. Clicking a column entry changes orgId and reloads the
 * columns to its right, while broadcasts, the handler and onResume reload through requestOrg,
 * loadOne or loadThree. Each user row offers a phone picker, a chat screen and a profile web page.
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
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.BaseActivity;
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

public class SectionActivity extends BaseActivity implements View.OnClickListener {
    TextView name_tv;
    CustomRecyclerView recyclerViewOne, recyclerViewTwo, recyclerViewThree;
    /**
     * Sub-units of orgId shown in column one; the same list instance is handed to OneAdapter, so
     * it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<ContactOrg> mOneList = new ArrayList<ContactOrg>();
    private ArrayList<ContactOrg> mTwoList = new ArrayList<ContactOrg>();
    /**
     * Users shown in column three, filled by requestUserByOrgId and shared by reference with
     * ThreeAdapter.
     */
    ArrayList<OrganizationUser.Result> mThreeList = new ArrayList<>();
    OneAdapter oneAdapter;
    TwoAdapter twoAdapter;
    ThreeAdapter threeAdapter;

    TextView line_web_btn;
    ImageView msg_search_btn;
    TextView back_btn;
    ProgressDialog mProgressDialog;
    String title;
    /**
     * Message codes for handler; both lead to the same requestOrg reload, REFRESH coming from
     * onResume and DEPART_WHAT after an org save completes.
     */
    final int REFRESH = 0;
    final int DEPART_WHAT = 1;
    /**
     * Org whose children and users are currently shown; starts as the Intent's orgId and is
     * overwritten by column clicks.
     */
    int orgId;
    /**
     * Keeps the Intent's orgId so the broadcast receiver can return orgId to the starting org
     * after clicks have moved it.
     */
    int id;
    /**
     * Set in initView when the starting orgId appears in the stored hidden-status list; when true
     * every user row shows its phone button regardless of that user's hidden flags.
     */
    private boolean isExecutive = false;//是否是本院管理

    /**
     * Created on the main thread with the no-argument constructor, so it is bound to the main
     * looper; a message sent from a background task, as in asyncSaveAllOrg, is handled on the UI
     * thread where the lists and adapters may be touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH:
                    requestOrg();
                    break;
                case DEPART_WHAT:
                    requestOrg();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_message_contact_hospital);
        // Registers this activity with the shared Master instance.
        Master.getInstance().addAty(this);
        hideActionBar();
        initView();
        // Fills column one (and column two from its first entry) plus column three for the
        // starting org; initView must run first because it sets orgId and creates the adapters
        // that the loaders notify.
        requestOrg();
    }


    private void initView() {
        // Created once here and reused by both network requests; dismissed again in onDestroy.
        mProgressDialog = ProgressDialogUtil.init(mContext,null,getString(R.string.please_wait),true);
        title = getIntent().getStringExtra("title");
        orgId = getIntent().getIntExtra("orgId",0);
        id= orgId;
        // Parses the stored hidden-status JSON array and stops at the first entry whose orgId
        // matches the starting orgId; for example entries for orgIds 5 and 9 with an Intent orgId
        // of 9 set isExecutive to true.
        List<HiddenStatus> list = JSON.parseArray(UserSp.getInstance(this).getHiddenStatusList(),HiddenStatus.class);
        for (HiddenStatus hiddenStatus : list) {
            if (orgId == hiddenStatus.getOrgId()) {
                isExecutive = true;
                break;
            }
        }
        name_tv  = (TextView) findViewById(R.id.name_tv);
        name_tv.setText(title);

        recyclerViewOne = (CustomRecyclerView) findViewById(R.id.recyclerViewOne);
        recyclerViewTwo = (CustomRecyclerView) findViewById(R.id.recyclerViewTwo);
        recyclerViewThree = (CustomRecyclerView) findViewById(R.id.recyclerViewThree);

        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        // The web and search buttons of the shared layout are hidden on this screen.
        line_web_btn.setVisibility(View.GONE);
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);

        back_btn = (TextView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        initOneView();
        initTwoView();
        initThreeView();
        // Registered here and unregistered in onDestroy; the filter comes from MsgBroadcast and
        // the receiver handles three contact-refresh actions.
        registerReceiver(mUpdateReceiver, MsgBroadcast.getUpdateOrgAndUserFilter());
        NSLog.d(6,"广播注册");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Master.update is a shared flag; clearing it right after queuing REFRESH means one set
        // leads to one reload, not one per resume.
        if (Master.getInstance().update){
            handler.sendEmptyMessage(REFRESH);
            Master.getInstance().update = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mUpdateReceiver != null){
            // Unregisters the receiver registered in initView so it no longer fires after the
            // activity is gone.
            unregisterReceiver(mUpdateReceiver);
            NSLog.d(6,"广播注销了");
        }

        if (mProgressDialog != null){
            // Dismisses the shared progress dialog so it does not outlive the activity.
            ProgressDialogUtil.dismiss(mProgressDialog);
        }
    }

    private void initOneView(){
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerViewOne.setLayoutManager(manager);
        oneAdapter = new OneAdapter(mOneList);
        recyclerViewOne.setAdapter(oneAdapter);
        // -1 means no row is highlighted until the user clicks one; see onBindVH.
        oneAdapter.setCurrentItemBg(-1);
        oneAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // A column-one click makes the clicked unit current, highlights it in green and
                // turns column two's highlight white, then refills column two with that unit's
                // children and column three with its users.
                ContactOrg contactOrg = mOneList.get(position);
                orgId = contactOrg.getId();
                oneAdapter.setCurrentItemBg(position);
                oneAdapter.setItemWhiteBg(false);
                twoAdapter.setItemWhiteBg(true);
                // Queues the reload through x.task().post instead of running it inside the click
                // callback.
                x.task().post(new Runnable() {
                    @Override
                    public void run() {
                        loadTwoData(orgId);
                        requestUserByOrgId(orgId);
                    }
                });
            }
        });
    }
    private void initTwoView(){
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerViewTwo.setLayoutManager(manager);
        twoAdapter = new TwoAdapter(mTwoList);
        recyclerViewTwo.setAdapter(twoAdapter);
        twoAdapter.setCurrentItemBg(-1);
        twoAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // A column-two click turns its own highlight green and column one's white, then
                // shows only the clicked unit's users; columns one and two keep their contents.
                twoAdapter.setCurrentItemBg(position);
                oneAdapter.setItemWhiteBg(true);
                twoAdapter.setItemWhiteBg(false);
                ContactOrg contactOrg = mTwoList.get(position);
                orgId = contactOrg.getId();
                requestUserByOrgId(orgId);
            }
        });
    }
    private void initThreeView(){
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerViewThree.setLayoutManager(manager);
        threeAdapter = new ThreeAdapter(mThreeList);
        recyclerViewThree.setAdapter(threeAdapter);
    }

    /**
     * 查询部门下面的用户，先查数据库，没有再请求服务器
     */
    private void requestUserByOrgId(int orgId){
        // The parameter shadows the orgId field, so the id passed in is what is queried. Both
        // branches drop the logged-in user, compared as strings through String.valueOf, and any
        // row with delFlag above 0; for example rows with delFlag 0, -1 and 1 keep only the first
        // two.
        final String userId = Master.getInstance().mLoginUser.getUserId();
        List<OrganizationUser.Result> resultList = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);

        // Database path: replaces column three with the filtered cached rows, without sorting
        // them.
        if (resultList != null && resultList.size() > 0){
            mThreeList.clear();
            List<OrganizationUser.Result> tempList = new ArrayList<OrganizationUser.Result>();
            tempList.clear();
            for (OrganizationUser.Result result : resultList) {
                if (!String.valueOf(result.getUserId()).equals(userId) && result.getDelFlag() <= 0){
                    tempList.add(result);
                }
            }
            mThreeList.addAll(tempList);
            recyclerViewThree.getAdapter().notifyDataSetChanged();

            NSLog.d(6,"数据库用户列表-->"+ JSON.toJSONString(tempList));
        }else {
            // With no cached rows and no network, the toast is shown and mThreeList keeps whatever
            // users it held before.
            if (!Master.getInstance().isNetworkActive()){
                ToastUtil.showToast(this, "你的网络已断开");
                return;
            }
            ProgressDialogUtil.show(mProgressDialog);
            JSONObject parasJson = new JSONObject();
            parasJson.put("accessToken", Master.getInstance().mAccessToken);
            parasJson.put("userId", userId);
            parasJson.put("orgId", orgId);

            StringAsyncHttpClient<OrganizationUser> httpClient = new StringAsyncHttpClient<OrganizationUser>();
            // Posts accessToken, userId and orgId as JSON to FIND_USERBYORGID; both callbacks
            // dismiss the progress dialog first.
            httpClient.post(Master.getInstance().getConfig().FIND_USERBYORGID, parasJson.toJSONString(),
                    new StringAsyncHttpClient.Listener<OrganizationUser>() {
                        @Override
                        public void onFailure(int code, String errorMsg) {
                            ProgressDialogUtil.dismiss(mProgressDialog);
                            ToastUtil.showToast(SectionActivity.this,errorMsg);
                        }

                        @Override
                        public void onSuccess(int code, ObjectResult<OrganizationUser> data, String responseString) {
                            ProgressDialogUtil.dismiss(mProgressDialog);

                            //首先判断是否为空
                            if (data == null) {
                                ToastUtil.showErrorData(SectionActivity.this);
                                return;
                            }
                            if (data.getResultCode() == 0) {
                                // Re-parses the raw response string rather than using data: "flag"
                                // supplies the roomId stored with the users and "result" holds the
                                // user rows.
                                JSONObject jsonObject = JSON.parseObject(responseString);

                                //flag
                                JSONObject flagJson = jsonObject.getJSONObject("flag");
                                OrganizationUser.Flag flag = JSONObject.parseObject(flagJson.toJSONString(), OrganizationUser.Flag.class);

                                //list
                                JSONArray resultArray = jsonObject.getJSONArray("result");
                                List<OrganizationUser.Result> orgUser = JSONArray.parseArray(resultArray.toJSONString(), OrganizationUser.Result.class);

                                mThreeList.clear();
                                List<OrganizationUser.Result> tempList = new ArrayList<OrganizationUser.Result>();
                                tempList.clear();
                                for (OrganizationUser.Result result : orgUser) {
                                    if (!String.valueOf(result.getUserId()).equals(userId) && result.getDelFlag() <= 0){
                                        tempList.add(result);
                                    }
                                }
                                mThreeList.addAll(tempList);
                                // Sorting uses OrganizationUser.Result's natural ordering, so
                                // Result must be Comparable; only this server path sorts.
                                Collections.sort(mThreeList);
                                // Saves the full unfiltered list, including the current user and
                                // deleted rows, so the next call for this orgId takes the database
                                // path and filters again there.
                                Master.getInstance().dbCoreData.saveOrganizationUser(orgUser, orgId, flag.getRoomId());
                                NSLog.d(6,"用户列表-->"+ JSON.toJSONString(tempList));
                                recyclerViewThree.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }, OrganizationUser.class);
        }

    }

    /**
     * Reloads column one (and through it column two) and column three for the current orgId; the
     * handler uses it for both message codes.
     */
    protected void requestOrg() {
        loadOne();
        loadThree();
    }

    private void loadOne(){
        // Reads children of the current orgId; a null or empty result leaves columns one and two
        // as they were.
        List<ContactOrg> resultList = Master.getInstance().dbCoreData.getContactOrgList(orgId);

        if (resultList != null && resultList.size() > 0){
            mOneList.clear();
            mOneList.addAll(resultList);
            recyclerViewOne.getAdapter().notifyDataSetChanged();
            if (mOneList.size()>0){
                // A local variable that shadows the field: column two is filled for the first
                // column-one entry without changing the current orgId.
                int orgId = mOneList.get(0).getId();
                //二级部门,获取数据库
                loadTwoData(orgId);
            }
        }
    }

    /**
     * Fetches the organisation tree for the given orgId after a network check and passes the
     * parsed result.childrens array to asyncSaveAllOrg.
     */
    private void requestAllOrgList(String orgId){
        if (!Master.getInstance().isNetworkActive()){
            ToastUtil.showToast(this, "你的网络已断开");
            return;
        }
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject parasJson = new JSONObject();
        parasJson.put("accessToken", Master.getInstance().mAccessToken);
        parasJson.put("userId", Master.getInstance().mLoginUser.getUserId());
        parasJson.put("orgId", orgId);

        StringAsyncHttpClient<AllOrganization.Result> httpClient = new StringAsyncHttpClient<AllOrganization.Result>();
        httpClient.post(Master.getInstance().getConfig().FIND_ALLORG, parasJson.toJSONString(),
                new StringAsyncHttpClient.Listener<AllOrganization.Result>() {
                    @Override
                    public void onFailure(int code, String errorMsg) {
                        NSLog.d(6,errorMsg);
                        ProgressDialogUtil.dismiss(mProgressDialog);
                    }

                    @Override
                    public void onSuccess(int code, ObjectResult<AllOrganization.Result> apiResult,
                                          String responseString) {

                        //首先判断是否为空
                        if (apiResult == null) {
                            ToastUtil.showErrorData(SectionActivity.this);
                            return;
                        }
                        if (apiResult.getResultCode() == 0) {
                            // Parses the raw response string to reach result.childrens, since the
                            // typed apiResult is only checked for its result code.
                            JSONObject jsonObject = JSON.parseObject(responseString);
                            JSONObject result = jsonObject.getJSONObject("result");
                            JSONArray childrens = result.getJSONArray("childrens");
                            List<AllOrganization.Result.Childrens> orgList = JSONArray.parseArray(childrens.toJSONString(), AllOrganization.Result.Childrens.class);
                            asyncSaveAllOrg(orgList);
                        }
                    }
                }, AllOrganization.Result.class);
    }
    /**
     * Hands saveAllOrgs to x.task().run; its completion listener, typed from SectionFragment,
     * sends DEPART_WHAT, so the requestOrg reload happens on the handler's main looper rather than
     * inside the task.
     */
    private void asyncSaveAllOrg(final List<AllOrganization.Result.Childrens> aList){
        x.task().run(new Runnable() {
            @Override
            public void run() {
                Master.getInstance().dbCoreData.saveAllOrgs(aList,new SectionFragment.SaveAllOrgListener() {
                    @Override
                    public void onComplete() {
                        handler.sendEmptyMessage(DEPART_WHAT);
                    }
                });
            }
        });
    }

    /**
     * Unlike loadOne, this clears column two even when the database returns nothing, so choosing a
     * unit without children leaves column two empty.
     */
    private void loadTwoData(int orgId){
        List<ContactOrg> resultList = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        mTwoList.clear();
        if (resultList != null && resultList.size() > 0){
            mTwoList.addAll(resultList);
        }
        recyclerViewTwo.getAdapter().notifyDataSetChanged();
    }

    /**
     * Loads users for the current value of the orgId field, which may be the starting org or the
     * last clicked unit.
     */
    private void loadThree(){
        requestUserByOrgId(orgId);
    }

    /**
     * Column-one adapter. mCurrentItem is the highlighted row and isWhiteBg switches that row
     * between green with white text and white with dark text; each setter calls
     * notifyDataSetChanged so every row is rebound.
     */
    private class OneAdapter extends BaseRecyclerAdapter<ContactOrg> {
        private int mCurrentItem = 0;
        private boolean isWhiteBg = false;
        public void setCurrentItemBg(int position){
            mCurrentItem = position;
            notifyDataSetChanged();
        }
        public void setItemWhiteBg(boolean isWhite){
            isWhiteBg = isWhite;
            notifyDataSetChanged();
        }
        public OneAdapter(ArrayList<ContactOrg> mDatas) {
            super(mDatas);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup viewGroup, int pos) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_message_contact_hospital_item,viewGroup,false);
            return new OneViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            OneViewHolder viewHolder = (OneViewHolder) holder;
            ContactOrg contactOrg = obj.get(position);
            viewHolder.setDepart(contactOrg.getName());
            // With -1 no colours are set at all, so rows keep the colours of the layout or of a
            // recycled view.
            if(mCurrentItem == -1){
                return;
            }
            // Example: mCurrentItem 2 and isWhiteBg false give row 2 a green background with white
            // text, and every other row white with dark text.
            if (mCurrentItem == position){
                if (isWhiteBg){
                    viewHolder.section_btn.setBackgroundResource(R.color.white);
                    viewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
                }else {
                    viewHolder.section_btn.setBackgroundResource(R.color._20c786);
                    viewHolder.depart.setTextColor(getResources().getColor(R.color.white));
                }
            }else {
                viewHolder.section_btn.setBackgroundResource(R.color.white);
                viewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
            }
        }
    }
    /**
     * Holds the name text and the row container whose background marks the highlight.
     */
    private class OneViewHolder extends RecyclerView.ViewHolder {
        private TextView depart;
        private RelativeLayout section_btn;

        public OneViewHolder(View v) {
            super(v);
            depart = (TextView) v.findViewById(R.id.name);
            section_btn = (RelativeLayout) v.findViewById(R.id.section_btn);
        }

        public void setDepart(String name){
           depart.setText(name);
        }
    }

    /**
     * Column-two adapter over mTwoList, using the same row layout and highlight rules as
     * OneAdapter.
     */
    private class TwoAdapter extends BaseRecyclerAdapter<ContactOrg> {
        private int mCurrentItem = 0;
        private boolean isWhiteBg = false;

        public TwoAdapter(ArrayList<ContactOrg> mDatas) {
            super(mDatas);
        }
        public void setCurrentItemBg(int position){
            mCurrentItem = position;
            notifyDataSetChanged();
        }
        public void setItemWhiteBg(boolean isWhite){
            isWhiteBg = isWhite;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup viewGroup, int pos) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_message_contact_hospital_item,viewGroup,false);
            return new TwoViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            TwoViewHolder viewHolder = (TwoViewHolder) holder;
            ContactOrg contactOrg = obj.get(position);
            viewHolder.setDepart(contactOrg.getName());

            if(mCurrentItem == -1){
                return;
            }
            // Same colouring as OneAdapter: only the current row can be green, and only while
            // isWhiteBg is false.
            if (mCurrentItem == position){
                if (isWhiteBg){
                    viewHolder.section_btn.setBackgroundResource(R.color.white);
                    viewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
                }else {
                    viewHolder.section_btn.setBackgroundResource(R.color._20c786);
                    viewHolder.depart.setTextColor(getResources().getColor(R.color.white));
                }
            }else {
                viewHolder.section_btn.setBackgroundResource(R.color.white);
                viewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
            }
        }
    }
    private class TwoViewHolder extends RecyclerView.ViewHolder {
        private TextView depart;
        private RelativeLayout section_btn;

        public TwoViewHolder(View v) {
            super(v);
            depart = (TextView) v.findViewById(R.id.name);
            section_btn = (RelativeLayout) v.findViewById(R.id.section_btn);
        }

        public void setDepart(String name){
            depart.setText(name);
        }
    }

    /**
     * Column-three adapter for user rows; binds name and title and wires the phone, message and
     * name clicks for each row.
     */
    private class ThreeAdapter extends BaseRecyclerAdapter<OrganizationUser.Result> {
        private int mCurrentItem = 0;

        public ThreeAdapter(ArrayList<OrganizationUser.Result> mDatas) {
            super(mDatas);
        }

        public void setCurrentItemBg(int position){
            mCurrentItem = position;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup viewGroup, int pos) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_message_contact_hospital_doctor_item,viewGroup,false);
            return new ThreeViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            final OrganizationUser.Result aUser = obj.get(position);
            ThreeViewHolder viewHolder = (ThreeViewHolder) holder;
            viewHolder.setName(aUser.getName());
            viewHolder.setPosition(aUser.getTitle());
            // Managers of the starting org see the phone button on every row; others see it only
            // when neither innerHidden nor outerHidden is 1, so innerHidden 0 with outerHidden 1
            // hides it.
            if (isExecutive) {
                viewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
            } else {
                if (aUser.getInnerHidden() == 1 || aUser.getOuterHidden() == 1) {
                    viewHolder.friend_phone_btn.setVisibility(View.GONE);
                } else {
                    viewHolder.friend_phone_btn.setVisibility(View.VISIBLE);
                }
            }

            // Listeners are set on every bind, so a recycled holder always acts on the user now
            // bound to it.
            viewHolder.friend_phone_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectPhone(aUser);
                }
            });
            viewHolder.friend_msg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A certificationStatus of "0" blocks chat with a not-activated toast;
                    // otherwise a Friend is built from the row, with the name used as both
                    // nickname and remark name, and passed to ChatActivity under the "friend" key.
                    if (aUser != null && "0".equals(aUser.getCertificationStatus())) {
                        ToastUtil.showToast(SectionActivity.this, aUser.getName() + "尚未激活");
                    } else {
                        Friend friend  = new Friend();
                        friend.setUserId(String.valueOf(aUser.getUserId()));
                        friend.setNickName(aUser.getName());
                        friend.setRemarkName(aUser.getName());
                        friend.setOrgId(aUser.getOrgId());
                        friend.setRoomId(aUser.getRoomId());
                        Intent intent = new Intent(SectionActivity.this, ChatActivity.class);
                        intent.putExtra("friend", friend);
                        startActivity(intent);
                    }
                }
            });
            viewHolder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds the user-centre address by plain concatenation of USER_CENTER,
                    // TOKENSTR, the access token, USERIDSTR and the row's userId; WebActivity
                    // opens it with an empty title.
                    AppConfig config = Master.getInstance().getConfig();
                    String token = Master.getInstance().mAccessToken;
                    String userId = Master.getInstance().mLoginUser.getUserId();
                    String url = config.USER_CENTER + config.TOKENSTR + token + config.USERIDSTR + aUser.getUserId();
                    Intent intent = new Intent(SectionActivity.this, WebActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title","");
                    startActivity(intent);
                }
            });
        }
        /**
         * Collects the non-empty numbers in the order telephone, mobile, short number; for example
         * an empty telephone with a mobile and a short number gives a two-item list whose first
         * entry is the mobile. Choosing an entry closes the list and opens showDialog to confirm.
         */
        private void selectPhone(final OrganizationUser.Result aUser){
            final List<String> phoneList = new ArrayList<>();
            if (!TextUtils.isEmpty(aUser.getTelephone())) {
                phoneList.add(aUser.getTelephone());
            }

            if (!TextUtils.isEmpty(aUser.getMobile())) {
                phoneList.add(aUser.getMobile());
            }

            if (!TextUtils.isEmpty(aUser.getShortNumber())) {
                phoneList.add(aUser.getShortNumber());
            }
            // Copies the list into an array for setItems; the index i passed to the click callback
            // points back into this same array.
            final String[] items = new String[phoneList.size()];
            for (int i=0;i<phoneList.size();i++){
                items[i] = phoneList.get(i);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SectionActivity.this,
                    AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(aUser.getName());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    String phone = items[i];
                    showDialog(aUser.getName(),phone);
                }
            });
            builder.create().show();
        }
    }
    /**
     * Looks up the user row's views by id from the doctor item layout.
     */
    private class ThreeViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView position;
        private ImageView friend_phone_btn;
        private ImageView friend_msg_btn;
        private RelativeLayout section_btn;

        public ThreeViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            position = (TextView) v.findViewById(R.id.position);
            friend_msg_btn = (ImageView) v.findViewById(R.id.friend_msg_btn);
            friend_phone_btn = (ImageView) v.findViewById(R.id.friend_phone_btn);
            section_btn = (RelativeLayout) v.findViewById(R.id.section_btn);
        }

        public void setName(String name){
            this.name.setText(name);
        }

        public void setPosition(String position){
            this.position.setText(position);
        }
    }
    /**
     * Only the back button is registered with this listener; it closes the activity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
        }
    }
    /**
     * Confirmation dialog showing the name and chosen number on two lines; confirming dismisses it
     * and calls call, while cancelling only dismisses. showTwoBtn is called after show.
     */
    private void showDialog(String name, final String phone){
        final SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage(name+"\n"+phone);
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
        // ACTION_DIAL with a tel: URI opens the dialer with the number filled in rather than
        // placing the call; FLAG_ACTIVITY_NEW_TASK starts it in a new task.
        Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phone));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Handles three actions: org refresh and org-modify refresh reset orgId to the starting id and
     * reload columns one and two, while user refresh reloads column three for whatever orgId is
     * current.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zenlevio.im.CONTACT_ORG_REFRESH")) {
                // 刷新机构
                NSLog.d(6,"刷新机构");
                // Resetting orgId is needed because a column click may have moved it; without
                // this, loadOne would list the children of the last clicked unit instead of the
                // starting org.
                orgId = id;
                loadOne();
            } else if (action.equals("com.zenlevio.im.CONTACT_USER_REFRESH")) {
                // 刷新用户
                NSLog.d(6,"刷新用户");
                loadThree();
            } else if (action.equals("com.zenlevio.im.CONTACT_ORG_MODIFY_REFRESH")) {
                // 机构修改后刷新用户
                NSLog.d(6,"机构修改刷刷新用户");
                orgId = id;
                loadOne();
            }
        }
    };
}
