/*
 * Collects the last registration inputs, a nick name and a sex choice, and sends them with the
 * phone number, code and password that arrived as intent extras. The extras are read once in
 * onCreate, so every attempt on this screen uses the values it was started with. Only an answer
 * with status 0 leaves the screen: it broadcasts a finish, opens login and closes this screen. Any
 * other answer or a failure shows a message and keeps the user here to try again.
 */
package com.zenlevio.im.ui.account;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.Md5Util;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

/**
 * Register step 3: nick name and sex; posts them with the phone number, verification code and
 * password of the earlier steps to USER_REGISTER, then goes on to the login screen.
 */
public class RegisterUserBasicInfoActivity extends BaseActivity {
    private EditText mNickNameEdit;
    private RadioGroup mSexGroup;
    private String phoneNumber;
    private String authCode;
    private String password;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_user_basic_info);
        // Registers this screen with Master, whose exitAllAty finishes every registered activity
        // when the app is left.
        Master.getInstance().addAty(this);
        // Any of these three extras is null if the screen was started without it; the value goes
        // into the request unchecked.
        phoneNumber = getIntent().getStringExtra(RegisterActivity.EXTRA_PHONE_NUMBER);
        authCode = getIntent().getStringExtra(RegisterActivity.EXTRA_AUTH_CODE);
        password = getIntent().getStringExtra(RegisterActivity.EXTRA_PASSWORD);
        initView();
    }

    private void initView() {
        setActionBarTitle(R.string.register_basic_info);
        mNickNameEdit = findEditTextById(R.id.nick_name_edit);
        mSexGroup = findViewById(R.id.sex_group);
        // One dialog is created here and reused for every attempt. It is shown just before the
        // post and dismissed in both callbacks.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        findViewById(R.id.register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        // Trimmed first, so a name of only spaces counts as empty and is rejected before the
        // network check.
        String nickName = mNickNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(nickName)) {
            showLongMessage(R.string.register_nick_name_empty);
            return;
        }
        // Offline, nothing is sent and the dialog is never shown, so there is nothing to dismiss.
        if (!Master.getInstance().isNetworkActive()) {
            showLongMessage(R.string.net_exception);
            return;
        }
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("telephone", phoneNumber);
        jsonParam.put("phonecode", authCode);
        // The password goes out as its MD5 hash, not as typed.
        jsonParam.put("password", Md5Util.toMD5(password));
        jsonParam.put("nickName", nickName);
        // Sex codes as in BasicInfoEditActivity: 1 man, 2 woman, sent as text.
        jsonParam.put("sex", mSexGroup.getCheckedRadioButtonId() == R.id.sex_woman_rb ? "2" : "1");

        ProgressDialogUtil.show(mProgressDialog);
        new StringAsyncHttpClient<Void>().post(mConfig.USER_REGISTER, jsonParam.toJSONString(),
                new StringAsyncHttpClient.Listener<Void>() {
                    @Override
                    public void onFailure(int status, String result) {
                        // Dismissed first so the dialog never outlives the answer. The server's
                        // failure text is shown as it is, and the generic message is used only
                        // when that text is empty.
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        if (TextUtils.isEmpty(result)) {
                            showLongMessage(R.string.register_failed);
                        } else {
                            showLongMessage(result);
                        }
                    }

                    @Override
                    public void onSuccess(int status, ObjectResult<Void> object, String response) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        // Only status 0 counts as a created account; a call here with any other
                        // status still shows the failure message.
                        if (status == 0) {
                            // Order matters: the broadcast and toast run while this screen is
                            // alive, then login is opened from it before finish closes it.
                            MsgBroadcast.broadcastFinish(RegisterUserBasicInfoActivity.this);
                            ToastUtil.showToast(RegisterUserBasicInfoActivity.this, R.string.register_success);
                            openActivity(LoginActivity.class);
                            finish();
                        } else {
                            showLongMessage(R.string.register_failed);
                        }
                    }
                }, Void.class);
    }
}
