/*
 * Menu screen for notices with two rows: one opens a web page for sending a notice to the
 * organization named in the launching intent, the other opens the list of managed notices. A
 * finish receiver is registered in onCreate and removed in onDestroy, so a finish broadcast closes
 * the screen.
 */
package com.zenlevio.im.ui.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.WebActivity;

public class NotifyManageActivity extends BaseActivity implements View.OnClickListener {
    TextView center_tv;
    ImageView more_btn;
    TextView back_btn;

    RelativeLayout send_notify_rl;
    RelativeLayout manage_notify_rl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_work_notify_manage);
        Master.getInstance().addAty(this);
        initView();
        // Registration here is paired with unregistration in onDestroy, and both check the same
        // receiver for null.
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

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the action_finish broadcast closes the screen; any other action that reaches
            // the receiver is ignored.
            if (intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };

    private void initView() {
        hideActionBar();
        center_tv = findViewById(R.id.center_tv);
        more_btn = findViewById(R.id.more_btn);
        back_btn = findViewById(R.id.back_btn);
        send_notify_rl = findViewById(R.id.send_notify_rl);
        manage_notify_rl = findViewById(R.id.manage_notify_rl);

        // The shared title bar's extra button has no role on this screen, so it is hidden.
        more_btn.setVisibility(View.GONE);

        back_btn.setOnClickListener(this);
        send_notify_rl.setOnClickListener(this);
        manage_notify_rl.setOnClickListener(this);
        center_tv.setText("通知管理");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_notify_rl:
                String mAccessToken = Master.getInstance().mAccessToken;
                String userId = Master.getInstance().mLoginUser.getUserId();
                // Falls back to 0 when the launching intent carries no orgId.
                int orgId = getIntent().getIntExtra("orgId",0);
                // The URL is the send-notice base and the organization id, followed by the token
                // and then the user id, each preceded by its parameter text from the config, in
                // that order.
                String sendNoticeUrl = mConfig.sendNotice + orgId + mConfig.RT2+Master.getInstance().getConfig().TOKENSTR+mAccessToken+Master.getInstance().getConfig().USERIDSTR+userId;
                Intent intent = new Intent(NotifyManageActivity.this, WebActivity.class);
                intent.putExtra("url", sendNoticeUrl);
                // An empty title is passed, so the web screen receives only the URL and this blank
                // title.
                intent.putExtra("title", "");
                startActivity(intent);
                break;
            case R.id.manage_notify_rl:
                openActivity(NotifyManageOrgActivity.class);
                break;
        }
    }
}
