/*
 * Lets the user pick members of one organization and send them a notification whose title, content
 * and target organization ids come from shared state on Master. On create, it reads cId, hId and
 * sectionName from the intent, builds the list, and posts a request for the users of cId, keeping
 * only rows whose delete flag is not positive. Checkbox taps and the select-all toggle update the
 * adapter's position-to-checked map and mUserIdArray together, and refresh the "N个用户" count. The
 * confirm button posts the notify request with the collected user ids. On result code 0 it shows a
 * one-button dialog that sends a finish broadcast and closes the screen, and a receiver registered
 * in onCreate also closes it when that broadcast arrives.
 */
package com.zenlevio.im.ui.home;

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
import com.zenlevio.im.bean.OrganizationUser;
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

public class SelectNotifyUserActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    TextView center_tv;
    ImageView msg_search_btn;
    TextView depart_num;
    TextView sure_btn;
    CustomRecyclerView departView;
    TextView line_web_btn;

    DepartAdapter departAdapter;
    private ArrayList<OrganizationUser.Result> mList = new ArrayList<>();
    /**
     * Organization id whose users are listed; it is 0 when the intent has no "cId" extra.
     */
    int cId;
    /**
     * Read from the intent's "hId" extra in initView and sent unchanged as "noticeOrg" in the
     * notify request.
     */
    int hId = 0;
    ProgressDialog mProgressDialog;
    // key: list position, value: user id of the selected user
    SparseIntArray mUserIdArray = new SparseIntArray();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_department);

        Master.getInstance().addAty(this);

        // initView must run first, because the request callback uses mProgressDialog and
        // departView's adapter, which are only created there.
        initView();
        requestData();


        // The receiver field is assigned at declaration, so it is registered here with
        // MsgBroadcast.finishFilter(); onDestroy unregisters it under the same check.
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

    private void initView() {
        hideActionBar();
        // A single dialog instance is shared by the user-list request and the notify request; each
        // shows it and dismisses it in both callbacks.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        cId = getIntent().getIntExtra("cId", 0);
        hId = getIntent().getIntExtra("hId", 0);


        depart_num = findViewById(R.id.depart_num);
        // The count label starts at zero and is rewritten from getSelectedItem().size() after
        // every selection change.
        depart_num.setText(0 + "个用户");


        sure_btn = findViewById(R.id.sure_btn);
        sure_btn.setOnClickListener(this);

        departView = findViewById(R.id.depart_view);


        center_tv = findViewById(R.id.center_tv);
        sectionName = getIntent().getStringExtra("sectionName");
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, and either one
        // falls back to the default title.
        if (!TextUtils.isEmpty(sectionName)){
            center_tv.setText(sectionName);
        }else {
            center_tv.setText("选择联系人");
        }
        msg_search_btn = findViewById(R.id.msg_search_btn);
        // The search button is hidden, and onClick has no case for its id, so a click on it
        // reaches the default branch and does nothing.
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = findViewById(R.id.line_web_btn);
        // This button works as the select-all toggle; its label switches between 全选 and 取消
        // together with isAll.
        line_web_btn.setText("全选");

        back_btn = findViewById(R.id.back_btn);
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        departView.setLayoutManager(manager);
        // The adapter wraps mList itself, so appending to mList and calling notifyDataSetChanged
        // shows new rows without building a new adapter.
        departAdapter = new DepartAdapter(mList);
        departView.setAdapter(departAdapter);


    }

    protected void requestData() {
        requestUserByOrgId(cId);

    }


    /**
     * 根据机构id拿用户
     */
    private void requestUserByOrgId(int orgId) {
        String userId = Master.getInstance().mLoginUser.getUserId();

        // When offline, only a toast is shown: no request is sent, the dialog is not shown, and
        // the list stays empty.
        if (!Master.getInstance().isNetworkActive()) {       //断网时提示
            ToastUtil.showToast(this, "你的网络已断开");

        } else {  //显示正在加载
            ProgressDialogUtil.show(mProgressDialog);

            JSONObject object = new JSONObject();
            object.put("accessToken", Master.getInstance().mAccessToken);
            object.put("userId", userId);
            object.put("orgId", orgId);


            // The body carries accessToken, the logged-in userId and orgId; the callback reads the
            // rows from the raw resultString rather than from the typed result.
            new StringAsyncHttpClient<OrganizationUser>().post(Master.getInstance().getConfig().FIND_USERBYORGID, object.toJSONString(), new StringAsyncHttpClient.Listener<OrganizationUser>() {


                @Override
                public void onFailure(int statusCode, String errorMsg) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    ToastUtil.showToast(SelectNotifyUserActivity.this, errorMsg);

                }

                @Override
                public void onSuccess(int resultCode, ObjectResult<OrganizationUser> result, String resultString) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    // A null result gives an error toast, while a non-zero result code leaves the
                    // list unchanged with no message beyond dismissing the dialog.
                    if (result != null) {
                        if (result.getResultCode() == 0) {//result success
                            // The "flag" object and the "result" array are parsed separately from
                            // the raw JSON text; only the array feeds the list.
                            JSONObject jsonObject = JSON.parseObject(resultString);
                            OrganizationUser.Flag flag = JSONObject.parseObject(jsonObject.getJSONObject("flag").toJSONString(), OrganizationUser.Flag.class);
                            List<OrganizationUser.Result> resultList = JSONArray.parseArray(jsonObject.getJSONArray("result").toJSONString(), OrganizationUser.Result.class);

                            List<OrganizationUser.Result> userList = new ArrayList<>();
                            userList.clear();

                            for (OrganizationUser.Result organizationUser : resultList) {
                                // Rows with delFlag above 0 are dropped, so delete flags 0, 1 and
                                // 0 leave two users.
                                if (organizationUser.getDelFlag() > 0) {
                                    continue;
                                }


                                userList.add(organizationUser);
                            }
                            // The rows are appended rather than replacing the list; requestData is
                            // only called once, from onCreate.
                            mList.addAll(userList);
                            departView.getAdapter().notifyDataSetChanged();
                            NSLog.d(6, "用户列表-->" + JSON.toJSONString(userList));
                        }
                    } else {
                        ToastUtil.showErrorData(SelectNotifyUserActivity.this);
                    }
                }
            }, OrganizationUser.class);

        }
    }



    /**
     * Checked state is kept per list position in mSelectedPositions, and obj is indexed by the
     * same positions, so positions are the link between rows, checks and mUserIdArray.
     */
    private class DepartAdapter extends BaseRecyclerAdapter<OrganizationUser.Result> {

        private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();
        private boolean mIsSelectable = false;

        public DepartAdapter(ArrayList<OrganizationUser.Result> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {

            final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_department_item, parent,
                    false);
            return new DepartViewHolder(v);
        }

        /**
         * 某项是否选中
         */
        private boolean isItemChecked(int position) {
            // SparseBooleanArray.get returns false for a position never set, so every row starts
            // unchecked.
            return mSelectedPositions.get(position);
        }


        private void setItemChecked(int position, boolean isChecked) {
            mSelectedPositions.put(position, isChecked);
        }
        /**
         * The result holds positions as strings, not user ids; callers here only use its size.
         */
        public ArrayList<String> getSelectedItem() {
            //遍历 集合中的结果
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0; i < obj.size(); i++) {
                if (isItemChecked(i)) {
                    items.add("" + i);
                }
            }
            return items;
        }
        /**
         * 全选
         */
        public void selectAll() {
            // Marks every row and stores each user's id under its position, so three users give
            // keys 0, 1 and 2 and the label "3个用户".
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, true);
                OrganizationUser.Result organizationUser = obj.get(i);
                mUserIdArray.put(i, organizationUser.getUserId());
            }
            depart_num.setText(getSelectedItem().size() + "个用户");
            notifyDataSetChanged();
        }

        /**
         * 全不选
         */
        public void selectNotAll() {
            // Clears each position in both maps, so mUserIdArray ends up empty and the label shows
            // 0.
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, false);
                mUserIdArray.delete(i);

            }
            depart_num.setText(getSelectedItem().size() + "个用户");
            notifyDataSetChanged();
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, final int position) {
            // The position and user are captured for this bind; a recycled holder gets a new
            // listener on every bind, so a tap always toggles the row currently shown.
            final OrganizationUser.Result aUser = obj.get(position);
            final DepartViewHolder departViewHolder = (DepartViewHolder) holder;
            departViewHolder.setName(aUser.getName());




            // The checkbox is reset from the stored state on each bind, because a recycled view
            // would otherwise keep the previous row's check mark.
            departViewHolder.checkBox.setChecked(isItemChecked(position));

            departViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both maps are toggled in step, so the keys of mUserIdArray always match the
                    // checked positions.
                    if (isItemChecked(position)) {
                        setItemChecked(position, false);
                        mUserIdArray.delete(position);
                    } else {
                        setItemChecked(position, true);
                        mUserIdArray.put(position, aUser.getUserId());
                    }

                    depart_num.setText(getSelectedItem().size() + "个用户");
                    notifyDataSetChanged();

                    // Once every row has been checked one by one, the toggle flips to 取消 so its
                    // next press clears all; unchecking a row does not flip it back here.
                    if (getSelectedItem().size() == getItemCount()) {
                        isAll = true;
                        line_web_btn.setText("取消");
                    }
                }
            });


        }
    }

    private class DepartViewHolder extends RecyclerView.ViewHolder {
        private TextView name;

        CheckBox checkBox;

        public DepartViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            checkBox = itemView.findViewById(R.id.check_btn);
        }

        public void setName(String nameValue) {
            name.setText(nameValue);
        }
    }


    /**
     * The notification is sent as type 2, with title and content taken from Master.notifyData[0]
     * and [1].
     */
    private void sendOrgNotify() {
        ProgressDialogUtil.show(mProgressDialog);

        JSONObject param = new JSONObject();
        param.put("accessToken", Master.getInstance().mAccessToken);
        param.put("userId", Master.getInstance().mLoginUser.getUserId());
        param.put("type", 2);
        param.put("title", Master.getInstance().notifyData[0]);
        param.put("content", Master.getInstance().notifyData[1]);


        // SparseIntArray iterates keys in ascending order, so checked positions 2 and 0 produce
        // user ids in the order position 0, then position 2.
        int[] userIds = new int[mUserIdArray.size()];
        for (int i = 0; i < mUserIdArray.size(); i+=1) {
            userIds[i] = mUserIdArray.valueAt(i);
        }
        param.put("userIds", userIds);


        // The org ids merge Master's selected organization, department and section lists in that
        // order, each entry passed through Integer.valueOf.
        List<Integer> orgList = new ArrayList<>();
        for (int i = 0; i < Master.getInstance().mSelectOrgList.size(); i++) {
            orgList.add(Integer.valueOf(Master.getInstance().mSelectOrgList.get(i)));
        }
        for (int i = 0; i < Master.getInstance().mSelectDepList.size(); i++) {
            orgList.add(Integer.valueOf(Master.getInstance().mSelectDepList.get(i)));
        }
        for (int i = 0; i < Master.getInstance().mSelectSecList.size(); i++) {
            orgList.add(Integer.valueOf(Master.getInstance().mSelectSecList.get(i)));
        }
        param.put("orgIds", orgList);
        param.put("noticeOrg", hId);

        new StringAsyncHttpClient<Void>().post(mConfig.FIND_SENDNOTIFY, param.toJSONString(),
                new StringAsyncHttpClient.Listener<Void>() {
                    @Override
                    public void onFailure(int statusCode, String errorMsg) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        ToastUtil.showToast(SelectNotifyUserActivity.this, errorMsg);
                    }

                    @Override
                    public void onSuccess(
                            int resultCode, ObjectResult<Void> result, String resultString) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        // The confirmation dialog appears only for result code 0; other codes just
                        // dismiss the progress dialog.
                        if (resultCode == 0) {
                            showDialog();

                        }
                    }
                }, Void.class);
    }

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action other than the finish action is ignored.
            if (action.equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };

    /**
     * Tracks whether the toggle is in its "clear all" state; onClick and the per-row check flip
     * it.
     */
    boolean isAll = false;
    String sectionName;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.line_web_btn:

                // The flag and label are switched before the adapter call, and the press is
                // ignored if the adapter does not exist yet.
                if (!isAll) {
                    if (departAdapter != null) {
                        isAll = true;
                        line_web_btn.setText("取消");
                        departAdapter.selectAll();
                    }
                } else {
                    if (departAdapter != null) {
                        isAll = false;
                        line_web_btn.setText("全选");
                        departAdapter.selectNotAll();
                    }
                }
                break;
            case R.id.sure_btn:
                if (departAdapter != null) {
                    // An empty selection shows a toast and returns before any request is sent.
                    if (departAdapter.getSelectedItem().size() == 0) {
                        ToastUtil.showToast(this, "请选择需要发送的用户");
                        return;
                    }
                }
                sendOrgNotify();


                break;
            default:
                break;
        }
    }

    SelfDialog selfDialog;

    /**
     * Confirming closes the dialog, sends the finish broadcast through MsgBroadcast, and then
     * finishes this activity.
     */
    private void showDialog(){
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage("你所编辑的消息已发送给指定的用户");
        selfDialog.setSureOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                MsgBroadcast.broadcastFinish(SelectNotifyUserActivity.this);
                finish();

            }
        });

        selfDialog.show();
        selfDialog.showOneBtn();
    }
}
