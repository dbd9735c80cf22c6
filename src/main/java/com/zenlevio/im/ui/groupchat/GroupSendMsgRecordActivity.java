/*
 * Lists the stored group-send records from the local database and lets the user clear them or
 * start a new one. initData refills the shared list and the adapter, then scrolls to the last
 * record, and onStart calls it so the list is current whenever the screen is shown. Clearing asks
 * for confirmation, deletes all records, reloads the now empty list and sends an ACTION_CLOSE_PAGE
 * broadcast. Voice playback in the adapter is stopped when the user leaves through the back button
 * or the back key.
 */
package com.zenlevio.im.ui.groupchat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.adapter.GroupSendMsgRecordAdapter;
import com.zenlevio.im.bean.GroupSendMsg;
import com.zenlevio.im.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class GroupSendMsgRecordActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    TextView line_web_btn;
    TextView center_tv;
    TextView new_group_msg_send_btn;
    RecyclerView recyclerView;
    GroupSendMsgRecordAdapter groupSendMsgAdapter;
    /**
     * Passed to the adapter when it is built and refilled in place by initData, which also hands
     * it to the adapter again through refresh.
     */
    List<GroupSendMsg> aList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_send_msg);
        Master.getInstance().addAty(this);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading in onStart rather than onCreate updates the list each time the screen becomes
        // visible, including after returning from SendGroupMsgActivity.
        initData();
    }

    private void initData() {
        aList.clear();
        aList.addAll(Master.getInstance().dbCoreData.getGroupSendMsgList());
        groupSendMsgAdapter.refresh(aList);
        // Scrolls to the last record, in the order the database returns them.
        recyclerView.scrollToPosition(groupSendMsgAdapter.getItemCount() - 1);
    }

    private void initView(){
        hideActionBar();
        back_btn = findViewById(R.id.back_btn);
        line_web_btn = findViewById(R.id.line_web_btn);
        center_tv = findViewById(R.id.center_tv);
        new_group_msg_send_btn = findViewById(R.id.new_group_msg_send_btn);
        new_group_msg_send_btn.setOnClickListener(this);
        line_web_btn.setText("清空记录");
        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));
        line_web_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        center_tv.setText("群发助手");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        groupSendMsgAdapter = new GroupSendMsgRecordAdapter(this, aList);
        recyclerView.setAdapter(groupSendMsgAdapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has already started closing the activity, so playback is
        // stopped as the screen goes away.
        stopPlayVoice();
    }

    private void stopPlayVoice(){
        if (groupSendMsgAdapter != null){
            groupSendMsgAdapter.stopPlayVoice();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:{
                stopPlayVoice();
                finish();
            }
            break;
            case R.id.line_web_btn:{
                showDialog();
            }
            break;
            case R.id.new_group_msg_send_btn:{
                // Sets the app-wide isFirstPage flag before opening the composer.
                Master.getInstance().isFirstPage = true;
                openActivity(SendGroupMsgActivity.class);
            }
            break;
        }
    }

    private void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage("此操作会清空所有群发记录");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Deletes every stored record, then initData empties the list at once. The
                // ACTION_CLOSE_PAGE broadcast goes out after that, for any receiver that listens
                // for it.
                Master.getInstance().dbCoreData.delGroupSendMsg();
                initData();
                Intent intent = new Intent("com.zenlevio.im.ACTION_CLOSE_PAGE");
                sendBroadcast(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
