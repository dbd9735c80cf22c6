/*
 * Lets the user pick departments under the organization given by the "cId" extra and send the
 * notification whose title and content an earlier screen stored in Master.notifyData. Checking a
 * row's box records its list position mapped to the org id in both mOrgIdArray and Master's
 * mSelectSecList. Tapping a row instead opens SelectNotifyUserActivity for that department, unless
 * the row is already checked. On confirm, sendOrgNotify merges Master's mSelectOrgList and
 * mSelectDepList with this screen's checked ids and posts them. A successful post shows a dialog
 * whose button broadcasts the finish action, closing this screen and any other that listens for
 * it.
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

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;
import java.util.List;

public class SelectSectionActivity extends BaseActivity implements View.OnClickListener {

    ProgressDialog mProgressDialog;// 发送通知时的进度条
    TextView depart_num;
    TextView sure_btn;
    CustomRecyclerView departView;

    TextView center_tv;
    TextView line_web_btn;
    TextView back_btn;
    ImageView msg_search_btn;

    private ArrayList<ContactOrg> mList = new ArrayList<>();
    private DepartAdapter departAdapter;

    //选中的科室Array
    SparseIntArray mOrgIdArray = new SparseIntArray();
    /**
     * Sent as the userIds array in sendOrgNotify; this class only reads it.
     */
    List<Integer> mUserIdArray = new ArrayList<>();

    String sectionName;//科室名字
    /**
     * Parent organization id from the "cId" extra (0 when absent); requestData loads its child
     * orgs from the local database.
     */
    int cId;

    /**
     * From the "hId" extra (0 when absent); forwarded unchanged to SelectNotifyUserActivity and
     * sent as noticeOrg.
     */
    int hId;

    SelfDialog selfDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_department);
        Master.getInstance().addAty(this);
        initView();
        requestData();
        // The field initializer has already run, so the receiver is set here; it is registered in
        // onCreate and unregistered in onDestroy so the two calls stay paired.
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
            // Only the exact finish action closes the screen; the same action is sent from
            // showDialog.
            if (intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };

    private void initView() {
        hideActionBar();
        // Created once here and reused: sendOrgNotify shows it and both HTTP callbacks dismiss it.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));

        cId = getIntent().getIntExtra("cId", 0);
        hId = getIntent().getIntExtra("hId", 0);

        depart_num = (TextView) findViewById(R.id.depart_num);
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        sure_btn.setOnClickListener(this);

        departView = (CustomRecyclerView) findViewById(R.id.depart_view);

        center_tv = (TextView) findViewById(R.id.center_tv);
        sectionName = getIntent().getStringExtra("sectionName");
        // Falls back to a fixed title when the extra is null or empty.
        if (!TextUtils.isEmpty(sectionName)) {
            center_tv.setText(sectionName);
        } else {
            center_tv.setText("选择联系人");
        }

        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        // The search icon is hidden and the right-hand text button becomes the select-all / cancel
        // toggle handled in onClick.
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        line_web_btn.setText("全选");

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
            public void onItemClick(int pos, View view) {
                ContactOrg org = mList.get(pos);
                // SparseIntArray.get returns 0 for a missing key, so an unchecked row compares 0
                // with its id. A checked row holds its own id and gets the toast instead of
                // drilling down. Example: row 2 with id 15 checked gives get(2) = 15, equal to the
                // id, so only the toast shows.
                if (mOrgIdArray.get(pos) == org.getId()) {
                    ToastUtil.showToast(SelectSectionActivity.this
                            , "你已选择对" + org.getName() + "全部发送");
                    return;
                } else {
                    // The tapped org's id becomes the next screen's cId, so it can list that
                    // department's members, while hId passes through unchanged.
                    Bundle b = new Bundle();
                    b.putString("sectionName", org.getName());
                    b.putInt("cId", org.getId());
                    b.putInt("hId", hId);
                    openActivity(SelectNotifyUserActivity.class, b);
                }


            }
        });
    }

    /**
     * Mirrors the toggle button's label: true shows "取消", false shows "全选". onClick sets it, and
     * so does a checkbox click once every row is checked.
     */
    boolean isAll = false;

    /**
     * Reads the child orgs synchronously and appends them to mList, the list handed to the adapter
     * in initView. It must run after initView, because it calls departView.getAdapter().
     */
    protected void requestData() {
        List<ContactOrg> departMents = Master.getInstance().dbCoreData.getContactOrgList(cId);
        mList.addAll(departMents);
        departView.getAdapter().notifyDataSetChanged();
    }


    /**
     * Builds the JSON body from Master's access token, user id and stored notification text.
     * Posting uses the selections gathered across the previous screens and this one.
     */
    private void sendOrgNotify() {
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject param = new JSONObject();
        param.put("accessToken", Master.getInstance().mAccessToken);
        param.put("userId", Master.getInstance().mLoginUser.getUserId());
        param.put("type", 2);
        param.put("title", Master.getInstance().notifyData[0]);
        param.put("content", Master.getInstance().notifyData[1]);

        // Ids are appended in order: earlier org picks, then department picks, then this screen's
        // checked rows. Repeated ids are kept as they are.
        List<Integer> orgIds = new ArrayList<>();
        for (int i = 0; i < Master.getInstance().mSelectOrgList.size(); i++) {
            orgIds.add(Master.getInstance().mSelectOrgList.get(i));
        }

        for (int i = 0; i < Master.getInstance().mSelectDepList.size(); i++) {
            orgIds.add(Master.getInstance().mSelectDepList.get(i));
        }

        // 键是列表位置，不一定连续，按下标取值
        for (int i = 0; i < mOrgIdArray.size(); i++) {
            orgIds.add(mOrgIdArray.valueAt(i));
        }
        param.put("orgIds", orgIds);
        param.put("userIds", mUserIdArray.toArray());
        param.put("noticeOrg", hId);


        StringAsyncHttpClient<Void> httpClient = new StringAsyncHttpClient<>();
        // Both callbacks dismiss the progress dialog first. A failure shows the server text as a
        // toast; a success with a nonzero code only dismisses.
        httpClient.post(mConfig.FIND_SENDNOTIFY, param.toJSONString(),
                new StringAsyncHttpClient.Listener<Void>() {
                    @Override
                    public void onFailure(int errCode, String result) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        ToastUtil.showToast(SelectSectionActivity.this, result);
                    }

                    @Override
                    public void onSuccess(int code, ObjectResult<Void> result, String str) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        if (code == 0) {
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
            case R.id.line_web_btn:
                // Each press flips isAll and the label, and checks or clears every row through the
                // adapter.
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
                // Sending is refused while no checkbox is ticked. The adapter's checked positions
                // and mOrgIdArray are changed together, so this count matches what gets sent.
                if (departAdapter != null && departAdapter.getSelectedItem().size() == 0) {
                    ToastUtil.showToast(this, "请选择需要发送的部门");
                    return;
                }
                sendOrgNotify();
                break;
        }


    }

    /**
     * Holds one row's name label and checkbox; the checkbox listener is attached in onBindVH, not
     * here.
     */
    private class DepartViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        CheckBox checkBox;

        public DepartViewHolder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.name);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_btn);
        }

        public void setName(String nameStr) {
            name.setText(nameStr);
        }
    }


    /**
     * Tracks checked rows by list position in mSelectedPositions, iterating the adapter's items
     * (obj). Every change of a checked flag is mirrored into mOrgIdArray and Master's
     * mSelectSecList under the same position key.
     */
    private class DepartAdapter extends BaseRecyclerAdapter<ContactOrg> {

        private boolean mIsSelectable = false;
        private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();

        public DepartAdapter(ArrayList<ContactOrg> items) {
            super(items);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int type) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_department_item, parent, false);
            return new DepartViewHolder(v);
        }

        private boolean isItemChecked(int position) {
            // SparseBooleanArray returns false for positions never set, so new rows start
            // unchecked.
            return mSelectedPositions.get(position);
        }

        private void setItemChecked(int position, boolean isChecked) {
            mSelectedPositions.put(position, isChecked);
        }

        /**
         * Returns the checked positions as strings; callers use only the size. Example: rows 0, 2
         * and 4 of five checked gives ["0","2","4"], so the label reads "3个部门".
         */
        public ArrayList<String> getSelectedItem() {
            ArrayList<String> items = new ArrayList<>();
            for (int i = 0; i < obj.size(); i++) {
                if (isItemChecked(i)) {
                    items.add(i + "");
                }
            }
            return items;
        }

        /**
         * Checks every row and records each position's org id in both id maps, then refreshes the
         * count label and the rows.
         */
        public void selectAll() {
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, true);
                ContactOrg org = obj.get(i);
                mOrgIdArray.put(i, org.getId());

                Master.getInstance().mSelectSecList.put(i, org.getId());

            }
            depart_num.setText(getSelectedItem().size() + "个部门");
            notifyDataSetChanged();
        }

        /**
         * Unchecks every row and deletes each position from both id maps, so the count label drops
         * to 0.
         */
        public void selectNotAll() {
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, false);
                mOrgIdArray.delete(i);

                Master.getInstance().mSelectSecList.delete(i);

            }
            depart_num.setText(getSelectedItem().size() + "个部门");
            notifyDataSetChanged();
        }


        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            final ContactOrg org = obj.get(position);
            final DepartViewHolder dHolder = (DepartViewHolder) holder;
            dHolder.setName(org.getName());

            // Reapplied on every bind because row views are recycled; without it a reused row
            // would show the previous row's check state.
            dHolder.checkBox.setChecked(isItemChecked(position));
            dHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the same three stores as selectAll / selectNotAll, but for this one
                    // position.
                    if (isItemChecked(position)) {
                        setItemChecked(position, false);
                        mOrgIdArray.delete(position);

                        Master.getInstance().mSelectSecList.delete(position);


                    } else {
                        setItemChecked(position, true);
                        mOrgIdArray.put(position, org.getId());

                        Master.getInstance().mSelectSecList.put(position, org.getId());

                    }
                    depart_num.setText(getSelectedItem().size() + "个部门");
                    notifyDataSetChanged();
                    // When the last unchecked row is ticked, the toggle switches to its cancel
                    // state, so the next press clears everything.
                    if (getSelectedItem().size() == getItemCount()) {
                        isAll = true;
                        line_web_btn.setText("取消");
                    }
                }
            });


        }
    }

    /**
     * Single-button confirmation shown after a successful send; the button dismisses it,
     * broadcasts finish, then closes this activity.
     */
    private void showDialog() {
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage("你所编辑的消息已发送给指定的科室");
        selfDialog.setSureOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                MsgBroadcast.broadcastFinish(SelectSectionActivity.this);
                finish();
            }
        });
        selfDialog.show();
        selfDialog.showOneBtn();
    }
}
