/*
 * Lists recent one-to-one conversations, the FriendDao rows with room flag 0, in a swipeable list
 * whose right back view is a delete action. loadData refills the shared mList in place and
 * notifies the adapter. It runs once at creation and again, through the handler, on each
 * unread-count or message-UI broadcast. Opening or deleting a conversation that has unread
 * messages broadcasts that count first, before the row is set to zero or removed.
 */
package com.zenlevio.im.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.util.HtmlUtils;
import com.zenlevio.im.util.StringUtils;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.roamer.slidelistview.SlideBaseAdapter;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友最近消息列表
 */
public class FriendNearlyMsgActivity extends BaseActivity implements View.OnClickListener {

    TextView back_btn, center_tv;
    ImageView msg_search_btn,more_btn;
    PullToRefreshSlideListView mPullToRefreshListView;
    NearlyMsgAdapter nearlyMsgAdapter;
    /**
     * Shared by reference with NearlyMsgAdapter, so loadData must clear and refill this same list
     * rather than replace it.
     */
    ArrayList<Friend> mList = new ArrayList<>();
    /**
     * Message code the handler maps to loadData.
     */
    final int REFRESH_WHAT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_friend_nearly_msg);
        Master.getInstance().addAty(this);
        initView();
        loadData();
    }

    /**
     * 接收消息监听器
     */
    private BroadcastReceiver mUpdateUnReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two actions registered in initView trigger a reload, which is queued on the
            // handler instead of running inside onReceive.
            if (action.equals("com.zenlevio.im.intent.action.msg_num_update") || action.equals("com.zenlevio.im.action.msg_ui_update")) {
                handler.sendEmptyMessage(REFRESH_WHAT);
            }
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * loadData runs on that thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_WHAT:
                    loadData();
                    break;
            }
        }
    };

    private void initView() {
        //注册监听器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenlevio.im.intent.action.msg_num_update");
        intentFilter.addAction("com.zenlevio.im.action.msg_ui_update");
        // Registered before the adapter exists, but a reload cannot run until onCreate has
        // returned, so nearlyMsgAdapter is set by then; onDestroy unregisters it.
        registerReceiver(mUpdateUnReadReceiver, intentFilter);

        hideActionBar();
        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.friendMsgRecycler);
        mPullToRefreshListView.setShowIndicator(false);
        // Pull-to-refresh is disabled, so the list only reloads at creation or when a broadcast
        // arrives.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        center_tv = (TextView) this.findViewById(R.id.center_tv);
        center_tv.setText("我的好友");
        msg_search_btn = (ImageView) this.findViewById(R.id.msg_search_btn);
        more_btn = (ImageView) this.findViewById(R.id.more_btn);
        back_btn = (TextView) this.findViewById(R.id.back_btn);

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
                // Only room flag 0 rows open ChatActivity, matching the flag loadData queries
                // with; taps on any other row do nothing.
                if (friend.getRoomFlag() == 0) {
                    Intent intent = new Intent(FriendNearlyMsgActivity.this, ChatActivity.class);
                    intent.putExtra("friend", friend);
                    startActivity(intent);
                    if (friend.getUnReadNum() > 0) {
                        // 总的未读数减去该会话的未读数量
                        com.zenlevio.im.broadcast.MsgBroadcast.broadcastMsgNumUpdate(FriendNearlyMsgActivity.this, false, friend.getUnReadNum());
                        // Zeroing the row and notifying clears its badge at once without a reload;
                        // a row with 5 unread broadcasts 5, then shows no badge.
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

    protected void loadData() {
        mList.clear();
        String loginUserId = Master.getInstance().mLoginUser.getUserId();
        // A null result leaves the list empty, and the notify below still runs.
        List<Friend> nearlyMsgByRoomFlag = FriendDao.getInstance().getNearlyMsgByRoomFlag(loginUserId,0);
        if (nearlyMsgByRoomFlag != null) {
            mList.addAll(nearlyMsgByRoomFlag);
        }
        nearlyMsgAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

    private class NearlyMsgAdapter extends SlideBaseAdapter {
        private List<Friend> mList = new ArrayList<>();

        public NearlyMsgAdapter(Context context, List<Friend> list) {
            super(context);
            mList = list;
        }

        @Override
        public SlideListView.SlideMode getSlideModeInPosition(int position) {
            // Delegates to the base class, so every row uses the default slide mode.
            return super.getSlideModeInPosition(position);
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
                convertView = this.createConvertView(position);
            }

            TextView time_tv = ViewHolder.get(convertView, R.id.time_tv);
            TextView num_tv = ViewHolder.get(convertView, R.id.num_tv);
            TextView nick_name_tv = ViewHolder.get(convertView, R.id.nick_name_tv);
            TextView content_tv = ViewHolder.get(convertView, R.id.content_tv);
            ImageView avatar_img = ViewHolder.get(convertView, R.id.avatar_img);
            TextView delete = ViewHolder.get(convertView, R.id.delete_tv);
            TextView top = ViewHolder.get(convertView, R.id.top);

            Friend friend = mList.get(position);
            // Badge rule: 0 hides it, 1 to 98 show the number, and 99 or more show "99+". For
            // example, 42 shows "42" and 150 shows "99+".
            if (friend.getUnReadNum() > 0) {
                if (friend.getUnReadNum() < 99) {
                    num_tv.setText("" + friend.getUnReadNum());
                } else {
                    num_tv.setText("99+");
                }
                num_tv.setVisibility(View.VISIBLE);
            } else {
                num_tv.setVisibility(View.GONE);
            }

            time_tv.setText(TimeUtils.getFriendlyTimeDesc(FriendNearlyMsgActivity.this, friend.getTimeSend()));

            // The name priority is remark name, then nickname, then name. If all three are empty,
            // setText is not called for this bind.
            if (!TextUtils.isEmpty(friend.getRemarkName())) {
                nick_name_tv.setText(friend.getRemarkName());
            } else if (!TextUtils.isEmpty(friend.getNickName())) {
                nick_name_tv.setText(friend.getNickName());
            } else if (!TextUtils.isEmpty(friend.getName())) {
                nick_name_tv.setText(friend.getName());
            }

            // Type 1 content is cleaned of special characters, its newlines become \r\n and it is
            // turned into a span. A result wrapped in square brackets is shown as the fixed "[表情]"
            // label instead.
            if (friend.getType() == 1) {
                // 消息内容
                String content = StringUtils.replaceSpecialChar(friend.getContent()).replaceAll("\n", "\r\n");
                CharSequence cs = HtmlUtils.transform200SpanString(content, true);
                if (cs != null && cs.toString().startsWith("[") && cs.toString().endsWith("]")) {
                    content_tv.setText("[表情]");
                } else {
                    content_tv.setText(cs);
                }
            } else {
                content_tv.setText(friend.getContent());
            }

            // 设置头像
            if (friend.getUserId().equals("10001")) {
                avatar_img.setImageResource(R.drawable.im_new_friends);
            } else {
                ImgHelper.startNetWork(friend.getUserId(), true, R.drawable.default_user_icon, avatar_img, true, true, true);
            }

            // A new listener is set on every bind because convert views are reused. It captures
            // this bind's position and reads the row at click time.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Friend friend = mList.get(position);
                    delete(friend);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Sends the unread decrease while the row still holds its count, then removes it from the
         * shared list and resets its stored data through the two DAOs. The caller must notify the
         * adapter afterwards.
         */
        private void delete(Friend friend) {
            if (friend.getUnReadNum() > 0) {
                // 已读数量
                com.zenlevio.im.broadcast.MsgBroadcast.broadcastMsgNumUpdate(FriendNearlyMsgActivity.this, false, friend.getUnReadNum());
            }
            String loginUserId = Master.getInstance().mLoginUser.getUserId();
            mList.remove(friend);
            FriendDao.getInstance().resetFriendMessage(loginUserId, friend.getUserId());
            ChatMessageDao.getInstance().deleteMessageTable(loginUserId, friend.getUserId());
        }

        @Override
        public int getFrontViewId(int position) {
            return R.layout.row_nearly_message;
        }

        @Override
        public int getLeftBackViewId(int position) {
            // Returns 0 for the left back view; the right back view is the delete row.
            return 0;
        }

        @Override
        public int getRightBackViewId(int position) {
            return R.layout.row_item_delete;
        }
    }
}
