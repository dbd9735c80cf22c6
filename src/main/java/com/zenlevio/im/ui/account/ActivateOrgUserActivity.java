/*
 * Lets a user find their own record in an organization picked on an earlier screen by typing a
 * name, then go on to activation. The organization arrives as a serialized ActivateUser under the
 * "org" extra. Pressing find posts the typed name with that organization's id, and the returned
 * list replaces what UserAdapter shows. Tapping a row whose certification status is "0" opens
 * ActivateActivity with that row's user id and phone, while any other status only shows a toast. A
 * receiver registered in onCreate and unregistered in onDestroy closes the screen when the finish
 * broadcast arrives.
 */
package com.zenlevio.im.ui.account;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ActivateUser;
import com.zenlevio.im.bean.ActivateUserResult;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.wiget.InfoTextView;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.volley.ArrayResult;
import com.roamer.slidelistview.SlideBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证姓名
 */
public class ActivateOrgUserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Built once in initView, then shown before each find request and dismissed in both the
     * failure and success callbacks.
     */
    ProgressDialog mProgressDialog;
    TextView back_btn, center_tv;
    ImageView more_btn;
    Button find;
    PullToRefreshSlideListView mPullToRefreshListView;
    TextView name;
    EditText key;
    UserAdapter userAdapter;
    /**
     * After a successful search this field is pointed at the response list rather than filled in
     * place, so it and the adapter end up sharing the new list object.
     */
    List<ActivateUserResult> mList = new ArrayList<>();
    /**
     * find() reads its org id, so a search needs this extra to have been supplied.
     */
    ActivateUser activateUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_two);
        Master.getInstance().addAty(this);
        initView();
        // Registering here pairs with the unregister in onDestroy, so the receiver is live for the
        // whole lifetime of the activity.
        if(mFinishReceiver!=null){
            registerReceiver(mFinishReceiver, MsgBroadcast.finishFilter());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mFinishReceiver!=null){
            unregisterReceiver(mFinishReceiver);
        }
    }

    private void initView() {
        hideActionBar();
        activateUser = (ActivateUser) (getIntent().getSerializableExtra("org"));
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        name = (TextView) findViewById(R.id.name);
        // When the "org" extra or its name is absent, the organization label keeps its layout
        // text.
        if (activateUser != null && activateUser.getOrgName() != null) {
            name.setText(activateUser.getOrgName());
        }
        center_tv.setText("验证姓名");
        more_btn.setVisibility(View.GONE);

        back_btn.setOnClickListener(this);
        key = findEditTextById(R.id.key);
        // Making the name field focusable in touch mode lets onWindowFocusChanged raise the
        // keyboard for it.
        key.setFocusable(true);
        key.setFocusableInTouchMode(true);
        find = findButtonById(R.id.find);
        find.setOnClickListener(this);
        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.activateRecycler);
        mPullToRefreshListView.setShowIndicator(false);
        // Pull gestures are turned off, so the list changes only through find().
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        userAdapter = new UserAdapter(this, mList);
        mPullToRefreshListView.setAdapter(userAdapter);
        mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivateUserResult activateUserResult = (ActivateUserResult) parent.getItemAtPosition(position);
                // A null status also fails this check and falls through to the toast, as does "1",
                // which the adapter labels as activated.
                if ("0".equals(activateUserResult.getCertificationStatus())) {
                    Intent intent = new Intent(ActivateOrgUserActivity.this, ActivateActivity.class);
                    intent.putExtra("userId", activateUserResult.getUserId());
                    intent.putExtra("phone", activateUserResult.getTelephone());
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(ActivateOrgUserActivity.this, "你已在本医院激活，请登录");
                }
            }
        });
    }

    private void find() {
        JSONObject objectJson = new JSONObject();
        // An empty name stops here with a toast, before the progress dialog is shown or any
        // request is sent.
        if (TextUtils.isEmpty(key.getText().toString())) {
            ToastUtil.showToast(this, "请输入名字");
            return;
        }
        ProgressDialogUtil.show(mProgressDialog);
        objectJson.put("name", key.getText().toString());
        // The org id goes into the body as an integer, giving a body such as
        // {"name":"Li","orgId":12}.
        objectJson.put("orgId", Integer.valueOf(activateUser.getOrgId()));
        ArrayAsyncHttpClient client = new ArrayAsyncHttpClient();
        // The response data is parsed into ActivateUserResult items, and both callbacks dismiss
        // the progress dialog first.
        client.post(mConfig.FIND_ORGBYUSERNAME, objectJson.toJSONString(), new ArrayAsyncHttpClient.Listener<ActivateUserResult>() {
            @Override
            public void onFailure(int statusCode, String errMessage) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // Every failure, whatever its status code, shows the same no-user message and
                // leaves the current list as it was.
                showLongMessage(R.string.find_no_user);
            }

            @Override
            public void onSuccess(int code, ArrayResult<ActivateUserResult> result) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // A nonzero code only dismisses the dialog, with no message and no change to the
                // list.
                if (code == 0) {
                    NSLog.d(6, "----" + JSON.toJSONString(result));
                    // Clearing first empties the old list object the adapter still holds, before
                    // refresh points the adapter at the new one.
                    mList.clear();
                    mList = result.getData();
                    userAdapter.refresh(mList);
                    // For example, a successful search with zero matches leaves the list empty and
                    // tells the user their name was not found.
                    if (mList.size() == 0) {
                        ToastUtil.showToast(ActivateOrgUserActivity.this, "未查找到你的名字");
                    }
                }
            }
        }, ActivateUserResult.class);

    }

    /**
     * Runs on every window focus change, whether gaining or losing, and each time asks the input
     * method to show the keyboard for the name field.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        InputMethodManager m = (InputMethodManager) key.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(key, 0);
    }


    /**
     * Looks up an InfoTextView and routes its clicks to this activity's onClick.
     */
    private InfoTextView findInfoTextViewById(int id) {
        InfoTextView mInfoTextView = (InfoTextView) findViewById(id);
        mInfoTextView.setOnClickListener(this);
        return mInfoTextView;
    }


    /**
     * Only the back and find buttons are wired to this listener, and any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.find:
                find();
                break;
            default:
        }
    }

    /**
     * Holds a reference to the caller's list rather than a copy, and refresh swaps that reference
     * and redraws; item ids are simply positions.
     */
    public class UserAdapter extends SlideBaseAdapter {
        private Context mContext;
        private List<ActivateUserResult> mList = new ArrayList<>();

        public UserAdapter(Context mContext, List<ActivateUserResult> mList) {
            super(mContext);
            this.mContext = mContext;
            this.mList = mList;
        }

        public void refresh(List<ActivateUserResult> muList) {
            this.mList = muList;
            notifyDataSetChanged();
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
            return position;
        }

        @Override
        public int getFrontViewId(int position) {
            // Every row uses the same front layout, and both back view ids are 0 for all
            // positions.
            return R.layout.activate_user_item;
        }


        @Override
        public int getLeftBackViewId(int position) {
            return 0;
        }

        @Override
        public int getRightBackViewId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built through the base adapter only when there is no recycled view to
            // reuse.
            if (convertView == null) {
                convertView = createConvertView(position);
            }
            TextView name = ViewHolder.get(convertView, R.id.name);
            TextView phone = ViewHolder.get(convertView, R.id.phone);
            TextView depart = ViewHolder.get(convertView, R.id.depart);
            TextView state = ViewHolder.get(convertView, R.id.state);
            ActivateUserResult activateUserResult = mList.get(position);
            if (activateUserResult == null) {
                return convertView;
            }
            // When the name is null, the text view keeps whatever it showed before.
            if (activateUserResult.getName() != null) {
                name.setText(activateUserResult.getName());
            }

            // With department "Surgery" and section "Ward 3" the row shows "Surgery/Ward 3"; with
            // only the department it shows "Surgery"; without a department it shows nothing, even
            // if a section exists.
            if(!TextUtils.isEmpty(activateUserResult.getDepartName()) && !TextUtils.isEmpty(activateUserResult.getSectionName())){
                depart.setText(activateUserResult.getDepartName()+"/"+activateUserResult.getSectionName());
            }else if(!TextUtils.isEmpty(activateUserResult.getDepartName())){
                depart.setText(activateUserResult.getDepartName());
            }else{
                depart.setText("");
            }
            // "1" shows the activated label and any other non-empty value clears it. An empty
            // status clears it too.
            if (!TextUtils.isEmpty(activateUserResult.getCertificationStatus())) {
                if ("1".equals(activateUserResult.getCertificationStatus())) {
                    state.setText("已激活");
                } else {
                    state.setText("");
                }
            } else {
                state.setText("");
            }
            return convertView;
        }
    }

    /**
     * Finishes the activity only when the broadcast action matches the finish action string; other
     * actions are ignored.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };
}
