/*
 * Lists organisations matching the filters and name passed in the launching intent, loading them
 * page by page from the server and appending each page to one shared list. initView reads the
 * filters and wires the list, then onCreate fires the first request for page 0; pulling up from
 * the end of the list bumps pageNum and requests the next page. Results with a positive delete
 * flag are dropped before being shown. Tapping an organisation opens its micro-site in WebActivity
 * with the user's token and id in the URL.
 */
package com.zenlevio.im.ui.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.HospitalOrganization;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.volley.ArrayResult;
import com.roamer.slidelistview.SlideBaseAdapter;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.List;

public class SearchOrgActivity extends BaseActivity implements View.OnClickListener {

    TextView center_tv;
    ImageView msg_search_btn;
    ImageView more_btn;
    TextView back_btn;

    PullToRefreshSlideListView mPullToRefreshListView;
    OrgAdapter orgAdapter;

    /**
     * Region and category filters from the intent; searchOrg rewrites each "不选" or empty value to
     * an empty string in place, so later pages send the same normalised values.
     */
    String pStr,cStr,aStr,proStr,comStr,name;
    /**
     * The same list object is handed to OrgAdapter, so appending here and calling
     * notifyDataSetChanged is how new rows reach the screen.
     */
    List<HospitalOrganization.Result> mList = new ArrayList<>();

