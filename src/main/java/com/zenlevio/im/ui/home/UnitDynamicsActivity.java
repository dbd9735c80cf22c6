/*
 * Shows news items for one organization, whose id arrives as the "orgId" extra. onCreate builds
 * the views, then requestData shows a progress dialog and posts a JSON body of access token, user
 * id and orgId to FIND_UNITDYNAMICES. The callback dismisses the dialog and either shows the error
 * text as a toast or replaces mList with the returned items. Tapping an item opens
 * UnitDynamicsDetailActivity with its title, id and the orgId; the web button opens the
 * organization's site in WebActivity.
 */
package com.zenlevio.im.ui.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.home.NotifyDetail;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;
import com.zenlevio.im.volley.ArrayResult;

import java.util.ArrayList;

public class UnitDynamicsActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    TextView center_tv;
    ImageView msg_search_btn;
    UnitDynamicsAdapter unitDynamicsAdapter;
    CustomRecyclerView unit_dynamics_view;
    ProgressDialog mProgressDialog;
    /**
     * Passed to the adapter and read by position in item clicks; a successful request refills this
     * same instance.
     */
    private ArrayList<NotifyDetail.Result> mList = new ArrayList<>();
    int orgId;
    String hospital_name;
    TextView line_web_btn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_unit_dynamics);
        Master.getInstance().addAty(UnitDynamicsActivity.this);
        initView();
        requestData();
    }

    private void initView() {
        hideActionBar();
        // A missing extra gives orgId 0, which is then sent to the server and used in URLs
        // unchanged.
        orgId = getIntent().getIntExtra("orgId", 0);
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        String name = getIntent().getStringExtra("name");

        unit_dynamics_view = findViewById(R.id.unit_dynamics_view);
        line_web_btn = findViewById(R.id.line_web_btn);
        center_tv = findViewById(R.id.center_tv);
        msg_search_btn = findViewById(R.id.msg_search_btn);
        back_btn = findViewById(R.id.back_btn);
        line_web_btn.setOnClickListener(this);
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        center_tv.setOnClickListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        unit_dynamics_view.setLayoutManager(manager);
        unitDynamicsAdapter = new UnitDynamicsAdapter(mList);
        unit_dynamics_view.setAdapter(unitDynamicsAdapter);
        unitDynamicsAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // position indexes mList directly, so this relies on mList matching the rows the
                // adapter shows.
                NotifyDetail.Result result = mList.get(position);
                //                    传递详情的功能链接
                Bundle bundle = new Bundle();
                bundle.putString("title",result.getTitle());
                bundle.putInt("id",result.getId());
                bundle.putInt("orgId",orgId);
                // UnitDynamicsDetailActivity reads these three keys back by the same names, with 0
                // as the default for the two ints.
                openActivity(UnitDynamicsDetailActivity.class,bundle);
            }
        });
        }
    /**
     * 根据机构的id获取单位动态
     */
    private void requestNotifyByOrgId(int mOrgId) {
        // The three fields are serialized into one JSON object string to form the request body.
        JSONObject object = new JSONObject();
        object.put("accessToken",Master.getInstance().mAccessToken);
        object.put("userId",Master.getInstance().mLoginUser.getUserId());
        object.put("orgId", mOrgId);
        ArrayAsyncHttpClient<NotifyDetail.Result> arrayAsyncHttpClient = new ArrayAsyncHttpClient<NotifyDetail.Result>();
        arrayAsyncHttpClient.post(mConfig.FIND_UNITDYNAMICES, object.toJSONString(), new  ArrayAsyncHttpClient.Listener<NotifyDetail.Result>(){
            @Override
            public void onFailure(int errorNo, String strMsg) {
                // Both callbacks dismiss the dialog shown in requestData, so it closes whichever
                // way the request ends.
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(UnitDynamicsActivity.this, strMsg);
            }

            @Override
            public void onSuccess(int resultCode, ArrayResult<NotifyDetail.Result> result) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // Contents are replaced, not appended, so a repeated request never duplicates
                // rows.
                mList.clear();
                mList.addAll(result.getData());
                unit_dynamics_view.getAdapter().notifyDataSetChanged();
            }
        },NotifyDetail.Result.class);
    }

    protected void requestData() {
        // Called only from onCreate; this screen has no other refresh path.
        ProgressDialogUtil.show(mProgressDialog);
        requestNotifyByOrgId(orgId);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.line_web_btn:
                                String accesstToken = Master.getInstance().mAccessToken;
                                String userId = Master.getInstance().mLoginUser.getUserId();
                                // Plain concatenation with no separators added, so any separators
                                // must come from the config strings. Example: orgId 12 and user id
                                // "u1" give MICRO_WEBSITE + "12" + RT2 + TOKENSTR + token +
                                // USERIDSTR + "u1".
                                String url = mConfig.MICRO_WEBSITE+orgId+mConfig.RT2+Master.getInstance().getConfig().TOKENSTR+accesstToken+Master.getInstance().getConfig().USERIDSTR + userId;
                                Intent intent = new Intent(UnitDynamicsActivity.this,WebActivity.class);
                                intent.putExtra("url",url);
                                intent.putExtra("title","");
                                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /****************************************** RecycleView Adapter & ViewHolder ****************************************/
    private class UnitDynamicsAdapter extends BaseRecyclerAdapter<NotifyDetail.Result> {

        public UnitDynamicsAdapter(ArrayList<NotifyDetail.Result> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_unit_dynamics_item, parent, false);
            UnitDynamicsViewHolder viewHolder = new UnitDynamicsViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            NotifyDetail.Result result = obj.get(position);
            UnitDynamicsViewHolder viewHolder = (UnitDynamicsViewHolder) holder;
            // Each row shows only the title and createTime, with the date string shown as received
            // and not reformatted.
            viewHolder.setContent(result.getTitle());
            viewHolder.setDate(result.getCreateTime());
        }
    }

    /**
     * Looks up its two TextViews once at creation, so binding only has to set their text.
     */
    private class UnitDynamicsViewHolder extends RecyclerView.ViewHolder {

        private TextView content;
        private TextView date;

        public UnitDynamicsViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.content);
            date = (TextView) itemView.findViewById(R.id.date);
        }

        public void setContent(String content) {
            this.content.setText(content);
        }

        public void setDate(String date) {
            this.date.setText(date);
        }
    }
}
