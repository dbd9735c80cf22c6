/*
 * Lets the user choose departments and users of one organization unit and sends them a
 * notification. The screen lists the unit's child departments from the local database, then
 * appends the unit's users, which are fetched from the server. Tapping a department row opens this
 * screen again for that department. Selections are held in two places that are kept in step: the
 * adapter's position-to-checked array and the activity's mMap, which maps a position to its row.
 * The sure button checks the adapter's count, while sendOrgNotify builds its payload from mMap.
 * After a successful send, a dialog broadcasts the finish action that mFinishReceiver listens for.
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
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.bean.DepartAndUser;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectDepartmentActivity extends BaseActivity implements View.OnClickListener {
    TextView depart_num;
    TextView sure_btn;
    CustomRecyclerView departView;
    TextView center_tv;
    ImageView msg_search_btn;
    TextView line_web_btn;//全选
    TextView back_btn;
    DepartAdapter departAdapter;
    /**
     * Read from the "orgId" extra, and 0 when the extra is absent. It picks the child departments
     * and users to load, and it is sent as noticeOrg.
     */
    Integer orgId;
    String departName;
    ProgressDialog mProgressDialog;
    /**
     * Selected rows keyed by adapter position. Checkbox clicks, select-all and select-none update
     * it alongside mSelectedPositions. It is emptied whenever a department row is opened, so a
     * send covers only the level on screen.
     */
    Map<Integer, DepartAndUser> mMap = new HashMap<>();
    /**
     * The same list instance backs DepartAdapter, so rows added here appear after
     * notifyDataSetChanged. Department rows come first and user rows are appended once the server
     * replies.
     */
    List<DepartAndUser> mList = new ArrayList<>();
    SelfDialog selfDialog;
    /**
     * Closes this screen when the finish action arrives. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.zenlevio.im.action_finish"))
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_department);
        Master.getInstance().addAty(this);
        departName = getIntent().getStringExtra("departName");
        orgId = getIntent().getIntExtra("orgId",0);
        initView();
        // Must run after initView, because requestData adds to mList and calls
        // departView.getAdapter(), which initView sets.
        requestData();
        if(mFinishReceiver != null)
            registerReceiver(mFinishReceiver, MsgBroadcast.finishFilter());
        NSLog.d(6, "----"+departName+","+orgId);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance reloads for the new department. Both collections are cleared before
        // initView builds a fresh adapter, so no selection from the previous level survives.
        departName = intent.getStringExtra("departName");
        orgId = intent.getIntExtra("orgId",0);
        mList.clear();
        mMap.clear();
        initView();
        requestData();
        NSLog.d(6, departName+","+orgId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mFinishReceiver != null) {
            unregisterReceiver(mFinishReceiver);
        }
    }

    private void initView(){
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        depart_num = (TextView)findViewById(R.id.depart_num);
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        sure_btn.setOnClickListener(this);
        departView = (CustomRecyclerView)findViewById(R.id.depart_view);
        center_tv = (TextView) findViewById(R.id.center_tv);
        if(!TextUtils.isEmpty(departName)){
            center_tv.setText(departName);
        }
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = (TextView)findViewById(R.id.line_web_btn);
        line_web_btn.setText("全选");
        back_btn = (TextView)findViewById(R.id.back_btn);

        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);


        LinearLayoutManager manager = new LinearLayoutManager(this);
        departView.setLayoutManager(manager);
        departAdapter = new DepartAdapter(mList);
        departView.setAdapter(departAdapter);
        // Department rows carry a real orgId, and user rows carry -1 (set in refreshUI). Only
        // department rows can be opened.
        departAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                DepartAndUser u = mList.get(position);
                if(u.getOrgId() != -1) {
                    //清空已选中的部门或用户
                    Iterator<Map.Entry<Integer, DepartAndUser>> entries = mMap.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<Integer, DepartAndUser> next = entries.next();
                        //直接删除当前值
                        entries.remove();
                    }
                    // selectNotAll also clears every checked position and resets the count text to
                    // zero.
                    departAdapter.selectNotAll();
                    isAll = false;
                    line_web_btn.setText("全选");
                    Bundle b = new Bundle();
                    b.putString("departName", u.getName());
                    b.putInt("orgId", u.getOrgId());
                    // The new screen reads these two extras, so its list shows this department's
                    // children and users.
                    openActivity(SelectDepartmentActivity.class, b);
                    NSLog.d(6, JSON.toJSONString(u));
                }else{
                    ToastUtil.showToast(SelectDepartmentActivity.this, "请选择部门");
                }
            }
        });
    }
    /**
     * Posts accessToken, userId and orgId. When resultCode is 0, the raw json "result" array is
     * parsed again, and entries with delFlag above 0 are dropped before the rest are appended. On
     * failure the server message is shown as a toast. A null result shows a generic error. Any
     * other resultCode only dismisses the progress dialog.
     */
    private void requestUserByOrgId(int orgId){
        final String userId=Master.getInstance().mLoginUser.getUserId();
        // When offline it returns before the progress dialog is shown, so the list keeps only the
        // department rows.
        if(!Master.getInstance().isNetworkActive()) {
            ToastUtil.showToast(this, "你的网络已断开");
            return;
        }
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject object = new JSONObject();
        object.put("accessToken", Master.getInstance().mAccessToken);
        object.put("userId", userId);
        object.put("orgId", orgId);
        new StringAsyncHttpClient<OrganizationUser>().post(
                Master.getInstance().getConfig().FIND_USERBYORGID,
                object.toJSONString(),
                new StringAsyncHttpClient.Listener<OrganizationUser>() {
                    @Override
                    public void onFailure(
                            int errorCode,
                            String message) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        ToastUtil.showToast(SelectDepartmentActivity.this,
                                message);
                    }

                    @Override
                    public void onSuccess(int responseCode, ObjectResult<OrganizationUser> stringResult,String json) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        if (stringResult == null) {
                            ToastUtil.showErrorData(SelectDepartmentActivity.this);
                            return;
                        }
                        if(stringResult.getResultCode()==0){
                            JSONObject o=JSON.parseObject(json);
                            // For example, entries with delFlag 0, 1 and 0 leave two users in
                            // values.
                            List<OrganizationUser.Result> data=JSONArray.parseArray(o.getJSONArray("result").toJSONString(),OrganizationUser.Result.class);
                            List<OrganizationUser.Result> values=new ArrayList<>();
                            values.clear();
                            for (OrganizationUser.Result result:data){
                                if(result.getDelFlag()>0){
                                    continue;
                                }
                                values.add(result);
                            }
                        refreshUI(values);
                            NSLog.d(6,"用户列表-->"+ JSON.toJSONString(values));
                        }
                    }

                   }, OrganizationUser.class);
    }
    /**
     * Appends each user as a row whose orgId is -1, which marks it as a user. The numeric userId
     * is stored as a string and parsed back in sendOrgNotify. Users go after the departments, so
     * department positions don't shift.
     */
    private void refreshUI(List<OrganizationUser.Result> values) {
        for (OrganizationUser.Result result:values){
            DepartAndUser u = new DepartAndUser();
            u.setOrgId(-1);
            u.setName(result.getName());
            u.setUserId(String.valueOf(result.getUserId()));
            mList.add(u);
        }
        departView.getAdapter().notifyDataSetChanged();
    }
    /**
     * Departments are read synchronously and shown at once. The user request finishes later and
     * adds its rows through refreshUI.
     */
    protected void requestData(){
        List<ContactOrg> datas = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        for(ContactOrg c:datas){
            DepartAndUser u = new DepartAndUser();
            u.setOrgId(c.getId());
            u.setName(c.getName());
            u.setUserId("-1");
            mList.add(u);
        }
        requestUserByOrgId(orgId);
        departView.getAdapter().notifyDataSetChanged();
    }
    /**
     * Builds a type 2 notice whose title and content are notifyData[0] and notifyData[1]. Each
     * selected row is sorted by the -1 marker: real orgIds go to orgIds and user ids to userIds.
     * For example, mMap {0: department 12, 3: user "57"} gives orgIds [12] and userIds [57]. The
     * current orgId goes in as noticeOrg.
     */
    private void sendOrgNotify(){
        JSONObject object = new JSONObject();
        object.put("accessToken", Master.getInstance().mAccessToken);
        object.put("userId",Master.getInstance().mLoginUser.getUserId());
        object.put("type", 2);
        object.put("title",Master.getInstance().notifyData[0]);
        object.put("content",Master.getInstance().notifyData[1]);
        List<Integer> mOrgIdArray = new ArrayList<>();
        List<Integer> userIds = new ArrayList<>();

        //获取地图的所有元素
        Set<Map.Entry<Integer, DepartAndUser>> entrySet = mMap.entrySet();
        //获取值的集合
        for(Map.Entry<Integer, DepartAndUser> entry : entrySet){
            Integer key = entry.getKey();
            DepartAndUser d  = entry.getValue();
            if(d.getOrgId() == -1) {
                // Integer.valueOf needs the stored userId string to be numeric, or it throws
                // NumberFormatException.
                userIds.add(Integer.valueOf(d.getUserId()));
            }else{
                mOrgIdArray.add(d.getOrgId());
            }
        }
        object.put("orgIds", mOrgIdArray.toArray());
        object.put("userIds", userIds.toArray());
        NSLog.d(6, "mOrgIdArray--"+JSON.toJSONString(mOrgIdArray));
        NSLog.d(6, "userIds--"+JSON.toJSONString(userIds));
        object.put("noticeOrg",orgId);

        ProgressDialogUtil.show(mProgressDialog);
        new StringAsyncHttpClient<Void>().post(
                mConfig.FIND_SENDNOTIFY,
                object.toJSONString(),
                new StringAsyncHttpClient.Listener<Void>() {
                    @Override
                    public void onFailure(
                            int errorCode,
                            String message) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        ToastUtil.showToast(SelectDepartmentActivity.this,message);
                    }

                    @Override
                    public void onSuccess(int responseCode, ObjectResult<Void> stringResult,String json) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        // The confirmation dialog appears only when responseCode is 0. Any other
                        // value just closes the progress dialog.
                        if (responseCode == 0) {
                            showDialog();
                        }
                    }
                }, Void.class);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
           case R.id.sure_btn:
               if(departAdapter != null) {
                   // This local list hides the mList field. Only its size is used, to refuse a
                   // send with nothing ticked.
                   List<String> mList = departAdapter.getSelectedItem();
                   if (mList.size() == 0) {
                       ToastUtil.showToast(SelectDepartmentActivity.this, "请选择需要发送的部门或用户");
                       return;
                   }
               }
               sendOrgNotify();
                break;
            case R.id.line_web_btn:
                // isAll switches the button between select-all ("全选") and cancel ("取消"), and the
                // adapter ticks or unticks every row to match.
                if(!isAll) {
                    if(departAdapter != null) {
                        isAll = true;
                        line_web_btn.setText("取消");
                        departAdapter.selectAll();
                    }
                }else{
                    if(departAdapter != null) {
                        isAll = false;
                        line_web_btn.setText("全选");
                        departAdapter.selectNotAll();
                    }
                }

                break;
        }
    }
    /**
     * True while every row is meant to be ticked. The toolbar toggle sets it, and so does a
     * checkbox click that leaves all rows checked. Opening a department resets it to false.
     */
    boolean isAll = false;
    /**
     * Holds one row's name label and its checkbox.
     */
    private class DepartViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        CheckBox checkBox;
        public DepartViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.name);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_btn);
        }
        public void setName(String text){
            name.setText(text);
        }
    }

    /**
     * Works on obj, the row list handed to super. Checked state is kept per position in
     * mSelectedPositions rather than on the rows.
     */
    private class DepartAdapter extends BaseRecyclerAdapter<DepartAndUser> {
        /**
         * Positions with no entry read as false, so a new adapter starts with nothing checked.
         */
        private SparseBooleanArray mSelectedPositions = new SparseBooleanArray();
        public DepartAdapter(List<DepartAndUser> obj) {
            super(obj);
        }
        /**
         * Empties the backing row list and redraws the view.
         */
        public void clearUI() {
            obj.clear();
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View itemView =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_department_item, parent, false);
            return new DepartViewHolder(itemView);
        }

        private boolean isItemChecked(int position) {
            return mSelectedPositions.get(position);
        }

        private void setItemChecked(int position, boolean isChecked) {
            mSelectedPositions.put(position, isChecked);
        }
        /**
         * Returns the checked positions as strings. Callers here use only its size.
         */
        public ArrayList<String> getSelectedItem() {
            ArrayList<String> selectedItem = new ArrayList<String>();
            for (int i = 0; i < obj.size(); i++) {
                if (isItemChecked(i)) {
                    selectedItem.add(""+i);
                }
            }
            return selectedItem;
        }
        /**
         * Puts every row into mMap under its position, so the keys become 0 to n-1. That is why
         * the logging loop can read mMap.get(i) for i below mMap.size(). For example, with 3
         * departments and 2 users, the label reads "5个部门或用户".
         */
        public void selectAll() {
            Boolean isSelect = true;
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, isSelect);
                DepartAndUser u = obj.get(i);
                mMap.put(i, u);
            }
            List<DepartAndUser> mOrgIdArray = new ArrayList<>();
            for (int i = 0; i < mMap.size(); i++) {
                mOrgIdArray.add(mMap.get(i));
            }
            NSLog.d(6,"机构数组--"+JSON.toJSONString(mOrgIdArray));
            depart_num.setText(getSelectedItem().size() + "个部门或用户");
            notifyDataSetChanged();
        }
        /**
         * Removes each position from both stores. Afterwards the count reads 0 and mMap is empty.
         */
        public void selectNotAll() {
            for (int i = 0; i < obj.size(); i++) {
                setItemChecked(i, false);
                mMap.remove(i);
            }
            List<DepartAndUser> mOrgIdArray = new ArrayList<>();
            for (int i = 0; i < mMap.size(); i++) {
                mOrgIdArray.add(mMap.get(i));
            }
            NSLog.d(6,"机构数组--"+JSON.toJSONString(mOrgIdArray));
            depart_num.setText(getSelectedItem().size() + "个部门或用户");
            notifyDataSetChanged();
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder viewHolder, final int position) {
            final DepartAndUser u = obj.get(position);
            DepartViewHolder departViewHolder = (DepartViewHolder)viewHolder;
            departViewHolder.setName(u.getName());
            ((DepartViewHolder) viewHolder).checkBox.setChecked(isItemChecked(position));
            ((DepartViewHolder) viewHolder).checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click flips the state in both stores, so the count and the later
                    // payload agree.
                    if (isItemChecked(position)) {
                        setItemChecked(position, false);
                        mMap.remove(position);
                    }else{
                        setItemChecked(position, true);
                        mMap.put(position, u);
                    }
                    depart_num.setText(getSelectedItem().size() + "个部门或用户");
                    // A full rebind refreshes the checkboxes from mSelectedPositions.
                    notifyDataSetChanged();
                    // Once every row is ticked by hand, the toolbar switches to the cancel state,
                    // as if select-all had been pressed.
                    if(getSelectedItem().size() == getItemCount()){
                        isAll = true;
                        line_web_btn.setText("取消");
                    }
                }
            });

        }

    }
    /**
     * Shows a one-button confirmation. showOneBtn is called after show.
     */
    private void showDialog(){
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage("你所编辑的消息已发送给指定的科室");
        selfDialog.setSureOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                // The broadcast carries the finish action that mFinishReceiver listens for, so
                // other open levels of this screen that receive it close as well.
                MsgBroadcast.broadcastFinish(SelectDepartmentActivity.this);
                finish();
            }
        });
        selfDialog.show();
        selfDialog.showOneBtn();
    }
}
