/*
 * Activates an account through phone verification, using the user id and an optional phone number
 * from the intent. Tapping the code link posts the phone to the activate endpoint. On success, a
 * background thread counts down 120 seconds through the handler and keeps the link disabled
 * meanwhile. The confirm button validates the phone, code and password, then sends the code and
 * the MD5 of the password for activation. On success it broadcasts a finish, opens the login
 * screen and closes; onDestroy stops the countdown and drops queued handler messages.
 */
package com.zenlevio.im.ui.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

public class ActivateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Handler what codes: REFRESH carries the remaining seconds in arg1, ENABLE and DISENABLE
     * toggle the code link, and ORGID_WHAT stores arg1 into orgId.
     */
    private final int REFRESH = 1;
    private final int ENABLE = 2;
    private final int DISENABLE = 3;
    private final int ORGID_WHAT = 4;
    private EditText phoneNumber;
    private TextView getVerificationCode;
    private EditText verificationCode;
    private EditText newPassword;
    private Context context;
    private Button ok_btn;
    String phone;
    //控件
    TextView center_tv;
    ImageView more_btn; //右上角的更多按钮
    TextView back_btn;
    ProgressDialog mProgressDialog;
    /**
     * Kept so that getVerificationCode can check isAlive and avoid starting a second countdown.
     */
    private MyTread myTread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activate_user);
        Master.getInstance().addAty(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Interrupting makes the sleeping countdown throw and return without posting ENABLE.
        // Clearing the handler afterwards drops REFRESH messages still queued, so no update
        // reaches the destroyed views.
        if (myTread != null) {
            myTread.interrupt();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    int orgId = 0;
    int userId = 0;

    private void initView() {
        hideActionBar();
        this.context = this;
        // Set to 0 when the extra is absent; the value is sent as-is in both requests.
        userId = getIntent().getIntExtra("userId", 0);
        phone = getIntent().getStringExtra("phone");
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        //初始化组件
        more_btn = (ImageView) findViewById(R.id.more_btn);
        more_btn.setVisibility(View.GONE);
        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn = (TextView) findViewById(R.id.back_btn);
        center_tv.setText(R.string.activate_user);
        back_btn.setOnClickListener(this);
        phoneNumber = findEditTextById(R.id.phone_numer_edit);
        // The phone is prefilled only when it is exactly 11 characters; any other value leaves the
        // field for the user to type.
        if (!TextUtils.isEmpty(phone)) {
            if (phone.length() == 11) {
                phoneNumber.setText(phone);
            }
        }
        getVerificationCode = findTextViewById(R.id.get_verification_code);
        getVerificationCode.setClickable(true);
        getVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getVerificationCode();
            }
        });

        verificationCode = findEditTextById(R.id.verification_code_txt);
        newPassword = findEditTextById(R.id.new_password_txt);
        ok_btn = (Button) findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRegist();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
        }

    }

    /**
     * Created during construction on the main thread, so its messages run there; this is how the
     * countdown thread's updates reach the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message mes) {
            super.handleMessage(mes);
            switch (mes.what) {
                case REFRESH:
                    int second01 = mes.arg1;
                    // For example, arg1 = 57 shows "(57)" followed by the localized word for
                    // seconds.
                    getVerificationCode.setText("(" + second01 + ")" + context.getString(R.string.second));
                    break;
                case ENABLE:
                    getVerificationCode.setEnabled(true);
                    getVerificationCode.setText(R.string.get_verification_code);
                    break;
                case DISENABLE:
                    getVerificationCode.setEnabled(false);
                    break;
                case ORGID_WHAT:
                     orgId = mes.arg1;
                    break;
                default:
                    break;
            }
        }
    };

    private void getVerificationCode() {

        // Checks run in order: network first, then a non-empty phone, then exactly 11 characters;
        // only after all three pass is the request sent.
        if (!Master.getInstance().isNetworkActive()) {
            ToastUtil.showToast(this, "你的网络已断开");
            return;
        }
        String phoneNumberOk = phoneNumber.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumberOk)) {
            showLongMessage(R.string.phone_number_empty);
            return;
        }
        if (phoneNumberOk.length() != 11) {
            showLongMessage(R.string.phone_number_format_error);
            return;
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("telephone", phoneNumberOk);
            jsonObject.put("userId", userId);
            // Type 1 is sent with every code request from this screen.
            jsonObject.put("type", 1);
            final StringAsyncHttpClient<Void> stringAsyncHttpClient = new StringAsyncHttpClient<Void>();
            stringAsyncHttpClient.post(mConfig.ACTIVATE_USER,
                    jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {

                        @Override
                        public void onSuccess(int code, ObjectResult<Void> result, String responseString) {

                            if (code == 0) {
                                // Repeated successful responses do not start a second countdown
                                // while the first one is still alive.
                                if (myTread == null || !myTread.isAlive()) {
                                    myTread = new MyTread();
                                    myTread.start();
                                }
                            } else {
                                showLongMessage(R.string.get_verification_code_failed);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String message) {
                            // For status 2001 and 2002 the server's own message is shown; any
                            // other failure shows the generic failure text.
                            if (statusCode == 2001) {
                                showLongMessage(message);
                            } else if (statusCode == 2002) {
                                showLongMessage(message);
                            } else {
                                showLongMessage(R.string.get_verification_code_failed);
                            }
                        }
                    }, Void.class);
        }

    }

    /**
     * Returns false at the first failing check and shows that one message, testing in order: empty
     * phone, phone not 11 characters, empty code, empty password. The password is checked only for
     * emptiness.
     */
    private boolean verifyMsg(String phone, String code, String password) {
        if (phone.isEmpty()) {
            showLongMessage(R.string.phone_number_empty);
            return false;
        } else if (phone.length() != 11) {
            showLongMessage(R.string.phone_number_format_error);
            return false;
        } else if (code.isEmpty()) {
            showLongMessage(R.string.authCode_empty);
            return false;
        } else if (password.isEmpty()) {
            showLongMessage(R.string.password_empty);
            return false;
        }

        return true;
    }

    class MyTread extends Thread {
        @Override
        public void run() {
            super.run();

            handler.sendEmptyMessage(DISENABLE);// 禁用获取验证码按钮
            // Posts 120 REFRESH messages, one per second, with arg1 counting down from 120 to 1,
            // then posts ENABLE; the third message, for example, shows 118.
            int s = 120;
            while (s > 0) {
                try {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = s;
                    msg.what = REFRESH;
                    handler.sendMessage(msg);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
                s--;
            }
            handler.sendEmptyMessage(ENABLE);
        }
    }


    private void doRegist() {

        if (!Master.getInstance().isNetworkActive()) {
            ToastUtil.showToast(this, "你的网络已断开");
            return;
        }

            // All three inputs are trimmed before validation, so a phone with surrounding spaces
            // still passes the 11-character check.
            String phone = phoneNumber.getText().toString().trim();
            String code = verificationCode.getText().toString().trim();
            String password = newPassword.getText().toString().trim();
            if (!verifyMsg(phone, code, password)) {
                return;
            }
            // The trimmed password is hashed, so leading or trailing spaces never become part of
            // it.
            String password62 = new String(Md5Util.toMD5(password));
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("telephone", phone);
            jsonObject.put("phonecode", code);
            jsonObject.put("password", password62);
            jsonObject.put("userId", userId);//当前用户的userId

            // The dialog is dismissed in both callbacks, whatever the outcome.
            ProgressDialogUtil.show(mProgressDialog);// 显示进度
            final StringAsyncHttpClient<Void> stringAsyncHttpClient = new StringAsyncHttpClient<Void>();
            stringAsyncHttpClient.post(mConfig.FIND_ACTIVATEUSER,
                    jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {

                        @Override
                        public void onSuccess(int code, ObjectResult<Void> result,
                                              String responseString) {
                            ProgressDialogUtil.dismiss(mProgressDialog);
                            if (code == 0) {
                                // Sent before the login screen starts; ActivateOrgActivity
                                // registers a receiver with MsgBroadcast.finishFilter() for such
                                // finish broadcasts.
                                MsgBroadcast.broadcastFinish(ActivateActivity.this);
                                ToastUtil.showToast(ActivateActivity.this, "激活成功");
                                Intent intent = new Intent(ActivateActivity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // A non-zero code in a successful response is reported with the
                                // same message as a transport failure.
                                showLongMessage(R.string.verification_code_input_failed);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String message) {
                            showLongMessage(R.string.verification_code_input_failed);
                            ProgressDialogUtil.dismiss(mProgressDialog);
                        }
                    }, Void.class);


    }

}