    /**
     * Zero-based page index sent as pageNo; it only advances on a pull-to-refresh and is rolled
     * back when that request fails.
     */
    int pageNum = 0;
    int pageSize = 20;

    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_search_person_list);
        Master.getInstance().addAty(this);
        initView();
        // Must follow initView, which creates the progress dialog, reads the intent filters and
        // finds the list view that searchOrg and its callbacks use.
        searchOrg();
    }

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        pStr = getIntent().getStringExtra("pStr");
        cStr = getIntent().getStringExtra("cStr");
        aStr = getIntent().getStringExtra("aStr");
        proStr = getIntent().getStringExtra("proStr");
        comStr = getIntent().getStringExtra("comStr");
        name = getIntent().getStringExtra("name");

        center_tv = (TextView)findViewById(R.id.center_tv);
        msg_search_btn = (ImageView)findViewById(R.id.msg_search_btn);
        more_btn = (ImageView)findViewById(R.id.more_btn);
        back_btn = (TextView)findViewById(R.id.back_btn);
        more_btn.setVisibility(View.GONE);;
        msg_search_btn.setVisibility(View.GONE);;
        back_btn.setOnClickListener(this);;
        center_tv.setText("找机构");

        orgAdapter = new OrgAdapter(this, mList);
        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.pull_refresh_list);
        mPullToRefreshListView.getRefreshableView().setAdapter(orgAdapter);

        mPullToRefreshListView.setShowIndicator(false);
        // Only pull-up from the end is enabled, so a refresh here means loading the next page,
        // never reloading from page 0.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SlideListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<SlideListView> refreshView) {
                pageNum ++;
                searchOrg();
            }
        });

        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is looked up through the list view's adapter rather than indexed into
                // mList directly.
                HospitalOrganization.Result bean = (HospitalOrganization.Result) adapterView.getItemAtPosition(i);

                String accessToken = Master.getInstance().mAccessToken;
                String userId = Master.getInstance().mLoginUser.getUserId();

                // Built by plain concatenation: site base, organisation id, the RT2 segment, then
                // the token and user id each after its config prefix.
                String url = mConfig.MICRO_WEBSITE + bean.getId() + mConfig.RT2 + Master.getInstance().getConfig().TOKENSTR + accessToken + Master.getInstance().getConfig().USERIDSTR + userId;

                Intent intent = new Intent(SearchOrgActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "");
                startActivity(intent);
                // logged without the access token
                NSLog.d(6,"微官网--->" + mConfig.MICRO_WEBSITE + bean.getId());
            }
        });
    }

    private void searchOrg() {
        // Shown for every request, including later pages; both callbacks dismiss it.
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("accessToken", Master.getInstance().mAccessToken);

        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        if(TextUtils.isEmpty(pStr) || pStr.equals("不选")){
            pStr = "";
        }
        jsonObject.put("province", pStr);

        if(TextUtils.isEmpty(cStr) || cStr.equals("不选")){
            cStr = "";
        }
        jsonObject.put("city", cStr);

        if(TextUtils.isEmpty(aStr) || aStr.equals("不选")){
            aStr = "";
        }

        jsonObject.put("area", aStr);
        if(TextUtils.isEmpty(proStr) || proStr.equals("不选")){
            proStr = "";
        }

        jsonObject.put("occupation",proStr);

        if(TextUtils.isEmpty(comStr) || comStr.equals("不选")){
            comStr = "";
        }
        jsonObject.put("occupationItem", comStr);
        // The name is sent as received from the intent, without the "不选" normalisation applied to
        // the filters.
        jsonObject.put("name",name);
        jsonObject.put("pageNo", pageNum);
        jsonObject.put("pageSize", pageSize);

        // logged without the access token
        JSONObject logObject = (JSONObject) jsonObject.clone();
        logObject.remove("accessToken");
        NSLog.d(10, JSON.toJSONString(logObject));
        new ArrayAsyncHttpClient<HospitalOrganization.Result>().post(Master.getInstance().getConfig().FIND_QUERYOERGANIZATION, jsonObject.toJSONString(), new ArrayAsyncHttpClient.Listener<HospitalOrganization.Result>() {
            @Override
            public void onFailure(int paramInt, String paramString) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(SearchOrgActivity.this, paramString);
                // Undo the increment from onRefresh so the next pull retries the same page; the
                // guard keeps the first page at 0.
                if (pageNum > 0) {
                    pageNum--;
                }
                // Ends the pull animation so the user can pull again.
                mPullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(int paramInt, ArrayResult<HospitalOrganization.Result> paramArrayResult) {
                NSLog.d(10, JSON.toJSONString(paramArrayResult.getData()));
                ProgressDialogUtil.dismiss(mProgressDialog);
                mPullToRefreshListView.onRefreshComplete();
                // Non-empty page: keep entries whose delete flag is 0 or less and append them;
                // e.g. a page of 20 with 3 flagged adds 17 rows. Even if every entry is filtered
                // out, pageNum stays advanced.
                if(paramArrayResult.getData() != null && paramArrayResult.getData().size() > 0){
                    List<HospitalOrganization.Result> user = new ArrayList<>();
                    for(HospitalOrganization.Result result : paramArrayResult.getData()){
                        if(result.getDelFlag() > 0){
                            continue;
                        }
                        user.add(result);
                    }
                    mList.addAll(user);
                    orgAdapter.notifyDataSetChanged();
                }else if(paramArrayResult.getData() != null && paramArrayResult.getData().size() == 0){
                    ToastUtil.showToast(SearchOrgActivity.this, "没有更多数据了");
                }
            }
        },HospitalOrganization.Result.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    /**
     * Renders each organisation as one row showing only its name, reading from the list it was
     * constructed with.
     */
    public class OrgAdapter extends SlideBaseAdapter {
        private List<HospitalOrganization.Result> mList = new ArrayList<>();

        public OrgAdapter(Context context, List<HospitalOrganization.Result> objects) {
            super(context);
            // Replaces the field's initial empty list, so adapter and activity share one list.
            mList = objects;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are created only when no recycled view is offered; a reused row just gets its
            // name text replaced.
            if (convertView == null) {
                convertView = createConvertView(position);
            }

            TextView hospital_name = (TextView) ViewHolder.get(convertView, R.id.hospital_name);

            hospital_name.setText(mList.get(position).getName());
            return convertView;
        }

        @Override
        public int getFrontViewId(int position) {
            // Every row uses the same front layout, whatever its position.
            return R.layout.fragment_message_home_item;
        }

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
