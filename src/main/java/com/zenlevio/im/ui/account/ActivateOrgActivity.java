/*
 * Lists the organizations in the region given by the intent's province, city and area, in pages of
 * 15, so the user can pick one for activation. Each page is requested from the org list endpoint.
 * Its ids and names are copied into ActivateUser items and appended to mList, and the adapter
 * redraws from that same list. Pull-down clears the list and reloads page 1, while pull-up asks
 * for the next page. Tapping a row opens ActivateOrgUserActivity with that item, and a finish
 * broadcast received while open closes this screen.
 */
package com.zenlevio.im.ui.account;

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
import com.zenlevio.im.bean.ActivateUser;
import com.zenlevio.im.bean.AllOrganization;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.volley.ObjectResult;
import com.roamer.slidelistview.SlideBaseAdapter;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.List;

public class ActivateOrgActivity extends BaseActivity implements View.OnClickListener {
    //控件
    TextView center_tv;
    TextView line_web_btn;
    TextView back_btn;

    /**
     * Shared with the adapter by reference; every page result is appended here, and the list is
     * cleared only by pull-down.
     */
    List<ActivateUser> mList = new ArrayList<>();
    ActivateOrgAdapter orgAdapter;
    private String province, city, area;
    PullToRefreshSlideListView mPullToRefreshListView;
    /**
     * A 1-based page index, incremented before each load-more request.
     */
    int pageNo = 1;
    int pageSize = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_one);
        initView();
        requestAllOrgList();

        // The receiver field is assigned during construction, so it is never null here and is
        // always registered; onDestroy unregisters it to match.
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

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the finish action closes the screen; which broadcasts arrive at all is decided
            // by the registered filter.
            if (intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };

    private void initView() {
        hideActionBar();
        province = getIntent().getStringExtra("province");
        city = getIntent().getStringExtra("city");
        area = getIntent().getStringExtra("area");
        //初始化组件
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
        orgAdapter = new ActivateOrgAdapter(this, mList);
        mPullToRefreshListView.setAdapter(orgAdapter);
        mPullToRefreshListView.setRefreshing();
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns ActivateUser items, so the cast holds. The item goes to the
                // next screen as the "org" extra, which compiles only if ActivateUser is
                // Parcelable or Serializable.
                ActivateUser allOrganizationUser = (ActivateUser) parent.getItemAtPosition(position);
                Intent intent = new Intent(ActivateOrgActivity.this, ActivateOrgUserActivity.class);
                intent.putExtra("org",allOrganizationUser);
                startActivity(intent);
            }
        });
        //结果下拉刷新and加载更多
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<SlideListView>() {
            // 下拉刷新
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<SlideListView> refreshView) {
                // Clearing before the request leaves the list empty until page 1 arrives; offline,
                // the empty list is re-bound and stays shown.
                pageNo = 1;
                mList.clear();
                requestAllOrgList();
            }

            // 上拉加载更多
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<SlideListView> refreshView) {
                // For example, after a first load of 15 rows, pageNo becomes 2 and the reply's
                // rows are appended after those 15.
                pageNo++;
                requestAllOrgList();
            }
        });
    }

    private void requestAllOrgList() {
        if (!Master.getInstance().isNetworkActive()) {
            ToastUtil.showToast(this, "你的网络已断开");
            // Without a network the spinner is stopped and the current list is re-bound, so the
            // rows already loaded stay visible.
            mPullToRefreshListView.onRefreshComplete();
            orgAdapter.refresh(mList);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("province", province);
        jsonObject.put("city", city);
        jsonObject.put("area", area);
        // The page index and size travel with the region fields, and those fields are null when
        // the intent lacked them.
        jsonObject.put("pageNo", pageNo);
        jsonObject.put("pageSize", pageSize);

        StringAsyncHttpClient<AllOrganization.Result> stringAsyncHttpClient = new StringAsyncHttpClient<>();
        stringAsyncHttpClient.post(mConfig.FIND_TOPORGLIST,
                jsonObject.toJSONString(),
                new StringAsyncHttpClient.Listener<AllOrganization.Result>() {

                    @Override
                    public void onSuccess(int code, ObjectResult<AllOrganization.Result> result, String responseString) {

                        if (mPullToRefreshListView != null) {
                            mPullToRefreshListView.onRefreshComplete();
                        }

                        // A null result shows the generic data error and leaves the list
                        // unchanged; the spinner was already stopped above.
                        if (result == null) {
                            ToastUtil.showErrorData(ActivateOrgActivity.this);
                            return;
                        }
                        if (result.getResultCode() == 0) {
                            //获取数据
                            JSONObject jsonObject = JSON.parseObject(responseString);
                            //处理数据
                            List<AllOrganization.Result> list = JSONArray.parseArray(jsonObject.getJSONArray("result").toJSONString(), AllOrganization.Result.class);
                            List<ActivateUser> buffer = new ArrayList<>();
                            // Only the id and name are copied into each ActivateUser.
                            for (AllOrganization.Result all : list) {
                                ActivateUser a = new ActivateUser();
                                a.setOrgId(all.getId());
                                a.setOrgName(all.getName());
                                buffer.add(a);
                            }

                            //显示数据
                            mList.addAll(buffer);
                            // Passing mList reassigns the adapter's list to that same object and
                            // notifies the view to redraw.
                            orgAdapter.refresh(mList);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        //显示界面
                        if (mPullToRefreshListView != null) {
                            mPullToRefreshListView.onRefreshComplete();
                        }
                    }
                }, AllOrganization.Result.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
        }

    }

    /**
     * A front-only slide adapter over ActivateUser items; it reads from the list it is given
     * rather than from a copy.
     */
    public class ActivateOrgAdapter extends SlideBaseAdapter {
        private Context mContext;
        private List<ActivateUser> mList = new ArrayList<>();

        public ActivateOrgAdapter(Context context, List<ActivateUser> list) {
            super(context);
            this.mContext = context;
            this.mList = list;
        }

        // 刷新
        public void refresh(List<ActivateUser> addrList) {
            mList = addrList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // New rows come from the base adapter's createConvertView; getFrontViewId names
                // activate_one_item as the row layout.
                convertView = createConvertView(position);
            }
            TextView name = ViewHolder.get(convertView, R.id.name); // 前布局显示的机构名
            ActivateUser activateUser = mList.get(position);
            // A row whose item or name is null keeps whatever text its recycled view already had.
            if(activateUser != null && activateUser.getOrgName() != null){
                name.setText(activateUser.getOrgName());
            }
            return convertView;
        }

        @Override
        public int getFrontViewId(int position) {
            return R.layout.activate_one_item;
        }

        /**
         * Neither side is given a back-view layout.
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
