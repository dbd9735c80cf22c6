package com.zenlevio.im.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.view.DivideRadioGroup;

import org.xutils.x;

public class HospitalMsgActivity extends BaseActivity implements View.OnClickListener {
    RelativeLayout notice_btn,group_msg_btn,msg_btn,unit_btn;
    TextView back_btn,group_num,msg_num,name_tv,line_web_btn;
    ImageView msg_search_btn,unit_tips,notice_tips;
    int orgId;
    String roomId,uniqueId_level0;
    private String hospital_name;
    DivideRadioGroup mTabRadioGroup;
    final int REFRESH_WHAT = 0;
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };
    private DivideRadioGroup.OnCheckedChangeListener mTabRadioGroupChangeListener = new DivideRadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(DivideRadioGroup group, int checkedId) {
            Intent it = new Intent("com.zenlevio.im.action_check_contact");
            if (checkedId == R.id.main_tab_one) {
                it.putExtra("msg", 1);
            }else if(checkedId == R.id.main_tab_two){
                it.putExtra("msg", 2);
            }else if(checkedId == R.id.main_tab_three){
                it.putExtra("msg", 3);
            }else if(checkedId == R.id.main_tab_four){
                it.putExtra("msg", 4);
            }else if(checkedId == R.id.main_tab_five){
                it.putExtra("msg", 5);
            }
            sendBroadcast(it);
            finish();
        }


    };

    private final BroadcastReceiver mUpdateUnReadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.zenlevio.im.intent.action.msg_num_update")||action.equals("com.zenlevio.im.ACTION_HOSPITAL")) {
                updateUnReadNum();
            }else if (action.equals("com.zenlevio.im.TYPE_UNIT_MSG")){
                NSLog.d(6,"收到6017单位消息");
                unit_tips.setVisibility(View.VISIBLE);
            }else if (action.equals("com.zenlevio.im.TYPE_UNIT_MSG_CANCEL")){
                unit_tips.setVisibility(View.GONE);
            }else if (action.equals("com.zenlevio.im.TYPE_NOTIFY_MSG")){
                NSLog.d(6,"收到6018通知消息");
                notice_tips.setVisibility(View.VISIBLE);
            }else if (action.equals("com.zenlevio.im.TYPE_NOTIFY_MSG_CANCEL")){
                notice_tips.setVisibility(View.GONE);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_next);
        Master.getInstance().addAty(this);
        initView();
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
        if (mUpdateUnReadReceiver != null) {
            unregisterReceiver(mUpdateUnReadReceiver);
        }
    }
    private void initView() {
        // 注册刷新未读数量的广播
        registerReceiver(mUpdateUnReadReceiver, MsgBroadcast.msgUpdateFilter());
        hideActionBar();
        orgId = getIntent().getIntExtra("orgId",0);
        roomId = getIntent().getStringExtra("roomId");
        uniqueId_level0 = getIntent().getStringExtra("uniqueId_level0");
        name_tv = (TextView)findViewById(R.id.name_tv);
        hospital_name = getIntent().getStringExtra("name");
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        line_web_btn.setVisibility(View.VISIBLE);
        unit_tips = (ImageView)findViewById(R.id.unit_tips);
        msg_search_btn = (ImageView)findViewById(R.id.msg_search_btn);
        notice_tips = (ImageView)findViewById(R.id.notice_tips);
        back_btn = (TextView)findViewById(R.id.back_btn);
        unit_btn = (RelativeLayout)findViewById(R.id.unit_btn);
        notice_btn = (RelativeLayout)findViewById(R.id.notice_btn);
        group_msg_btn = (RelativeLayout)findViewById(R.id.group_msg_btn);
        msg_btn = (RelativeLayout)findViewById(R.id.msg_btn);
        group_num = (TextView)findViewById(R.id.group_num);
        msg_num = (TextView)findViewById(R.id.msg_num);
        line_web_btn.setOnClickListener(this);
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        unit_btn.setOnClickListener(this);
        notice_btn.setOnClickListener(this);
        group_msg_btn.setOnClickListener(this);
        name_tv.setOnClickListener(this);
        msg_btn.setOnClickListener(this);
        if (!TextUtils.isEmpty(hospital_name)){
            name_tv.setText(hospital_name);
        }
         mTabRadioGroup = (DivideRadioGroup)findViewById(R.id.main_tab_radio_group);
        mTabRadioGroup.setOnCheckedChangeListener(mTabRadioGroupChangeListener);

    }
    @Override
    protected void onStart() {
        super.onStart();
        updateUnReadNum();

        if (Master.getInstance().dbCoreData.unitNotifyListByType(6107).size()>0){
            unit_tips.setVisibility(View.VISIBLE);
        }else {
            unit_tips.setVisibility(View.GONE);
        }

        if (Master.getInstance().dbCoreData.unitNotifyListByType(6108).size()>0){
            notice_tips.setVisibility(View.VISIBLE);
        }else {
            notice_tips.setVisibility(View.GONE);
        }
    }
    /**
     * 统计单位群消息和好友消息的未读数量
     */
    private void updateUnReadNum() {
        x.task().run(new Runnable() {
            @Override
            public void run() {
                String mLoginUserId = Master.getInstance().mLoginUser.getUserId();
                Object[] groupInfo = Master.getInstance().getGroup(orgId);
                if(groupInfo==null) return;

                int orgGroupUnReadTotal = FriendDao.getInstance().getOrgGroupChatMsgUnReadTotal(mLoginUserId, "500000%", groupInfo);
                int orgFriendUnReadTotal = FriendDao.getInstance().getOrgGroupUserMsgUnReadTotal(mLoginUserId, "500000%", groupInfo);

                Message msg = new Message();
                msg.what = REFRESH_WHAT;
                msg.arg1 = orgGroupUnReadTotal;


                msg.arg2 = orgFriendUnReadTotal;
                mHandler.sendMessage(msg);
            }
        });
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            if (msg.what == REFRESH_WHAT) {
                int orgGroupUnReadTotal = msg.arg1;
                if (orgGroupUnReadTotal == 0) {
                    group_num.setText("");
                } else {
                    group_num.setText(String.valueOf(orgGroupUnReadTotal));
                }


                int orgFriendUnReadTotal = msg.arg2;
                if (orgFriendUnReadTotal == 0) {
                    msg_num.setText("");
                } else {
                    msg_num.setText(String.valueOf(orgFriendUnReadTotal));
                }
            }

        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
            case R.id.name_tv:
                finish();
                break;
            case R.id.notice_btn:
                //通知
                Bundle bundle = new Bundle();
                bundle.putInt("orgId",orgId);
                bundle.putString("name","通知");
                openActivity(NotifyHospitalDetailActivity.class,bundle);
                Master.getInstance().dbCoreData.delUnitNotify(orgId,6108);
                FriendDao.getInstance().delUnitNotifyMsg(orgId);
                notice_tips.setVisibility(View.GONE);
                //更新单位页面
                Intent it_update = new Intent("com.zenlevio.im.TYPE_NOTIFY_MSG");
                Master.getInstance().homeRefresh =true;
                sendBroadcast(it_update);
                break;
            case R.id.group_msg_btn:
                //近期群消息
                Bundle bundle1 = new Bundle();
                bundle1.putInt("orgId", orgId);
                bundle1.putString("roomId", roomId);
                openActivity(OrgGroupNearlyMsgActivity.class, bundle1);
                break;
            case R.id.line_web_btn:
                //微官网
                String sign = Master.getInstance().mAccessToken;
                String busName = Master.getInstance().mLoginUser.getUserId();
                String url = mConfig.MICRO_WEBSITE + orgId + mConfig.RT2 + Master.getInstance().getConfig().TOKENSTR + sign + Master.getInstance().getConfig().USERIDSTR + busName;
                Intent weIntent = new Intent(this, WebActivity.class);
                weIntent.putExtra("url", url);
                weIntent.putExtra("title", "");
                startActivity(weIntent);
                NSLog.d(6,"微官网url--->"+url);
                break;
            case R.id.unit_btn:
                //单位消息
                Bundle bundle3 = new Bundle();
                bundle3.putInt("orgId",orgId);
                openActivity(UnitDynamicsActivity.class,bundle3);
                Master.getInstance().dbCoreData.delUnitNotify(orgId,6107);

                break;
            case R.id.msg_btn:
                //好友消息
                Bundle bundle4 = new Bundle();
                bundle4.putInt("orgId",orgId);
                openActivity(OrgFriendNearlyMsgActivity.class,bundle4);
                break;
        }
    }

}
