/*
 * Shows the organizations the user can apply to join as a part-time member, leaving out any
 * already in the locally stored login organization list. onCreate builds the list view and loads
 * the data once, since pull-to-refresh is disabled. Tapping a row passes that organization's id
 * and name to ApplyJobDepartActivity. This screen also listens for the finish broadcast, so it
 * closes when the apply flow completes.
 */
package com.zenlevio.im.ui.work;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.AllOrganization;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.volley.ObjectResult;
import com.roamer.slidelistview.SlideBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ApplyJobOrgActivity extends BaseActivity implements View.OnClickListener {

    TextView back_btn;

    TextView center_tv;

    TextView line_web_btn;

    PullToRefreshSlideListView mPullToRefreshListView;
    ActivateOrgAdapter orgAdapter;
    /**
     * Shared with the adapter, which is given this same list both at construction and in refresh.
     */
    List<AllOrganization.Result> mList = new ArrayList<>();

    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_one);
        Master.getInstance().addAty(this);
        initView();

        requestAllOrgList();

        // The receiver comes from a field initializer, so it exists here; onDestroy unregisters
        // it.
        if (mFinishReceiver != null) {
            registerReceiver(mFinishReceiver, MsgBroadcast.finishFilter());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFinishReceiver != null) {
            unregisterReceiver(mFinishReceiver);
        }
    }

    /**
     * Closes the list when ApplyJobDepartActivity broadcasts the finish action after a successful
     * application.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn = (TextView) findViewById(R.id.back_btn);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);

        center_tv.setText("选择医院");
        line_web_btn.setVisibility(View.GONE);
        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));

        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);
        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.activateRecycler);
        mPullToRefreshListView.setShowIndicator(false);
        // With pull gestures disabled, requestAllOrgList in onCreate is the only load.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        orgAdapter = new ActivateOrgAdapter(this, mList);
        mPullToRefreshListView.setAdapter(orgAdapter);

        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the row through the parent view, and hands its name and id to the
                // department screen as "departName" and "orgId".
                AllOrganization.Result result = (AllOrganization.Result) parent.getItemAtPosition(position);
                Intent intent = new Intent(ApplyJobOrgActivity.this,ApplyJobDepartActivity.class);
                intent.putExtra("departName",result.getName());
                intent.putExtra("orgId",result.getId());
                startActivity(intent);
            }
        });

    }

    /*
    * 查找可以作为兼职申请的机构
    * */
    private void requestAllOrgList() {
        // When offline, the method returns before showing progress, leaving the list empty.
        if (!Master.getInstance().isNetworkActive()) {
            ToastUtil.showToast(this, "你的网络已断开");
            return;
        }
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        // The request body is an empty JSON object, "{}"; no token or user id is sent.
        StringAsyncHttpClient<AllOrganization.Result> client = new StringAsyncHttpClient<>();
        client.post(mConfig.FIND_TOPORGLIST, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<AllOrganization.Result>() {
            @Override
            public void onFailure(int errorNo, String errorMsg) {
                NSLog.d(6, errorMsg);
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(ApplyJobOrgActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<AllOrganization.Result> result, String response) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (result != null) {
                    if (result.getResultCode() == 0) {
                        mList.clear();
                        JSONObject jsonObject = JSON.parseObject(response);
                        // Here "result" is itself the array of organizations, unlike the
                        // department request, where it is an object.
                        JSONArray array = jsonObject.getJSONArray("result");
                        List<AllOrganization.Result> resultList = JSONArray.parseArray(array.toJSONString(), AllOrganization.Result.class);

                        // Organizations already in the login list are dropped. For example, if the
                        // server returns ids 1, 2 and 3 and the login list holds 2, only 1 and 3
                        // are shown.
                        List<Org> loginOrgList = Master.getInstance().dbCoreData.getLoginOrgList();

                        List<AllOrganization.Result> ResultListTmp = new ArrayList<>();
                        for (AllOrganization.Result resu : resultList){
                            // Each server entry is compared against every login organization, and
                            // the inner loop stops at the first id match.
                            boolean add = true;
                            for (Org org :loginOrgList){
                                if (org.getId() == resu.getId()){
                                    add = false;
                                    break;
                                }
                            }
                            if (add){
                                ResultListTmp.add(resu);
                            }
                        }

                        mList.addAll(ResultListTmp);
                        orgAdapter.refresh(mList);
                    }
                } else {
                    ToastUtil.showErrorData(ApplyJobOrgActivity.this);
                }
            }
        }, AllOrganization.Result.class);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    public class ActivateOrgAdapter extends SlideBaseAdapter {
        /**
         * The empty list is overwritten by the constructor, and then by each refresh call.
         */
        private List<AllOrganization.Result> mList = new ArrayList<>();
        private Context mContext;


        public ActivateOrgAdapter(Context context, List<AllOrganization.Result> list) {
            super(context);
            this.mContext = context;
            this.mList = list;
        }

        /**
         * Replaces the held reference instead of copying, so the activity and the adapter keep
         * sharing one list.
         */
        public void refresh(List<AllOrganization.Result> list) {
            this.mList = list;
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // A row's id is its position.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // New rows are built by the base adapter, using the layout from getFrontViewId.
                convertView = createConvertView(position);
            }
            TextView nameTv = ViewHolder.get(convertView, R.id.name);
            AllOrganization.Result entity = mList.get(position);

            // A null entry or null name leaves the name view's current text unchanged.
            if (entity != null) {
                if (entity.getName() != null) {
                    nameTv.setText(entity.getName());
                }
            }
            return convertView;
        }

        @Override
        public int getFrontViewId(int position) {
            return R.layout.activate_one_item;
        }

        /**
         * Returns 0 for both back views, so no layout id is supplied for a left or right back
         * view.
         */
        @Override
        public int getLeftBackViewId(int position) {
            return 0;
        }

        @Override
        public int getRightBackViewId(int position) {
            return 0;
        }
    }

}
