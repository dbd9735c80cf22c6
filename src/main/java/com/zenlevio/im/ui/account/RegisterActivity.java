/*
 * First registration step. The user enters an 11-character phone number, requests an SMS code and
 * types it in, and the server checks it before RegisterPasswordActivity opens with the number and
 * code. Requesting a code disables the send button. After a successful send, a MyTread background
 * thread counts down 120 seconds by posting messages to the hander Handler, which updates the
 * button label on the main thread and re-enables the button at the end. A receiver registered in
 * onCreate for incoming SMS copies the first digit run of each message body into the code field.
 * onDestroy interrupts the countdown, drops queued handler messages and unregisters that receiver.
 */
package com.zenlevio.im.ui.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.volley.ObjectResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity {
    /**
     * Bundle keys shared with RegisterPasswordActivity, which reads the number and code and adds
     * the password under these same names.
     */
    public final static String EXTRA_PHONE_NUMBER = "phone_number";
    public final static String EXTRA_PASSWORD = "password";
    public final static String EXTRA_AUTH_CODE = "auth_code";
    private TextView getVerificationCode;
    private EditText phoneNumber;
    private Context context;
    private Button mNextStepBtn;
    private EditText mAuthCodeEdit;
    private String patternCoder = "\\d";//正则表达式用于匹配短信验证码  
    /**
     * Kept so onDestroy can interrupt the countdown. Each successful send replaces it with a new
     * thread.
     */
    private MyTread mCountdownThread;

    // 因为重新生成验证码的值是通过Handler来做的  
    private final int REFRESH = 1;
    /**
     * Message codes for hander: REFRESH carries the seconds left in arg1, ENABLE restores the send
     * button and its label, and DISENABLE disables it.
     */
    private final int ENABLE = 2;
    private final int DISENABLE = 3;

    /**
     * Created during construction on the main thread, so messages sent from MyTread are handled
     * there and may touch views.
     */
    private Handler hander = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH:

                    // For example, arg1 of 120 shows "(120)" followed by the localized second
                    // string.
                    int recLen = msg.arg1;
                    getVerificationCode.setText("(" + recLen + ")" + context.getString(R.string.second));
                    break;
                case ENABLE:
                    getVerificationCode.setEnabled(true);            //设置“再次发送”按钮有效  
                    getVerificationCode.setText(R.string.get_verification_code);
                    break;
                case DISENABLE:
                    getVerificationCode.setEnabled(false);         //设置“再次发送”按钮无效  
                    break;
            }
        }

        ;
    };

    /**
     * 字符串验证码解析
     */
    private String patternCode(String str) {
        // Returns the first run of consecutive digits, or null for empty text or text without a
        // digit. For example, "code 4821, valid 5 min" gives "4821".
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        Pattern p = Pattern.compile("(\\d+)");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return m.group();
        }
        return null;
    }

    BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each entry in the pdus extra is one message part, and every part's body is scanned
            // on its own, so with several parts the last one containing digits wins.
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            for (Object pdu : pdus) {
                SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                String sender = smsMessage.getMessageBody();
                Log.i("短信内容", "message received");

                String from = smsMessage.getOriginatingAddress();///获取对方的号 ？ 
                Log.i("短信来源", "from ：" + from);

                // Any message with a non-empty sender address is scanned, not only messages from a
                // particular number.
                if (!TextUtils.isEmpty(from)) {//短信验证码  
                    String code = patternCode(sender);
                    Log.i("dev", "code found =" + !TextUtils.isEmpty(code));
                    if (!TextUtils.isEmpty(code)) {
                        mAuthCodeEdit.setText(code);
                    }
                }

            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting makes the sleep throw, so the thread returns without posting ENABLE.
        if (mCountdownThread != null) {
            mCountdownThread.interrupt();
        }
        // Clears countdown messages already queued, so none reach the views after destroy.
        hander.removeCallbacksAndMessages(null);
        if (smsReceiver != null) {
            //动态注销  
            unregisterReceiver(smsReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_register);
        Master.getInstance().addAty(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // The highest priority asks to receive the SMS broadcast before other ordered receivers.
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(smsReceiver, filter);//注册广播接收器  
        initView();
    }

    private void initView() {
        setActionBarTitle(R.string.register_step_one);
        // Assigned before any send request can start the countdown, whose REFRESH text needs it.
        context = this;
        phoneNumber = findEditTextById(R.id.phone_numer_edit);
        mAuthCodeEdit = findEditTextById(R.id.auth_code_edit);
        getVerificationCode = (TextView) findViewById(R.id.send_again_btn);
        mNextStepBtn = (Button) findViewById(R.id.next_step_btn);
        getVerificationCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getVerificationCode();
            }
        });

        mNextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed values are validated locally first, and only then is the code sent to
                // the server.
                String phoneNum = phoneNumber.getText().toString().trim();
                final String authCode = mAuthCodeEdit.getText().toString().trim();
                if(!verifyMsg(phoneNum, authCode)) {
                    return;
                }

                compareAuthCode(phoneNum, authCode);
            }
        });
    }

    /**
     * Success depends on the status passed to onSuccess being 0. Any other status or a failure
     * shows the input-failed message and keeps the user on this step.
     */
    private void compareAuthCode(final String phoneNumber, final String authCode) {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("telephone", phoneNumber);
        jsonParam.put("phonecode", authCode);
        new StringAsyncHttpClient<Void>().post(mConfig.COMPARE_AUTH_CODE, jsonParam.toJSONString(),
                new StringAsyncHttpClient.Listener<Void>() {
                    @Override
                    public void onFailure(int status, String result) {
                        showLongMessage(R.string.verification_code_input_failed);
                    }

                    @Override
                    public void onSuccess(int status, ObjectResult<Void> object, String response) {
                        if(status == 0) {
                            doNext(phoneNumber, authCode);
                        }else {
                            showLongMessage(R.string.verification_code_input_failed);
                        }
                    }
                }, Void.class);
    }

    private void doNext(String phoneNumber, String authCode) {
        Bundle bundle = new Bundle();
        bundle.putString(RegisterActivity.EXTRA_PHONE_NUMBER, phoneNumber);
        bundle.putString(RegisterActivity.EXTRA_AUTH_CODE, authCode);

        // This activity is not finished, so going back from the password step returns here.
        openActivity(RegisterPasswordActivity.class, bundle);
    }

    /**
     * Only the phone number's length is checked, which must be exactly 11 characters. Any
     * non-empty code passes.
     */
    private boolean verifyMsg(String phoneNumber, String authCode) {
        if (phoneNumber.isEmpty()) {
            showLongMessage(R.string.phone_number_empty);
            return false;
        } else {
            if (phoneNumber.length() != 11) {
                showLongMessage(R.string.phone_number_format_error);
                return false;
            }
        }

        if (authCode.isEmpty()) {
            showLongMessage(R.string.authCode_empty);
            return false;
        }
        return true;
    }

    /**
     * Repeats the phone checks from verifyMsg, because no code is needed to request one.
     */
    private void getVerificationCode() {
        String phoneNum = phoneNumber.getText().toString().trim();
        if (phoneNum.isEmpty()) {
            showLongMessage(R.string.phone_number_empty);
            return ;
        } else {
            if (phoneNum.length() != 11) {
                showLongMessage(R.string.phone_number_format_error);
                return ;
            }
        }

        JSONObject jsonParam = new JSONObject();
        jsonParam.put("telephone", phoneNum);
        jsonParam.put("type", 0);
        // Disabled before the request so repeated taps send nothing more. Each failure path
        // re-enables it.
        getVerificationCode.setEnabled(false);
        new StringAsyncHttpClient<Void>().post(mConfig.SEND_AUTH_CODE, jsonParam.toJSONString(),
                new StringAsyncHttpClient.Listener<Void>() {
                    @Override
                    public void onFailure(int status, String result) {
                        getVerificationCode.setEnabled(true);

                        // For status 2001 or 2002 the server's own text is shown, and any other
                        // failure gets the generic message.
                        if(status == 2001){
                            showLongMessage(result);
                        }else if(status == 2002){
                            showLongMessage(result);
                        }else {
                            showLongMessage(R.string.get_verification_code_failed);
                        }

                    }

                    @Override
                    public void onSuccess(int status, ObjectResult<Void> object, String response) {
                        if(status == 0) {
                            // Only a zero status starts the countdown, which keeps the button
                            // disabled until it ends.
                            mCountdownThread = new MyTread();
                            mCountdownThread.start();
                        }else {
                            getVerificationCode.setEnabled(true);
                            showLongMessage(R.string.get_verification_code_failed);
                        }
                    }
                }, Void.class);
    }

    class MyTread extends Thread {
        @Override
        public void run() {
            super.run();
            // Counts from 120 down to 1 with one REFRESH per second, so the label runs from (120)
            // to (1) before ENABLE restores it after about two minutes.
            int recLen = 120;//120秒倒计时  
            // Repeats the disable already done when the request was sent.
            hander.sendEmptyMessage(DISENABLE);
            for (; recLen > 0; recLen--) {
                try {
                    android.os.Message msg = hander.obtainMessage();
                    msg.arg1 = recLen;
                    msg.what = REFRESH;
                    hander.sendMessage(msg);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
            hander.sendEmptyMessage(ENABLE);
        }
    }
}
