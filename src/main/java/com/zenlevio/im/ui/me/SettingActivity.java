/*
 * Settings screen with rows for about, problem report and log out. The common header is reused
 * with its more button hidden. About and report open their own screens. Log out asks for
 * confirmation first, then clears the saved user info, sends the logout broadcast and closes this
 * screen.
 */
package com.zenlevio.im.ui.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.BaseActivity;

/**
 * "设置": about and version check, problem report, and log out.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        hideActionBar();
        ((TextView) findViewById(R.id.center_tv)).setText(R.string.setting_title);
        // This screen has no menu, so the header's more button is hidden.
        findViewById(R.id.more_btn).setVisibility(View.GONE);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.about_rl).setOnClickListener(this);
        findViewById(R.id.report_problem_rl).setOnClickListener(this);
        findViewById(R.id.logout_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.about_rl:
                openActivity(AboutActivity.class);
                break;
            case R.id.report_problem_rl:
                openActivity(ReportProblem.class);
                break;
            case R.id.logout_btn:
                // Logout runs only from the positive button; the negative button has a null
                // listener, so it only closes the dialog.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.setting_logout_confirm)
                        .setPositiveButton(R.string.setting_logout, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
        }
    }

    /** The app's logout: the saved session is cleared and the logout broadcast does the rest. */
    private void logout() {
        // Cleared before the broadcast, so any receiver of it already finds no saved user info.
        UserSp.getInstance(this).clearUserInfo();
        LoginHelper.broadcastLogout(this);
        // finish closes only this screen.
        finish();
    }
}
