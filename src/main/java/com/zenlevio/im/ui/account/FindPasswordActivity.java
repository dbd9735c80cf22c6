/*
 * Runs the reset-password screen: the user enters a phone number, requests an SMS code, and sets a
 * new password. The code button calls getVerificationCode, whose success starts a MyTread
 * countdown that drives the button through messages to hander on the UI thread. The submit button
 * calls compareAuthCode, which validates the fields and asks the server to check the code. Only
 * when that check returns status 0 does resetPassword run and send the hashed password. Each
 * request is a separate StringAsyncHttpClient post, and its listener reports outcomes through
 * showLongMessage.
 */
package com.zenlevio.im.ui.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.Md5Util;
import com.zenlevio.im.volley.ObjectResult;

/**
 * Handles only the back button through onClick; the code and submit buttons get their own
 * anonymous listeners in initView.
 */
public class FindPasswordActivity extends BaseActivity implements View.OnClickListener{

    TextView center_tv,back_btn;
    ImageView more_btn;

    private EditText phoneNumber, verificationCode, newPassword,confirmPassword;
    private Button login_btn;
    private TextView getVerificationCode;
    private Context context;
    /**
     * The what codes that MyTread sends and hander's switch reads. Each must stay distinct for the
     * switch to pick the right branch.
     */
    private final int REFRESH=1;
    private final int ENABLE=2;
    private final int DISENABLE=3;
    /**
     * Holds the running countdown, so that a repeated code request does not start a second one and
     * onDestroy can stop it.
     */
    private MyTread myTread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with Master before the layout is set.
        Master.getInstance().addAty(this);
        setContentView(R.layout.activity_find_password);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Interrupting wakes MyTread from sleep, and the thread then returns without sending
        // ENABLE.
        if (myTread != null) {
            myTread.interrupt();
        }
        // Passing null drops every pending countdown message, so none reaches views of a destroyed
        // activity.
        hander.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * 初始化控件
     */
    private void initView(){
        hideActionBar();
        context = this;
        setActionBarTitle(R.string.reset_password);
        more_btn = (ImageView)findViewById(R.id.more_btn);
        // The header's more button is hidden because this screen has no menu.
        more_btn.setVisibility(View.GONE);
        center_tv = (TextView)findViewById(R.id.center_tv);
        back_btn = (TextView)findViewById(R.id.back_btn);

        center_tv.setText(R.string.reset_password);
        back_btn.setOnClickListener(this);

        phoneNumber = findEditTextById(R.id.phone_numer_edit);

        getVerificationCode = findTextViewById(R.id.get_verification_code);
        getVerificationCode.setClickable(true);
        getVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerificationCode();

            }
        });
        verificationCode = findEditTextById(R.id.verification_code_txt);
        newPassword = findEditTextById(R.id.new_password_txt);
        confirmPassword = findEditTextById(R.id.comfirm_password_txt);
        login_btn = (Button)findViewById(R.id.login_btn);
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                compareAuthCode();
            }
        });
    }

    /**
     * back_btn is the only view given this listener, so any other id falls through the switch
     * unhandled.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    //取出验证码
    private void getVerificationCode() {
        // The trimmed number is only checked for being non-empty and exactly 11 characters long;
        // its characters are not checked.
        String telphone = phoneNumber.getText().toString().trim();
        if (telphone.isEmpty()) {
            showLongMessage(R.string.phone_number_empty);
        } else if (telphone.length() != 11) {
            showLongMessage(R.string.phone_number_format_error);
        } else {
            JSONObject json = new JSONObject();
            json.put("telephone", telphone);
            json.put("type", 1);

            final StringAsyncHttpClient<Void> asyncHttpClient = new StringAsyncHttpClient<Void>();
            asyncHttpClient.post(mConfig.SEND_AUTH_CODE, json.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
                @Override
                public void onFailure(int status, String errorMsg) {
                    // For statuses 2001 and 2002 the server's own errorMsg is shown; any other
                    // failure shows a generic message.
                    if (status == 2001) {
                        showLongMessage(errorMsg);
                    } else if (status == 2002) {
                        showLongMessage(errorMsg);
                    } else {
                        showLongMessage(R.string.get_verification_code_failed);
                    }
                }

                @Override
                public void onSuccess(int status, ObjectResult<Void> result, String resp) {
                    if (status == 0) {
                        // A new countdown starts only when none is running, so a second success
                        // during the 120 seconds leaves the current count in place.
                        if (myTread == null || !myTread.isAlive()) {
                            myTread = new MyTread();
                            myTread.start();
                        }
                    } else {
                        showLongMessage(R.string.get_verification_code_failed);
                    }
                }
            }, Void.class);
        }
    }


    /**
     * 验证数据是否合法
     */
    private boolean verifyMsg(String telphone, String authCode, String newPassword, String comfirmPassword){
        // 验证字段

        if (telphone.isEmpty()){
            showLongMessage(R.string.phone_number_empty);
            return false;
        }
        if (telphone.length() !=11){
            showLongMessage(R.string.phone_number_format_error);
            return false;
        }
        if (authCode.isEmpty()){
            showLongMessage(R.string.authCode_empty);
            return false;
        }
        if (newPassword.isEmpty()){
            showLongMessage(R.string.password_empty);
            return false;
        }
        // An empty confirmation and a mismatch give the same message. For example, "abc" against
        // "abd" fails the equals check and returns false.
        if (comfirmPassword.isEmpty() || !newPassword.equals(comfirmPassword)){
            showLongMessage(R.string.password_diff);
            return false;
        }
        return true;
    }

    /**
     * 对比验证码是否一致，一致后跳转修改密码
     */
    private void compareAuthCode(){
        Log.i("lyl","compareAuthCode");
        // Each field is trimmed, so a password entered with leading or trailing spaces is checked
        // and sent without them.
        String telphone = phoneNumber.getText().toString().trim();
        String authCode = verificationCode.getText().toString().trim();
        String password = newPassword.getText().toString().trim();
        String comfirmPassword = confirmPassword.getText().toString().trim();

        if (!verifyMsg(telphone,authCode,password,comfirmPassword)){
            return;
        }

        JSONObject json = new JSONObject();
        // Only the phone and code are sent here. The password goes out later in resetPassword, and
        // only after the server accepts the code.
        json.put("telephone", telphone);
        json.put("phonecode", authCode);
        Log.i("lyl","json.toString()="+json.toString());
        final StringAsyncHttpClient<Void> asyncHttpClient = new StringAsyncHttpClient<Void>();
        asyncHttpClient.post(mConfig.COMPARE_AUTH_CODE, json.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int status, String errorMsg) {
                showLongMessage(R.string.verification_code_input_failed);
            }

            @Override
            public void onSuccess(int status, ObjectResult<Void> result, String resp) {
                if (status == 0) {
                    // Reset is reached only on status 0. A non-zero status inside onSuccess is
                    // reported the same way as a transport failure.
                    resetPassword();
                } else {
                    showLongMessage(R.string.verification_code_input_failed);
                }
            }
        }, Void.class);
    }



    /**
     * 重置密码
     */
    private void resetPassword(){
        // The fields are read again because the user may have edited them while the code check was
        // in flight, so they are validated once more.
        String telphone = phoneNumber.getText().toString().trim();
        String authCode = verificationCode.getText().toString().trim();
        String password = newPassword.getText().toString().trim();
        String comfirmPassword = confirmPassword.getText().toString().trim();

        if (!verifyMsg(telphone,authCode,password,comfirmPassword)){
            return;
        }

        JSONObject json = new JSONObject();
        json.put("telephone",telphone);
        json.put("phonecode",authCode);
        // The password is passed through Md5Util.toMD5 before it is sent, so the server never
        // receives the entered text itself.
        json.put("password", Md5Util.toMD5(password));
        if (TextUtils.isEmpty(telphone))
            return;
        StringAsyncHttpClient<Void> asynhttp = new StringAsyncHttpClient<Void>();
        asynhttp.post(mConfig.USER_PASSWORD_RESET, json.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int status, String errorMsg) {
                showLongMessage(errorMsg);
            }

            @Override
            public void onSuccess(int status, ObjectResult<Void> result, String resp) {
                if (status == 0) {
                    showLongMessage(R.string.reset_password_succes);
                    // After a successful reset, LoginActivity is opened; nothing in this method
                    // finishes the current activity.
                    openActivity(LoginActivity.class);
                } else {
                    showLongMessage(R.string.reset_password_failed);
                }
            }
        }, Void.class);
    }

    /**
     * Counts down on a worker thread and never touches views directly. It posts DISENABLE once,
     * then REFRESH with arg1 from 120 down to 1 at one-second steps, then ENABLE.
     */
    class MyTread extends Thread{
        @Override
        public void run() {
            super.run();
            hander.sendEmptyMessage(DISENABLE);
            // 120 one-second sleeps give about a two-minute wait before another code can be
            // requested.
            int i=120;
            for(;i>0;i--){
                try {
                    Message msg = hander.obtainMessage();
                    msg.arg1 = i;
                    msg.what = REFRESH;
                    hander.sendMessage(msg);
                    // If an interrupt arrives while a message is being sent, the flag stays set
                    // and this sleep throws at once.
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Returning here skips ENABLE, so the button stays disabled; that is
                    // acceptable only because interrupt is called from onDestroy.
                    return;
                }
            }
            hander.sendEmptyMessage(ENABLE);
        }
    }

    /**
     * The handler is created as a field while the activity is built on the main thread, so it is
     * bound to that Looper and may update views.
     */
    private Handler hander = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case REFRESH:
                    int time = msg.arg1;
                    // For arg1 = 120, the button shows "(120)" followed by the localized second
                    // string.
                    getVerificationCode.setText("("+time+")"+ context.getString(R.string.second));
                    break;
                case ENABLE:
                    getVerificationCode.setEnabled(true);
                    getVerificationCode.setText(R.string.get_verification_code);
                    break;
                case DISENABLE:
                    // Disabling the button blocks repeat requests until ENABLE arrives at the end
                    // of the count.
                    getVerificationCode.setEnabled(false);
                    break;
            }
        }
    };
}
