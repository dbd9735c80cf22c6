/*
 * Tells the user their account state cannot be used and sends them back to login. initView picks
 * the title and description from Master's mUserStatus: 2 is expired, 3 is incomplete data and 4 is
 * logged out. Any other value logs out at once without showing anything. Both buttons and the back
 * key all end in loginAgain.
 */
package com.zenlevio.im.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.sp.UserSp;

/*
* 用户状态错误的提示界面
* */
public class UserCheckedActivity extends Activity {
    private Button mLeftBtn;
    private Button mRightBtn;
    private TextView mTitleTv;
    private TextView mDesTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_checked);
        Master.getInstance().addAty(this);
        // setFinishOnTouchOutside exists from API 11, so older devices skip it; where it is set, a
        // touch outside the window does not close it.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }
        initView();
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mDesTv = (TextView) findViewById(R.id.des_tv);
        mLeftBtn = (Button) findViewById(R.id.left_btn);
        mRightBtn = (Button) findViewById(R.id.right_btn);
        int status = Master.getInstance().mUserStatus;
        if (status == 2) { //过期
            mTitleTv.setText(R.string.overdue_title);
            mDesTv.setText(R.string.token_overdue_des);
        } else if (status == 3) {//不全
            mTitleTv.setText(R.string.overdue_title);
            mDesTv.setText(R.string.deficiency_data_des);
        } else if (status == 4) {// 已注销
            mTitleTv.setText(R.string.logout_title);
            mDesTv.setText(R.string.logout_des);
        } else {
            // Returning here leaves the buttons without listeners, since loginAgain has already
            // finished the activity.
            loginAgain();
            return;
        }
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAgain();
            }
        });
        mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAgain();
            }
        });
    }

    /**
     * Stored user info is cleared first, then the logout broadcast goes out, then this screen
     * closes.
     */
    private void loginAgain() {
        UserSp.getInstance(this).clearUserInfo();
        LoginHelper.broadcastLogout(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        loginAgain();
    }
}
