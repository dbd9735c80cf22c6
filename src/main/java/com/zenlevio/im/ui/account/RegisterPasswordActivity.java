/*
 * Second registration step. It reads the phone number and code passed by RegisterActivity and has
 * the user enter a password twice. When both entries match, it forwards all three values under
 * RegisterActivity's keys to RegisterUserBasicInfoActivity and finishes itself.
 */
package com.zenlevio.im.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;

public class RegisterPasswordActivity extends BaseActivity {
    private EditText mPassword;
    private EditText mConfirmPassword;
    private Button mNextStepBtn;
    /**
     * Filled in onResume from the starting intent, before the user can tap next, and passed on
     * unchanged.
     */
    private String phoneNumber;
    private String authCode;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_register_password);
        Master.getInstance().addAty(this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume from getIntent, so the values always come from the intent
        // that started the screen.
        if(getIntent() != null) {
            phoneNumber = getIntent().getStringExtra(RegisterActivity.EXTRA_PHONE_NUMBER);
            authCode = getIntent().getStringExtra(RegisterActivity.EXTRA_AUTH_CODE);
        }
    }

    private void initView() {
        setActionBarTitle(R.string.register_input_password);
        mPassword = findEditTextById(R.id.new_password);
        mConfirmPassword = findEditTextById(R.id.confirm_password);
        mNextStepBtn = (Button) findViewById(R.id.next_step_btn);
        mNextStepBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = mPassword.getText().toString().trim();
                String confirmPassword = mConfirmPassword.getText().toString().trim();
                if(!verifyMsg(password, confirmPassword)) {
                    return;
                }

                // Finishing after opening the next screen means going back from there skips this
                // step.
                Bundle bundle = new Bundle();
                bundle.putString(RegisterActivity.EXTRA_PHONE_NUMBER, phoneNumber);
                bundle.putString(RegisterActivity.EXTRA_AUTH_CODE, authCode);
                bundle.putString(RegisterActivity.EXTRA_PASSWORD, password);
                openActivity(RegisterUserBasicInfoActivity.class, bundle);
                RegisterPasswordActivity.this.finish();
            }
        });
    }

    /**
     * The caller has already trimmed both inputs. An empty confirmation and a case-sensitive
     * mismatch both get the password_diff message.
     */
    private boolean verifyMsg(String password, String confirmPassword) {
        if(password.isEmpty()) {
            showLongMessage(R.string.password_empty);
            return false;
        }

        if(confirmPassword.isEmpty() ||!password.equals(confirmPassword)) {
            showLongMessage(R.string.password_diff);
            return false;
        }

        return true;
    }
}
