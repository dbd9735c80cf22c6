/*
 * Lists the part-time applications for one organization and lets the user open any of them for
 * review. requestData posts the organization id, the user's access token and the user id, then
 * replaces the contents of mList with the returned ApplyOrg records and refreshes the list. The
 * same request runs on creation and again whenever the refresh broadcast arrives, so a review done
 * on another screen shows up here. The adapter reads mList directly, and item clicks index into
 * it, so both always see the same rows.
 */
package com.zenlevio.im.ui.work;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ApplyOrg;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;
import com.zenlevio.im.volley.ArrayResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行审批 - 兼职
 */
public class ApplyPartTimeOrgListActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    TextView center_tv;
    //执行搜索按钮
    ImageView msg_search_btn;
    TextView line_web_btn;

    CustomRecyclerView notify_manage_recycle_view;

    int orgId;

    ProgressDialog mProgressDialog;
    //适配器
    ApplyOrgManageAdapter applyOrgManageAdapter;
    ArrayList<ApplyOrg> mList = new ArrayList<>();
    SelfDialog selfDialog;

    private BroadcastReceiver mApplyRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the apply-refresh action triggers a reload; any other action delivered through
            // the same filter is ignored.
            if (action.equals("com.zenlevio.im.action_refresh_apply")){
                requestData();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_notify_manage);
        Master.getInstance().addAty(this);
        initView();
        requestData();
        // Registering in onCreate and unregistering in onDestroy ties the receiver to the
        // activity's whole lifetime; unregistering a receiver that was never registered would
        // throw.
        if (mApplyRefreshReceiver != null){
            registerReceiver(mApplyRefreshReceiver,MsgBroadcast.applyFilter());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mApplyRefreshReceiver != null){
            unregisterReceiver(mApplyRefreshReceiver);
        }
    }

    private void initView() {
        hideActionBar();
        // A missing extra yields 0, and that value is still sent to the server as the orgId.
        orgId = getIntent().getIntExtra("orgId",0);
        // Created once and reused by every requestData call: shown before the request and
        // dismissed in both callbacks.
        mProgressDialog = ProgressDialogUtil.init(ApplyPartTimeOrgListActivity.this, null, getString(R.string.please_wait), true);
        notify_manage_recycle_view = (CustomRecyclerView) findViewById(R.id.notify_manage_recycle_view);
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText("审批管理");
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        // The search and web buttons are hidden; they still get this activity as click listener,
        // but onClick handles only back_btn, so clicks on them do nothing.
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        line_web_btn.setVisibility(View.GONE);
        back_btn = (TextView) findViewById(R.id.back_btn);
        //监听执行搜索按钮
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        //监听line_web_btn
        line_web_btn.setOnClickListener(this);
        LinearLayoutManager ms = new LinearLayoutManager(this);
        //设置列表形式
        notify_manage_recycle_view.setLayoutManager(ms);
        //实例化一个Adapter
        applyOrgManageAdapter = new ApplyOrgManageAdapter(mList);
        //设置Adapter
        notify_manage_recycle_view.setAdapter(applyOrgManageAdapter);
        applyOrgManageAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Positions come from the adapter built on mList, so this returns the clicked
                // row's record, which is passed whole as the "applyOrg" extra to the detail
                // screen.
                ApplyOrg applyOrg = mList.get(position);
                Intent intent = new Intent(ApplyPartTimeOrgListActivity.this, ApplyPartTimeOrgActivity.class);
                intent.putExtra("applyOrg",applyOrg);
                startActivity(intent);
            }
        });
    }

    /**
     * Posts accessToken, userId and orgId as a JSON body to ORG_APPLY_LIST and parses the reply as
     * a list of ApplyOrg. It may run several times, and each success replaces the whole list
     * rather than appending.
     */
    protected void requestData() {
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        String userId = Master.getInstance().mLoginUser.getUserId();
        jsonObject.put("userId",userId);
        jsonObject.put("orgId",orgId);
        ArrayAsyncHttpClient<ApplyOrg> arrayAsyncHttpClient = new ArrayAsyncHttpClient<ApplyOrg>();

        arrayAsyncHttpClient.post(mConfig.ORG_APPLY_LIST, jsonObject.toJSONString(), new ArrayAsyncHttpClient.Listener<ApplyOrg>() {
            @Override
            public void onFailure(int errCode, String message) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // Every failure shows the same "no new approvals" toast and leaves the current
                // rows on screen.
                ToastUtil.showToast(ApplyPartTimeOrgListActivity.this,"暂无新的审批");
            }

            @Override
            public void onSuccess(int errCode, ArrayResult<ApplyOrg> result) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // A non-zero errCode only closes the dialog; the old rows stay.
                if (errCode == 0){
                    List<ApplyOrg> data = result.getData();
                    // Clearing and refilling in place keeps the same list object the adapter
                    // holds; for example, 3 old rows and 2 new ones leave exactly 2.
                    mList.clear();
                    mList.addAll(data);
                    notify_manage_recycle_view.getAdapter().notifyDataSetChanged();
                }
            }
        }, ApplyOrg.class);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn :
                finish();
                break;
        }
    }

    /**
     * Holds the row's views, looked up once when the row is inflated, so binding does not search
     * the layout again.
     */
    private class NotifyManageViewHolder extends RecyclerView.ViewHolder {

        private ImageView img;
        private TextView name;
        private TextView applyOrg;
        private TextView applyState;
        private RelativeLayout apply_rl_btn ;

        public NotifyManageViewHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
            name = (TextView) itemView.findViewById(R.id.name);
            applyOrg = (TextView) itemView.findViewById(R.id.applyOrg);
            applyState = (TextView) itemView.findViewById(R.id.applyState);
            apply_rl_btn = (RelativeLayout) itemView.findViewById(R.id.apply_rl_btn);
        }
    }

    //0-未审批 1-通过 2-不通过
    private class ApplyOrgManageAdapter extends BaseRecyclerAdapter<ApplyOrg> {
        /**
         * Receives mList itself, so changes made by requestData appear after notifyDataSetChanged.
         */
        public ApplyOrgManageAdapter(ArrayList<ApplyOrg> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.org_apply_manage_list_item, parent, false);
            return new NotifyManageViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            ApplyOrg o = obj.get(position);
            // A null entry leaves the row unbound.
            if (null == o) {
                return;
            }
            NotifyManageViewHolder holder1 = (NotifyManageViewHolder) holder;
            holder1.name.setText(o.getUserName());
            // Uses the most complete name chain available, joined without separators: org "A",
            // department "B" and an empty section give "AB"; an empty department drops the section
            // too, giving "A".
            if (!TextUtils.isEmpty(o.getOrgName()) && !TextUtils.isEmpty(o.getDepartName())
                    && !TextUtils.isEmpty(o.getSectionName())) {
                holder1.applyOrg.setText(o.getOrgName()+o.getDepartName()+o.getSectionName());
            }else if (!TextUtils.isEmpty(o.getOrgName()) && !TextUtils.isEmpty(o.getDepartName())){
                holder1.applyOrg.setText(o.getOrgName()+o.getDepartName());
            }else if (!TextUtils.isEmpty(o.getOrgName())){
                holder1.applyOrg.setText(o.getOrgName());
            }
            // Statuses 0, 1 and 2 each set both text and colour; any other value changes neither.
            if (o.getStatus() == 0){
                holder1.applyState.setText("未审批");
                holder1.applyState.setTextColor(getResources().getColor(R.color._999999));
            }else if (o.getStatus() == 1){
                holder1.applyState.setText("已通过");
                holder1.applyState.setTextColor(getResources().getColor(R.color._20c786));
            }else if (o.getStatus() == 2){
                holder1.applyState.setText("未通过");
                holder1.applyState.setTextColor(getResources().getColor(R.color.my_red));
            }

            // Loads the applicant's avatar by user id, with the default icon as placeholder.
            ImgHelper.startNetWork(o.getUserId(),false,R.drawable.default_user_icon,holder1.img,true,true,true);
        }
    }

}
