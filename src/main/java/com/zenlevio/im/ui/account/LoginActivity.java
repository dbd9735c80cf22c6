/*
 * Shows the login form and signs the user in with a phone number and an MD5 digest of the
 * password. The request also carries device model, OS version, serial, and coordinates when the
 * location helper has them. On a zero result code it stores the login user through LoginHelper,
 * then requests the user's organization groups. When that finishes, it opens MainActivity and
 * closes itself. A broadcast with the finish action also closes this screen, and back exits the
 * whole activity stack.
 */
package com.zenlevio.im.ui.account;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.LoginResult;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.ui.base.ActivityStack;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.WebViewActivity;
import com.zenlevio.im.util.DeviceInfoUtil;
import com.zenlevio.im.util.Md5Util;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
    private Context mContext;
    private ProgressDialog mProgressDialog;
    private EditText mPhoneNumberEdit;
    private EditText mPasswordEdit;
    ImageView icon;
    CheckBox ck_btn;
    TextView protocol_btn;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only receives while this
     * activity exists.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        Master.getInstance().addAty(this);
        initView();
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

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for a location fix whenever the helper reports no update yet, so coordinates may be
        // ready by the time login is tapped.
        if (!Master.getInstance().getBdLocationHelper().isLocationUpdate()) {
            Master.getInstance().getBdLocationHelper().requestLocation();
        }
    }

    private void initView() {
        mContext = this;
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait) , true);

        mPhoneNumberEdit = (EditText) findViewById(R.id.phone_numer_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);

        icon = (ImageView) findViewById(R.id.icon);
        ck_btn = (CheckBox) findViewById(R.id.ck_btn);
        protocol_btn = (TextView) findViewById(R.id.protocol_btn);

        findViewById(R.id.forget_password_btn).setOnClickListener(this);
        findViewById(R.id.register_account_btn).setOnClickListener(this);
        findViewById(R.id.login_btn).setOnClickListener(this);
        protocol_btn.setOnClickListener(this);



    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_account_btn:
                openActivity(SelectOrgAddressActivity.class); // 注册
                break;
            case R.id.forget_password_btn:
                openActivity(FindPasswordActivity.class);
                break;
            case R.id.login_btn:
                login();
                break;
            case R.id.protocol_btn:
                Bundle bundle = new Bundle();
                // Opens the bundled registration agreement page from the app's assets in the web
                // view screen.
                bundle.putString("url", "file:////android_asset/protocol.html");
                bundle.putString("title","软件注册协议");
                openActivity(WebViewActivity.class, bundle);
                break;
        }
    }

    /**
     * The progress dialog from login stays up through this second request; the callback dismisses
     * it, opens the main screen and finishes this one.
     */
    private void requestContactOrgGroupByUserId(final String accessToken, String userId) {
        LoginHelper.requestContactOrgGroupByUserId(mContext, accessToken, userId, new Runnable() {
            @Override
            public void run() {
                ProgressDialogUtil.dismiss(mProgressDialog);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    // 登录
    private void login() {
        // Both fields are trimmed, so surrounding spaces in the password are dropped before
        // hashing.
        final String phoneNumber = mPhoneNumberEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            showLongMessage(R.string.user_name_empty);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showLongMessage(R.string.password_empty);
            return;
        }
        // The plain password is never sent; the same digest is also handed to
        // LoginHelper.setLoginUser.
        final String digestPwd = new String(Md5Util.toMD5(password));

        JSONObject params = new JSONObject();
        params.put("key", phoneNumber);
        params.put("password", digestPwd);
        params.put("model", DeviceInfoUtil.getModel());
        params.put("osVersion", DeviceInfoUtil.getOsVersion());
        params.put("serial", DeviceInfoUtil.getDeviceId(mContext));
        double latitude = Master.getInstance().getBdLocationHelper().getLatitude();
        double longitude = Master.getInstance().getBdLocationHelper().getLongitude();
        // A coordinate of exactly 0 is treated as unknown and left out, and latitude and longitude
        // are checked separately.
        if (latitude != 0)
            params.put("latitude", String.valueOf(latitude));
        if (longitude != 0)
            params.put("longitude", String.valueOf(longitude));

        // Every callback path dismisses this dialog, except a successful login, where
        // requestContactOrgGroupByUserId dismisses it later.
        ProgressDialogUtil.show(mProgressDialog);
        StringAsyncHttpClient<LoginResult> httpClient = new StringAsyncHttpClient();
        httpClient.post(mConfig.USER_LOGIN, params.toJSONString(), new StringAsyncHttpClient.Listener<LoginResult>() {

            @Override
            public void onSuccess(int statusCode, ObjectResult<LoginResult> result, String jsonStr) {
                // A null result is treated as bad data and shown as an error toast.
                if (result == null) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    ToastUtil.showErrorData(mContext);
                    return;
                }
                if (result.getResultCode() == 0) {

                    JSONObject jsonObject = JSON.parseObject(jsonStr);
                    // The login user is stored before the token and user ID are read from the same
                    // response.
                    LoginHelper.setLoginUser(LoginActivity.this, digestPwd, jsonObject);
                    String accessToken = jsonObject.getString("accessToken");

                    JSONObject obj = jsonObject.getJSONObject("userInfo");
                    LoginUser loginUser = JSONObject.parseObject(obj.toJSONString(), LoginUser.class);

                    //根据用户id请求机构列表
                    requestContactOrgGroupByUserId(accessToken,loginUser.getUserId());
                } else {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    // Falls back to the generic login-failed text when the server sends no
                    // message.
                    String errorMsg = TextUtils.isEmpty(result.getResultMsg()) ? getString(R.string.login_failed) : result.getResultMsg();
                    ToastUtil.showToast(mContext, errorMsg);
                }
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(mContext, msg);
            }

        }, LoginResult.class);
    }

    /**
     * Back exits through ActivityStack instead of just closing this screen.
     */
    @Override
    public void onBackPressed() {
        exit();
    }

    private void exit() {
        ActivityStack.getInstance().exit();
    }
}
