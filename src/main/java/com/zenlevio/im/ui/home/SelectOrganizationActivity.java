/*
 * Lets the user pick a hospital organization as the target for a notice whose title and content
 * already sit in Master.notifyData, then posts it to the server. The list shows only organizations
 * whose ids appear in the stored manage-notice JSON and also in the login organization list.
 * Checkbox taps keep one selection in mOrgIdArray, keyed by adapter position. The confirm button
 * sends those ids, and on success a dialog broadcasts a finish action. That broadcast closes this
 * screen and any other screen listening through MsgBroadcast.finishFilter().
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectOrganizationActivity extends BaseActivity implements View.OnClickListener {


    ProgressDialog mProgressDialog;
    TextView back_btn, sure_btn, org_num;
    RelativeLayout bottom_rl;
    CustomRecyclerView organization_recycle_view;
    TextView center_tv, line_web_btn;
    /**
     * Backing list shared with OrganizationAdapter. It is only ever cleared and refilled in place,
     * so the adapter keeps seeing the same instance.
     */
    private ArrayList<Org> mList = new ArrayList<>();
    OrganizationAdapter organizationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_select_organization);
        Master.getInstance().addAty(this);
        initView();
        initData();
        // The receiver field is set at construction, so this check always passes. Registration
        // here is paired with the unregister in onDestroy.
        if (mFinishReceiver != null) {
            registerReceiver(mFinishReceiver, MsgBroadcast.finishFilter());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mFinishReceiver) {
            unregisterReceiver(mFinishReceiver);
        }
    }


    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));

        bottom_rl = (RelativeLayout) findViewById(R.id.bottom_rl);
        org_num = (TextView) findViewById(R.id.depart_num);
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        sure_btn.setOnClickListener(this);
        organization_recycle_view = (CustomRecyclerView) findViewById(R.id.organization_recycle_view);

        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText("选择医院");
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        line_web_btn.setOnClickListener(this);
        line_web_btn.setText("全选");
        // The select-all toggle starts hidden. Its label still switches between "全选" and "取消" in
        // onClick and in the checkbox handler, tracked by isAll.
        line_web_btn.setVisibility(View.GONE);
        LinearLayoutManager ms = new LinearLayoutManager(this);
        organization_recycle_view.setLayoutManager(ms);
        organizationAdapter = new OrganizationAdapter(mList);
        organization_recycle_view.setAdapter(organizationAdapter);

        organizationAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                Org org = mList.get(position);
                // SparseIntArray.get returns 0 for a position that was never put. A row counts as
                // already selected only when its stored id equals the org id at that position.
                // Otherwise the row opens SelectDepartmentActivity for that organization.
                if (mOrgIdArray.get(position) == org.getId()) {
                    ToastUtil.showToast(SelectOrganizationActivity.this, "你已选择对" + org.getName() + "全部发送");
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("departName", org.getName());
                    bundle.putInt("orgId", org.getId());
                    openActivity(SelectDepartmentActivity.class, bundle);
                }
            }
        });
    }


    private void setOrgGone() {
        bottom_rl.setVisibility(View.GONE);
        line_web_btn.setVisibility(View.GONE);
    }

    /**
     * Maps adapter position to selected org id, not org id to org id. Rebinding or refilling the
     * list does not remap it.
     */
    SparseIntArray mOrgIdArray = new SparseIntArray();
    List<Integer> mUserIdArray = new ArrayList<>();

    protected void initData() {
        // The -1 argument is passed through as is. The result is the pool the stored ids are
        // matched against.
        List<Org> listMyOrg = Master.getInstance().dbCoreData.getLoginOrgList(-1);
        List<Org> list = new ArrayList<>();
        String json = UserSp.getInstance(this).getManageNotice("");
        if (!TextUtils.isEmpty(json)) {
            // The stored value is expected to be a JSON array of integers. For example, "[5,3]"
            // with login orgs 3, 5 and 7 yields [org5, org3], following the JSON order. Ids with
            // no matching login org are skipped. A repeated id adds that org twice.
            List<Integer> intList = JSONArray.parseArray(json, Integer.class);
            Iterator<Integer> iterator = intList.iterator();
            while (iterator.hasNext()) {
                Integer myOrg = iterator.next();
                Iterator<Org> iterator1 = listMyOrg.iterator();
                while (iterator1.hasNext()) {
                    Org org = iterator1.next();
                    if (myOrg.equals(org.getId())) {
                        list.add(org);
                        break;
                    }
                }
            }
        }

        // When nothing matches or nothing is stored, the list and adapter are left untouched, so
        // the screen shows an empty list.
        if (list.size() > 0) {
            mList.clear();
            mList.addAll(list);
            organization_recycle_view.getAdapter().notifyDataSetChanged();
        }
    }


    private void sendOrgNotify() {
        // An empty selection stops here with a toast, so orgIds[0] below always has an element.
        if (mOrgIdArray.size() == 0) {
            ToastUtil.showToast(this, "请选择要发送的医院");
            return;
        }
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("type", 1);
        jsonObject.put("title", Master.getInstance().notifyData[0]);
        jsonObject.put("content", Master.getInstance().notifyData[1]);
        // valueAt walks keys in ascending position order. Positions 2→40 and 0→10 give orgIds [10,
        // 40], and noticeOrg becomes 10.
        int[] orgIds = new int[mOrgIdArray.size()];
        for (int i = 0; i < mOrgIdArray.size(); i++) {
            orgIds[i] = mOrgIdArray.valueAt(i);
        }
        jsonObject.put("orgIds", orgIds);
        jsonObject.put("userIds", mUserIdArray.toArray());
        jsonObject.put("noticeOrg", orgIds[0]);

        new StringAsyncHttpClient<Void>().post(mConfig.FIND_SENDNOTIFY, jsonObject.toJSONString(),
                new StringAsyncHttpClient.Listener<Void>() {
                    @Override
                    public void onFailure(int code, String msg) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        ToastUtil.showToast(SelectOrganizationActivity.this, msg);
                    }

                    @Override
                    public void onSuccess(int code, ObjectResult<Void> result, String msg) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        // Only code 0 opens the confirmation dialog. Any other code just dismisses
                        // the progress dialog without feedback.
                        if (code == 0) {
                            showDialog();
                        }
                    }
                }, Void.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.sure_btn:
                sendOrgNotify();
                break;
            case R.id.line_web_btn:
                // Flips between selecting every row and clearing every row. The isAll flag and the
                // button label are kept in step.
                if (!isAll) {
                    if (organizationAdapter != null) {
                        isAll = true;
                        line_web_btn.setText("取消");
                        organizationAdapter.selectAll();
                    }
                } else {
                    if (organizationAdapter != null) {
                        isAll = false;
                        line_web_btn.setText("全选");
                        organizationAdapter.selectNotAll();
                    }
                }
                break;
        }
    }

    boolean isAll = false;
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String a = intent.getAction();
            // Reacts only to this action string, including the one this screen broadcasts itself
            // after a successful send.
            if (a.equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };
    SelfDialog selfDialog;

    private void showDialog() {
        selfDialog = new SelfDialog(SelectOrganizationActivity.this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage("你所编辑的消息已发送给指定的医院");
        selfDialog.setSureOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                // Broadcasting before finish() closes the other listening screens as well as this
                // one.
                MsgBroadcast.broadcastFinish(SelectOrganizationActivity.this);
                finish();
            }
        });
        selfDialog.show();
        selfDialog.showOneBtn();
    }


    private class OrganizationViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView num;
        CheckBox checkBox;

        public OrganizationViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            num = (TextView) v.findViewById(R.id.num);
            checkBox = (CheckBox) v.findViewById(R.id.check_btn);
        }

        public void setName(String nameStr) {
            name.setText(nameStr);
        }

        public void setNum(String numStr) {
            num.setText(numStr);
        }
    }

    private class OrganizationAdapter extends BaseRecyclerAdapter<Org> {
        /**
         * Checked state per adapter position. Rows never put here read as unchecked.
         */
        private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();//记录选择的item位置

        public OrganizationAdapter(ArrayList<Org> obj) {
            super(obj);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_selcet_contact_expand_item, parent, false);
            OrganizationViewHolder holder = new OrganizationViewHolder(view);
            return holder;
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, final int position) {
            final Org result = obj.get(position);
            final OrganizationViewHolder organizationViewHolder = (OrganizationViewHolder) holder;
            organizationViewHolder.setName(result.getName());
            // Binding restores the checkbox from mSelectedPositions rather than from the recycled
            // view. Without this, a reused row would show a stale check.
            organizationViewHolder.checkBox.setChecked(isItemChecked(position));
            organizationViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unchecking removes the position from all three stores. The label then shows
                    // the remaining count, for example "0个医院".
                    if (isItemChecked(position)) {
                        setItemChecked(position, false);
                        mOrgIdArray.delete(position);
                        Master.getInstance().mSelectOrgList.delete(position);
                        org_num.setText( getSelectedItem().size() + "个医院");
                    } else {
                        // Checking a row first clears every other selection in this adapter and in
                        // mOrgIdArray, making the checkbox single-select. The label shows the
                        // chosen hospital's name instead of a count.
                        mOrgIdArray.clear();
                        mSelectedPositions.clear();
                        setItemChecked(position, true);
                        mOrgIdArray.put(position, result.getId());
                        Master.getInstance().mSelectOrgList.put(position, result.getId());
                        org_num.setText(result.getName());
                    }
                    notifyDataSetChanged();

                    // With single selection this is only true when the list holds exactly one org.
                    // In that case the toggle switches to its cancel state.
                    if (getSelectedItem().size() == getItemCount()) {
                        isAll = true;
                        line_web_btn.setText("取消");
                    }
                }
            });
        }

        /**
         * 判断item是否选中
         *
         * @param position
         * @return
         */
        private boolean isItemChecked(int position) {
            // SparseBooleanArray.get defaults to false for positions never set.
            return mSelectedPositions.get(position);
        }

        /**
         * 设置item选中或者不选中
         *
         * @param position
         * @param isChecked
         */
        private void setItemChecked(int position, boolean isChecked) {
            mSelectedPositions.put(position, isChecked);
        }

        /**
         * Returns the checked positions as strings. Callers here use only its size as the selected
         * count.
         */
        public ArrayList<String> getSelectedItem() {
            ArrayList<String> selectItems = new ArrayList<>();
            for (int i = 0; i < obj.size(); i++) {
                if (isItemChecked(i)) {
                    selectItems.add(i + "");
                }
            }
            return selectItems;
        }

        /**
         * Marks every position and records every org id in mOrgIdArray, so sendOrgNotify would
         * send all of them. Master.mSelectOrgList is not touched on this path.
         */
        public void selectAll() {
            for (int i = 0; i < obj.size(); i++) {
                Org result = obj.get(i);
                mOrgIdArray.put(i, result.getId());
                setItemChecked(i, true);
            }
            org_num.setText( getSelectedItem().size() + "个医院");
            notifyDataSetChanged();
        }

        /**
         * Clears the check and the id for each position in the list, leaving the count label at
         * zero.
         */
        public void selectNotAll() {
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, false);
                mOrgIdArray.delete(i);
            }
            org_num.setText( getSelectedItem().size() + "个医院");
            notifyDataSetChanged();
        }
    }
}
