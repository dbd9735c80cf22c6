/*
 * Lists the sections passed in as a JSON array and lets the user pick one to apply to as a
 * part-time section. initView parses the intent extras and fills the adapter. Ticking a row's
 * checkbox makes it the only checked row and stores its id in mOrgIds, which sendApplyReq sends as
 * sectionId along with the orgId and departId extras. On a zero result code a one-button dialog
 * confirms the request, and confirming it broadcasts a finish signal and closes the screen. A
 * receiver registered in onCreate also closes the screen when it gets the finish action.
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

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.AllOrganization.Result.Childrens.ChildrensX;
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

public class ApplyJobSectionActivity extends BaseActivity implements View.OnClickListener {
    ProgressDialog mProgressDialog;
    TextView back_btn;
    TextView center_tv;
    TextView line_web_btn;
    ImageView msg_search_btn;
    /**
     * Backing list for the adapter, filled once in initView from the childrenX extra.
     */
    private ArrayList<ChildrensX> mList = new ArrayList<>();
    DepartAdapter departAdapter;
    CustomRecyclerView departView;
    /**
     * Maps adapter position to that row's section id. selectAll fills it and selectNotAll removes
     * entries one by one; the checkbox handler never touches it.
     */
    SparseIntArray mOrgIdArray = new SparseIntArray();
    SelfDialog selfDialog;
    TextView depart_num, sure_btn;
    String childrenxStr;
    int orgId, departId;
    String sectionName;
    /**
     * Holds at most one section id, because the checkbox handler clears it before adding.
     * sendApplyReq reads index 0, so it must be non-empty before that call.
     */
    List<Integer> mOrgIds = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_apply_job_section);
        Master.getInstance().addAty(this);
        initView();
        // Registration here is paired with the unregister in onDestroy. Dropping the register
        // would make unregisterReceiver throw, and dropping the unregister would leak the
        // receiver.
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
            String action = intent.getAction();
            // Compares against a literal action string; any other action delivered through the
            // filter is ignored.
            if (action.equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };

    private void initView() {
        hideActionBar();
        // childrenX is a JSON array of ChildrensX objects, parsed with fastjson into the rows
        // shown.
        childrenxStr = getIntent().getStringExtra("childrenX");
        List<ChildrensX> childrensXs = JSONArray.parseArray(childrenxStr, ChildrensX.class);
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        // Both ids default to 0 when the extras are absent and are forwarded unchanged in the
        // apply request.
        orgId = getIntent().getIntExtra("orgId", 0);
        departId = getIntent().getIntExtra("departId", 0);
        depart_num = (TextView) findViewById(R.id.depart_num);
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        sure_btn.setOnClickListener(this);
        departView = (CustomRecyclerView) findViewById(R.id.depart_view);
        center_tv = (TextView) findViewById(R.id.center_tv);
        sectionName = getIntent().getStringExtra("sectionName");
        if (!TextUtils.isEmpty(sectionName)) {
            center_tv.setText(sectionName);
        } else {
            center_tv.setText("选择部门");
        }
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        // The title-bar action button doubles as the apply button; its label switches between 申请
        // and 取消 in onClick and in the row checkbox handler.
        line_web_btn.setText("申请");
        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));
        back_btn = (TextView) findViewById(R.id.back_btn);

        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);

        LinearLayoutManager manager;
        manager = new LinearLayoutManager(this);
        departView.setLayoutManager(manager);
        departAdapter = new DepartAdapter(mList);
        departView.setAdapter(departAdapter);
        // Row taps are ignored; selection happens only through the checkbox listener set in
        // onBindVH.
        departAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View item) {
            }
        });
        // Rows are added after the adapter is attached, so notifyDataSetChanged is needed for the
        // RecyclerView to bind them.
        mList.addAll(childrensXs);
        departAdapter.notifyDataSetChanged();
    }


    /**
     * Posts the apply request for the checked section. sectionId comes from mOrgIds.get(0), so
     * this must only run after onClick has confirmed a selection; an empty list would throw
     * IndexOutOfBoundsException.
     */
    private void sendApplyReq() {
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("orgId", orgId);
        jsonObject.put("departId", departId);
        jsonObject.put("sectionId", mOrgIds.get(0));
        StringAsyncHttpClient<Void> httpClient = new StringAsyncHttpClient<>();
        httpClient.post(mConfig.ADD_ORG_APPLY, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int errorCode, String errMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(ApplyJobSectionActivity.this, errMsg);
            }

            @Override
            public void onSuccess(int code, ObjectResult<Void> result, String resultMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // A nonzero code only hides the progress dialog; no message is shown and the
                // screen stays open.
                if (code == 0) {
                    showDialog();
                }
            }
        }, Void.class);
    }

    @Override
    public void onClick(View item) {
        switch (item.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.line_web_btn:
                // Once every row is checked the button reads 取消 and clears the choice instead.
                if (isAll) {
                    isAll = false;
                    mOrgIds.clear();
                    departAdapter.selectNotAll();
                    line_web_btn.setText("申请");
                    return;
                }
                // Checks run in order: no rows at all, then no row picked, so the user gets the
                // more specific message.
                if (mList.size() == 0) {
                    ToastUtil.showToast(this, "没有可选择的兼职部门");
                    return;
                }
                if (mOrgIds.size() == 0) {
                    ToastUtil.showToast(this, "请选择一个兼职部门");
                    return;
                }
                sendApplyReq();
                break;
            case R.id.sure_btn:
                // This button tests the adapter's checked positions rather than mOrgIds. The
                // checkbox handler sets both together, so either test shows that a section was
                // picked.
                if (departAdapter != null && departAdapter.getSelectedItem().size() == 0) {
                    ToastUtil.showToast(this, "请选择需要发送的部门");
                    return;
                }
                sendApplyReq();
                break;
        }
    }

    /**
     * Shown only after a successful apply. Its single confirm button sends the finish broadcast
     * before finishing, so any receiver registered for it, including this activity's, can close
     * its screen.
     */
    private void showDialog() {
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage("你申请的兼职机构已发送，请等候审批");
        selfDialog.setSureOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                MsgBroadcast.broadcastFinish(ApplyJobSectionActivity.this);
                finish();
            }
        });
        selfDialog.show();
        selfDialog.showOneBtn();
    }

    /**
     * Set from the row click and cleared by the 取消 button. Since a click leaves exactly one row
     * checked, this becomes true only when the list holds a single item.
     */
    boolean isAll = false;

    private class DepartViewHolder extends RecyclerView.ViewHolder {
        private TextView name, member;
        CheckBox checkBox;
        ImageView right_1;

        public DepartViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            member = (TextView) v.findViewById(R.id.member);
            checkBox = (CheckBox) v.findViewById(R.id.check_btn);
            right_1 = (ImageView) v.findViewById(R.id.right_1);

            // The member count and arrow views are hidden so each row shows only the name and
            // checkbox.
            member.setVisibility(View.GONE);
            right_1.setVisibility(View.GONE);
        }

        public void setName(String text) {
            name.setText(text);
        }
    }


    /**
     * Tracks checked rows by adapter position in mSelectedPositions, not by section id, so
     * positions follow mList order.
     */
    private class DepartAdapter extends BaseRecyclerAdapter<ChildrensX> {
        private boolean mIsSelectable = false;
        private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();

        public DepartAdapter(ArrayList<ChildrensX> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(R.layout.fragment_message_home_department_item, parent, false);
            return new DepartViewHolder(view);
        }

        private boolean isItemChecked(int ids) {
            // SparseBooleanArray returns false for a key never set, so untouched rows read as
            // unchecked.
            return mSelectedPositions.get(ids);
        }

        private void setItemChecked(int ids, boolean checked) {
            mSelectedPositions.put(ids, checked);
        }

        /**
         * 返回选中项位置的列表
         */
        public ArrayList<String> getSelectedItem() {
            // Returns checked positions as strings; with rows 0 and 2 of three checked, the result
            // is "0" and "2".
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < obj.size(); i++) {
                if (isItemChecked(i)) {
                    list.add(i + "");
                }
            }
            return list;
        }

        /**
         * Checks every row and stores each row's section id in mOrgIdArray under its position. The
         * count label then reads, for three rows, 3个部门. mOrgIds is left unchanged.
         */
        public void selectAll() {
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, true);
                ChildrensX item = obj.get(i);
                mOrgIdArray.put(i, item.getId());
            }
            depart_num.setText(getSelectedItem().size() + "个部门");
            notifyDataSetChanged();
        }


        /**
         * Removes every check and mapping, so the label reads 0个部门; onClick clears mOrgIds before
         * calling this.
         */
        public void selectNotAll() {
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, false);
                mOrgIdArray.delete(i);
            }
            depart_num.setText(getSelectedItem().size() + "个部门");
            notifyDataSetChanged();
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, final int position) {
            final ChildrensX item = obj.get(position);
            DepartViewHolder p = (DepartViewHolder) holder;
            p.setName(item.getName());
            // The checkbox state is set again on every bind because holders are recycled and would
            // otherwise keep another row's tick.
            p.checkBox.setChecked(isItemChecked(position));
            p.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single choice: every position is cleared before this one is set, so the
                    // label shows one department. Clicking a box that is already checked unticks
                    // it on screen, but the handler marks it checked again and the rebind from
                    // notifyDataSetChanged restores the tick.
                    for (int i = 0; i < getItemCount(); i++) {
                        setItemChecked(i, false);
                    }
                    setItemChecked(position, true);
                    mOrgIds.clear();
                    mOrgIds.add(item.getId());
                    depart_num.setText(getSelectedItem().size() + "个部门");
                    notifyDataSetChanged();
                    if (getSelectedItem().size() == getItemCount()) {
                        isAll = true;
                        line_web_btn.setText("取消");
                    }

                }
            });

        }
    }
}
