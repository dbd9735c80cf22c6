/*
 * Builds an invite link from the configured UPGRADE_URL with the login user's id appended and
 * shows it. The invite button hands that link to Master's share call, and the back button closes
 * the screen.
 */
package com.zenlevio.im.ui.addressbook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;

/**
 * "邀请好友": shares the app's download link, with the login user as referee, through the share sheet.
 */
public class InviteFriendActivity extends BaseActivity implements View.OnClickListener {

    private String mInviteUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friend);
        hideActionBar();
        ((TextView) findViewById(R.id.center_tv)).setText(R.string.invite_friend_title);
        findViewById(R.id.more_btn).setVisibility(View.GONE);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.invite_btn).setOnClickListener(this);
        // Plain concatenation: a base of "base/" and user id "1001" gives "base/1001". mLoginUser
        // must already be set when this screen opens.
        mInviteUrl = mConfig.UPGRADE_URL + Master.getInstance().mLoginUser.getUserId();
        ((TextView) findViewById(R.id.invite_url_tv)).setText(mInviteUrl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.invite_btn:
                String appName = getString(R.string.app_name);
                // The same link fills several share arguments, and the share text is formatted
                // with the app name.
                Master.getInstance().showShare(appName, mInviteUrl, getString(R.string.invite_friend_text, appName),
                        mInviteUrl, null, appName, mInviteUrl, null);
                break;
        }
    }
}
