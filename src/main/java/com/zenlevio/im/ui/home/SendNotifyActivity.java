/*
 * Collects a notification's title and content, requires both to be non-empty, and stores them in
 * Master.notifyData slots 0 and 1 before opening SelectOrganizationActivity.
 * SelectSectionActivity.sendOrgNotify later reads those slots as the request's title and content.
 * The screen closes when the finish broadcast arrives, which SelectSectionActivity sends after a
 * successful send.
 */
package com.zenlevio.im.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ToastUtil;

public class SendNotifyActivity extends BaseActivity implements View.OnClickListener {

    TextView name_tv;
    TextView line_web_btn;
    TextView back_btn;
    ImageView msg_search_btn;
    EditText input_title;
    EditText input_author;
    EditText input_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_send_notify);
        Master.getInstance().addAty(this);
        initView();
        // Registered in onCreate and unregistered in onDestroy, so this screen stays alive until
        // the send flow finishes.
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
            // Only the exact finish action closes this screen.
            if (intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };
    private void initView() {
        hideActionBar();

        input_title = (EditText) findViewById(R.id.input_title);
        input_author = (EditText) findViewById(R.id.input_author);
        input_content = (EditText) findViewById(R.id.input_content);

        name_tv = (TextView) findViewById(R.id.name_tv);
        name_tv.setText("发通知");
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);

        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        // The right-hand text button serves as "next step" and drives the validation in onClick.
        line_web_btn.setText("下一步");
        line_web_btn.setVisibility(View.VISIBLE);

        back_btn = (TextView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.line_web_btn:

                String title = input_title.getText().toString();
                String author = input_author.getText().toString();
                String content = input_content.getText().toString();

                // TextUtils.isEmpty checks only for empty text, so a title of spaces passes.
                if(TextUtils.isEmpty(title)){
                    ToastUtil.showToast(this,"标题不可为空");
                    return;
                }

                if(TextUtils.isEmpty(content)){
                    ToastUtil.showToast(this,"内容不可为空");
                    return;
                }

                // Both slots are overwritten before moving on, so a later send always uses the
                // most recently entered text.
                Master.getInstance().notifyData[0]=title;
                Master.getInstance().notifyData[1]=content;
                openActivity(SelectOrganizationActivity.class);
                break;

        }
    }
}
