/*
 * Lists the departments directly under one organization, whose id and name arrive as intent
 * extras, and lets the user send a request to join one of them as a part-time department. onCreate
 * reads the extras in initView and then calls requestOrgById, which replaces the contents of
 * mList; the adapter holds that same list. Tapping a row opens ApplyJobSectionActivity for that
 * department, while ticking a row's checkbox stores that row's id in mOrgIds, which sendApplyReq
 * sends. After a successful request, a dialog broadcasts the finish action, so this screen and any
 * others registered for it close.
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
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.AllOrganization;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;
import java.util.List;

public class ApplyJobDepartActivity extends BaseActivity implements View.OnClickListener {

    TextView back_btn;

    TextView center_tv;

    /**
     * Hidden in initView; this screen has no search.
     */
    ImageView msg_search_btn;        //控制右边搜索框显示不显示


    CustomRecyclerView departView;
    DepartAdapter departAdapter;
    private ArrayList<AllOrganization.Result.Childrens> mList = new ArrayList<>();

    SelfDialog selfDialog;

    ProgressDialog mProgressDialog;
    TextView sure_btn;
    int orgId;

    String departName;

    /**
     * Set to "申请" in initView, and switched to "取消" only when a checkbox tap leaves every row
     * selected.
     */
    TextView line_web_btn;        //申请按钮，全部选中时显示取消
    TextView depart_num;


    /**
     * Maps row position to department id. selectAll fills it and selectNotAll removes the same
     * positions; the apply request reads mOrgIds instead.
     */
    SparseIntArray mOrgIdArray = new SparseIntArray();
    /**
     * Holds at most one id, because each checkbox tap clears it before adding. sendApplyReq sends
     * element 0 as departId.
     */
    List<Integer> mOrgIds = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_apply_job_section);
        Master.getInstance().addAty(this);

        // Must run before requestOrgById, since orgId is read from the intent inside initView;
        // calling it later would request org 0.
        initView();

        requestOrgById(orgId);

        // The receiver is created by a field initializer, so it exists here. It is registered here
        // and unregistered in onDestroy, keeping the two calls paired.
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
     * Closes this screen when the finish broadcast sent from showDialog, here or in another
     * instance, arrives.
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
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        // Defaults to 0 when the extra is absent.
        orgId = getIntent().getIntExtra("orgId", 0);

        depart_num = (TextView) findViewById(R.id.depart_num);

        sure_btn = (TextView) findViewById(R.id.sure_btn);
        sure_btn.setOnClickListener(this);
        departView = (CustomRecyclerView) findViewById(R.id.depart_view);
        center_tv = (TextView) findViewById(R.id.center_tv);
        departName = getIntent().getStringExtra("departName");
        if (!TextUtils.isEmpty(departName)) {
            center_tv.setText(departName);
        } else {
            center_tv.setText("选择部门");
        }

        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        line_web_btn.setText("申请");

        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));

        back_btn = (TextView) findViewById(R.id.back_btn);
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        departView.setLayoutManager(layoutManager);

        departAdapter = new DepartAdapter(mList);
        departView.setAdapter(departAdapter);

        departAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                AllOrganization.Result.Childrens result = mList.get(position);
                Intent intent = new Intent(ApplyJobDepartActivity.this, ApplyJobSectionActivity.class);
                // Both branches put a JSON array string in the extra; a department without
                // sub-units gets an empty array, "[]".
                if (result.getChildrensX().size() == 0) {
                    ArrayList<Object> childrensXES = new ArrayList<>();
                    intent.putExtra("childrenX", JSON.toJSONString(childrensXES));
                } else {
                    intent.putExtra("childrenX", JSON.toJSONString(result.getChildrensX()));
                }

                intent.putExtra("sectionName", result.getName());
                intent.putExtra("departId", result.getId());
                intent.putExtra("orgId", orgId);
                startActivity(intent);
            }
        });
    }

    /*
    * 根据orgId获取组织架构
    * */
    private void requestOrgById(int orgId) {
        // When offline, the method returns before the progress dialog is shown, so the list stays
        // empty.
        if (!Master.getInstance().isNetworkActive()) {
            ToastUtil.showToast(this, "你的网络已断开");
            return;
        }
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("orgId", orgId);
        StringAsyncHttpClient<AllOrganization.Result> client = new StringAsyncHttpClient<>();
        // The typed result is used only for its null check and result code; the rows themselves
        // are parsed from the raw response text below.
        client.post(mConfig.FIND_ALLORG, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<AllOrganization.Result>() {
            @Override
            public void onFailure(int errorNo, String errorMsg) {
                NSLog.d(6, errorMsg);
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(ApplyJobDepartActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<AllOrganization.Result> result, String response) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (result != null) {
                    // A non-zero result code leaves the list unchanged and shows nothing.
                    if (result.getResultCode() == 0) {
                        mList.clear();
                        JSONObject jsonObj = JSON.parseObject(response);
                        // Here "result" is an object and its "childrens" array holds the
                        // departments, parsed into the same element type the adapter shows.
                        JSONArray jsonArray = jsonObj.getJSONObject("result").getJSONArray("childrens");
                        List<AllOrganization.Result.Childrens> childList = JSONArray.parseArray(jsonArray.toJSONString(), AllOrganization.Result.Childrens.class);
                        // The list is cleared and refilled in place rather than replaced, so the
                        // adapter, which holds this instance, sees the change after
                        // notifyDataSetChanged.
                        mList.addAll(childList);
                        departAdapter.notifyDataSetChanged();
                    }
                } else {
                    ToastUtil.showErrorData(ApplyJobDepartActivity.this);
                }
            }
        }, AllOrganization.Result.class);
    }


    /*
    * 申请加入兼职机构
    * */
    private void sendApplyReq() {
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("orgId", orgId);
        // Sends the department most recently ticked by checkbox; reaching here from line_web_btn
        // requires mOrgIds to be non-empty.
        jsonObject.put("departId", mOrgIds.get(0));
        jsonObject.put("sectionId", -1);
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<>();
        client.post(mConfig.ADD_ORG_APPLY, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int errorNo, String errorMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(ApplyJobDepartActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<Void> result, String response) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // The confirmation dialog appears only when statusCode is 0; any other value just
                // dismisses the progress dialog.
                if (statusCode == 0) {
                    showDialog();
                }
            }
        }, Void.class);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // This path checks the adapter's checked positions, whereas the line_web_btn path
            // checks mOrgIds; both then send the same request.
            case R.id.sure_btn:
                if (departAdapter != null) {
                    if (departAdapter.getSelectedItem().size() == 0) {
                        ToastUtil.showToast(this, "请选择需要发送的部门");
                        return;
                    }
                }
                sendApplyReq();
                break;
            case R.id.line_web_btn:
                // First rejects an empty department list, then rejects the case where no
                // department has been ticked.
                if (mList.size() == 0) {
                    ToastUtil.showToast(this, "没有可选择的兼职部门");
                    return;
                }
                if (mOrgIds.size() == 0){
                    ToastUtil.showToast(this, "请选择一个兼职部门");
                    return;
                }
                sendApplyReq();
                break;
        }
    }

    /**
     * Keeps selection by row position rather than by department, so the checked state refers to
     * whatever row sits at that index.
     */
    private class DepartAdapter extends BaseRecyclerAdapter<AllOrganization.Result.Childrens> {
        /**
         * Positions never put in the array read as false.
         */
        private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();

        public DepartAdapter(ArrayList<AllOrganization.Result.Childrens> obj) {
            super(obj);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_department_item, parent, false);
            return new DepartViewHolder(view);
        }

        private boolean isItemChecked(int position) {
            return mSelectedPositions.get(position);
        }

        private void setItemChecked(int position, boolean isChecked) {
            mSelectedPositions.put(position, isChecked);
        }

        /**
         * @return 返回已选的item
         */
        public ArrayList<String> getSelectedItem() {
            // Returns positions as strings; for example, if only row 2 is checked the result is
            // ["2"]. Callers use only its size.
            ArrayList<String> selectedItem = new ArrayList<>();
            for (int i = 0; i < obj.size(); i++) {
                if (isItemChecked(i)) {
                    selectedItem.add("" + i + "");
                }
            }
            return selectedItem;
        }

        public void selectAll() {
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, true);
                AllOrganization.Result.Childrens entity = obj.get(i);
                mOrgIdArray.put(i, entity.getId());
            }
            depart_num.setText(getSelectedItem().size() + "个部门");
            notifyDataSetChanged();
        }

        public void selectNotAll() {
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, false);
                mOrgIdArray.delete(i);
            }
            depart_num.setText(getSelectedItem().size() + "个部门");
            notifyDataSetChanged();
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {

            final AllOrganization.Result.Childrens entity = obj.get(position);
            DepartViewHolder vh = (DepartViewHolder) holder;
            vh.setName(entity.getName());

            vh.checkBox.setChecked(isItemChecked(position));
            // Single choice: every row is unchecked, then the tapped one is checked. With 3 rows,
            // tapping row 1 leaves positions 0 and 2 false and position 1 true, so the label reads
            // "1个部门".
            vh.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //点击选择框，切换选择框的选中状态
                    for (int i = 0; i < getItemCount(); i++) {
                        setItemChecked(i, false);
                    }
                    setItemChecked(position, true);

                    mOrgIds.clear();
                    mOrgIds.add(entity.getId());
                    depart_num.setText(getSelectedItem().size() + "个部门");
                    notifyDataSetChanged();

                    // Since exactly one row is checked after this tap, the count equals the item
                    // count only when the adapter holds a single row.
                    if (getSelectedItem().size() == getItemCount()) {
                        isAll = true;
                        line_web_btn.setText("取消");
                    }

                }
            });
        }

        public void refresh() {

        }
    }

    boolean isAll = false;

    /**
     * The member count and right arrow are hidden, so each row shows only the name and the
     * checkbox.
     */
    private class DepartViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView member;
        CheckBox checkBox;
        ImageView right_1;

        public DepartViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            member = (TextView) itemView.findViewById(R.id.member);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_btn);
            right_1 = (ImageView) itemView.findViewById(R.id.right_1);
            member.setVisibility(View.GONE);
            right_1.setVisibility(View.GONE);
        }

        public void setName(String name) {
            this.name.setText(name);
        }
    }


    /**
     * A single-button dialog. Confirming broadcasts the finish action, so other screens registered
     * for it, such as the organization list, close too, and then this screen finishes.
     */
    private void showDialog() {
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage("你申请的兼职机构已发送，请等候审批");
        selfDialog.setSureOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                MsgBroadcast.broadcastFinish(ApplyJobDepartActivity.this);
                finish();
            }
        });
        selfDialog.show();
        selfDialog.showOneBtn();
    }
}
