package com.zenlevio.im.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.message.MucChatActivity;
import com.zenlevio.im.util.HtmlUtils;
import com.zenlevio.im.util.StringUtils;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.roamer.slidelistview.SlideBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 团队科室群列表展示
 */
public class OrgGroupNearlyMsgActivity extends BaseActivity implements View.OnClickListener {

    TextView center_tv, back_btn;
    ImageView more_btn, msg_search_btn;
    PullToRefreshSlideListView mPullToRefreshListView;
    NearlyMsgAdapter nearlyMsgAdapter;

    ArrayList<Friend> mList = new ArrayList<Friend>();
    int orgId;
    String roomId;

    final int REFRESH_WHAT = 0;
    private BroadcastReceiver mUpdateUnReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.zenlevio.im.intent.action.msg_num_update")) {
                handler.sendEmptyMessage(REFRESH_WHAT);
            }
        }
    };

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REFRESH_WHAT) {
                OrgGroupNearlyMsgActivity.this.loadData();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_friend_nearly_msg);

        Master.getInstance().addAty(this);

        initView();
        loadData();
    }

    private void initView() {
        registerReceiver(mUpdateUnReadReceiver, MsgBroadcast.msgUpdateFilter());

        hideActionBar();
        orgId = this.getIntent().getIntExtra("orgId", 0);
        roomId = this.getIntent().getStringExtra("roomId");
        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.friendMsgRecycler);
        mPullToRefreshListView.setShowIndicator(false);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText("我的群");
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);

        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);

        more_btn.setVisibility(View.GONE);
        nearlyMsgAdapter = new NearlyMsgAdapter(this, mList);
        mPullToRefreshListView.getRefreshableView().setAdapter(nearlyMsgAdapter);
        mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Friend friend = (Friend) parent.getItemAtPosition(position);
                if (friend.getRoomFlag() == 1) {
                    Intent intent = new Intent(OrgGroupNearlyMsgActivity.this, MucChatActivity.class);
                    intent.putExtra("userId", friend.getUserId());
                    intent.putExtra("nickName", friend.getNickName());
                    intent.putExtra("isGroupChat",true);
                    intent.putExtra("isFromChat",true);
                    startActivity(intent);

                    if (friend.getUnReadNum() > 0) {
                        MsgBroadcast.broadcastMsgNumUpdate(OrgGroupNearlyMsgActivity.this, false, friend.getUnReadNum());
                        friend.setUnReadNum(0);
                        nearlyMsgAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUpdateUnReadReceiver);
    }

    /**
     * 没有团队群返回
     */
    private void loadData() {
        mList.clear();
        String loginUserId = Master.getInstance().mLoginUser.getUserId();
        Object[] result = Master.getInstance().getGroup(orgId);
        if (result == null) {
            return;
        }
        List<Friend> temps = FriendDao.getInstance().getOrgGroupNearlyMsgByRoomFlag(loginUserId,1,"500000%",result);

        if (temps == null || temps.size() <= 0) {
            return;
        }

        for(Friend friend:temps){
            if(friend.getRoomId().equals(roomId)){
                mList.add(friend);
                break;
            }
        }

        for(Friend friend:temps){
            if(friend.getRoomId().equals(roomId)){
                continue;
            }
            mList.add(friend);
        }


        nearlyMsgAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private class NearlyMsgAdapter extends SlideBaseAdapter {

        private List<Friend> mList = new ArrayList<Friend>();

        public NearlyMsgAdapter(Context context, List<Friend> lists) {
            super(context);
            mList = lists;
        }

        @Override
        public int getFrontViewId(int position) {
            return R.layout.row_nearly_message;
        }

        @Override
        public int getLeftBackViewId(int position) {
            return 0;
        }

        @Override
        public int getRightBackViewId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createConvertView(position);
            }
            TextView time_tv = ViewHolder.get(convertView, R.id.time_tv);
            TextView num_tv = ViewHolder.get(convertView, R.id.num_tv);
            TextView nick_name_tv = ViewHolder.get(convertView, R.id.nick_name_tv);
            TextView content_tv = ViewHolder.get(convertView, R.id.content_tv);
            ImageView avatar_img = ViewHolder.get(convertView, R.id.avatar_img);

            final Friend friend = mList.get(position);
            if (friend.getUnReadNum() > 0) {
                num_tv.setText(friend.getUnReadNum() >= 99 ? "99+" : "" + friend.getUnReadNum());
                num_tv.setVisibility(View.VISIBLE);
            } else {
                num_tv.setVisibility(View.GONE);
            }

            time_tv.setText(TimeUtils.getFriendlyTimeDesc(OrgGroupNearlyMsgActivity.this, friend.getTimeSend()));
            nick_name_tv.setText(friend.getRemarkName() != null ? friend.getRemarkName() : friend.getNickName());

            // 消息内容
            if (friend.getType() != 1) {
                content_tv.setText(friend.getContent());
            } else {
                String body = StringUtils.replaceSpecialChar(friend.getContent());
                body = body.replaceAll("\n", "\r\n"); // 解决换行问题
                // 匹配表情
                CharSequence charSequence = HtmlUtils.transform200SpanString(body, true);
                if (charSequence != null && charSequence.toString().startsWith("[") && charSequence.toString().endsWith("]")) {
                    content_tv.setText("[表情]");
                } else {
                    content_tv.setText(charSequence);
                }
            }

            if (friend.getUserId().equals("10001")) {
                avatar_img.setImageResource(R.drawable.im_new_friends);
            } else {
                // 更新头像
                ImgHelper.startNetWork(friend.getUserId(), true, R.drawable.default_user_icon, avatar_img, true, true, true);

            }

            return convertView;
        }

        private void delete(Friend friend) {
            if (friend.getUnReadNum() > 0) {
                MsgBroadcast.broadcastMsgNumUpdate(OrgGroupNearlyMsgActivity.this, false, friend.getUnReadNum());
            }

            String loginUserId = Master.getInstance().mLoginUser.getUserId();
            mList.remove(friend);
            FriendDao.getInstance().resetFriendMessage(loginUserId, friend.getUserId());
            ChatMessageDao.getInstance().deleteMessageTable(loginUserId, friend.getUserId());
        }
    }
}
