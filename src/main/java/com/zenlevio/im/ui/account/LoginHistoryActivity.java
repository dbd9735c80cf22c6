/*
 * Offers a quick re-login screen for the last stored account. onCreate reads that user from the
 * core data store, and if LoginHelper rejects it, it hands off to LoginActivity and finishes
 * before any layout is set. Otherwise initView shows the stored avatar and nickname. login then
 * posts the typed password's MD5 digest, device details and any known coordinates to the login
 * endpoint. A zero result code stores the login through LoginHelper and opens MainActivity, while
 * any other outcome only shows a toast.
 */
package com.zenlevio.im.ui.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.LoginResult;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.ui.base.ActivityStack;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.DeviceInfoUtil;
import com.zenlevio.im.util.Md5Util;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

public class LoginHistoryActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mAvatarImgView;
    private TextView mNickNameTv;
    private EditText mPasswordEdit;

    /**
     * Set once in onCreate. initView and login read its user id, nickname and telephone, so they
     * depend on the validation check having passed.
     */
    private LoginUser mLastLoginUser;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        hideActionBar();
        Master.getInstance().addAty(this);

        mLastLoginUser = Master.getInstance().dbCoreData.getLoginUser();
        // Returning here skips setContentView and initView, so none of the view fields or the
        // progress dialog are assigned for this instance.
        if(!LoginHelper.isUserValidation(mLastLoginUser)) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            this.overridePendingTransition(0, 0);
            startActivity(loginIntent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login_history);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        // The dialog is created once and reused by every login attempt through show and dismiss.
        mProgressDialog= ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait), true);

        mAvatarImgView = (ImageView) findViewById(R.id.avatar_img);
        mNickNameTv = (TextView) findViewById(R.id.nick_name_tv);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        findViewById(R.id.register_account_btn).setOnClickListener(this);
        findViewById(R.id.forget_password_btn).setOnClickListener(this);
        findViewById(R.id.login_btn).setOnClickListener(this);

        // Loads the avatar for the stored user id, with default_icon as the placeholder image.
        ImgHelper.startNetWork(mLastLoginUser.getUserId(), true, R.drawable.default_icon, mAvatarImgView, true, true, false);
        mNickNameTv.setText(mLastLoginUser.getNickname());
    }

    private void login() {
        // An empty or whitespace-only password makes login return silently, with no message and no
        // request.
        String password = mPasswordEdit.getText().toString().trim();
        if(TextUtils.isEmpty(password)) {
            return;
        }
        // Only the digest goes into the request, and the same digest is later handed to
        // LoginHelper on success.
        final String digestPwd = new String(Md5Util.toMD5(password));

        JSONObject jsonObj = new JSONObject();
        // The account key is the stored telephone number, so this screen always logs into the
        // remembered account.
        jsonObj.put("key", mLastLoginUser.getTelephone());
        jsonObj.put("password", digestPwd);
        jsonObj.put("model", DeviceInfoUtil.getModel());
        jsonObj.put("osVersion", DeviceInfoUtil.getOsVersion());
        jsonObj.put("serial", DeviceInfoUtil.getDeviceId(mContext));

        double latitude = Master.getInstance().getBdLocationHelper().getLatitude();
        double longitude = Master.getInstance().getBdLocationHelper().getLongitude();
        // A coordinate of exactly zero is treated as unknown and left out. Each coordinate is
        // checked on its own, so one can be sent without the other.
        if (latitude != 0) {
            jsonObj.put("latitude", String.valueOf(latitude));
        }
        if (longitude != 0) {
            jsonObj.put("longitude", String.valueOf(longitude));
        }

        // Both callbacks dismiss the dialog first, so it is hidden whatever the outcome.
        ProgressDialogUtil.show(mProgressDialog);
        new StringAsyncHttpClient<LoginResult>().post(mConfig.USER_LOGIN,
                jsonObj.toJSONString(),
                new StringAsyncHttpClient.Listener<LoginResult>() {
                    @Override
                    public void onFailure(int status, String result) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        ToastUtil.showToast(mContext, result);
                    }

                    @Override
                    public void onSuccess(int status, ObjectResult<LoginResult> objectResult, String response) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        // A null result object gets the generic error-data toast, and no login
                        // state is stored.
                        if (objectResult == null) {
                            ToastUtil.showErrorData(mContext);
                            return;
                        }
                        // On success the raw response string, not objectResult, is parsed again
                        // and passed to LoginHelper together with the digest.
                        if (objectResult.getResultCode() == 0) {           //登陆成功
                            JSONObject responseObject = JSON.parseObject(response);
                            LoginHelper.setLoginUser(mContext, digestPwd, responseObject);
                            startActivity(new Intent(mContext, MainActivity.class));
                            LoginHistoryActivity.this.finish();
                        } else {
                            // Falls back to the localized login_failed text when the server sends
                            // no message.
                            String showResult = getString(R.string.login_failed);
                            if (!TextUtils.isEmpty(objectResult.getResultMsg())) {
                                showResult = objectResult.getResultMsg();
                            }
                            ToastUtil.showToast(mContext, showResult);
                        }
                    }
                }, LoginResult.class);
    }

    @Override
    public void onBackPressed() {
        // Back exits through ActivityStack instead of returning to a previous screen.
        exit();
    }

    private void exit() {
        ActivityStack.getInstance().exit();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                login();
                break;
            case  R.id.register_account_btn:
                // This screen is finished after opening LoginActivity, so it is not left beneath
                // it.
                openActivity(LoginActivity.class);
                finish();
                break;
            case R.id.forget_password_btn:
                // Unlike registration, forgot-password keeps this screen open beneath
                // FindPasswordActivity.
                Intent intent = new Intent(LoginHistoryActivity.this, FindPasswordActivity.class);
                startActivity(intent);
                break;
        }
    }
}
