package com.zenlevio.im.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
 * Recent one-to-one conversations for the group of orgId, read from the local database. The list
 * reloads whenever the unread count changes.
 */
public class OrgFriendNearlyMsgActivity extends BaseActivity implements View.OnClickListener {
    TextView center_tv;
    TextView back_btn;
    private PullToRefreshSlideListView mPullToRefreshListView;
    ArrayList<Friend> mList = new ArrayList<>();
    ImageView msg_search_btn,more_btn;
    int orgId;
    NearlyMsgAdapter nearlyMsgAdapter;
    final int REFRESH_WHAT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_friend_nearly_msg);
        Master.getInstance().addAty(this);
        initView();
        loadData();
    }

    private void initView() {
        // Registered here and unregistered in onDestroy. Both must stay paired or the receiver
        // leaks or the unregister throws.
        registerReceiver(mUpdateUnReadReceiver, MsgBroadcast.msgUpdateFilter());
        hideActionBar();
        // Defaults to 0 when the extra is missing.
        orgId = getIntent().getIntExtra("orgId",0);
        mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.friendMsgRecycler);
        mPullToRefreshListView.setShowIndicator(false);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText("我的好友");
        msg_search_btn = findViewById(R.id.msg_search_btn);
        more_btn = findViewById(R.id.more_btn);
        back_btn = findViewById(R.id.back_btn);
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        more_btn.setVisibility(View.GONE);
        nearlyMsgAdapter = new NearlyMsgAdapter(this, mList);
        mPullToRefreshListView.getRefreshableView().setAdapter(nearlyMsgAdapter);
        mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read through the parent, so any header rows added by the
                // pull-to-refresh list are accounted for in the position.
                Friend friend = (Friend) parent.getItemAtPosition(position);
                // Only roomFlag 0 entries open a chat. Other entries ignore the tap.
                if (friend.getRoomFlag() == 0) {
                    Intent intent = new Intent(OrgFriendNearlyMsgActivity.this, ChatActivity.class);
                    intent.putExtra("friend", friend);
                    startActivity(intent);
                    // The global unread count is lowered and the local count zeroed right away, so
                    // the badge clears before the chat screen reports anything.
                    if (friend.getUnReadNum() > 0) {
                        MsgBroadcast.broadcastMsgNumUpdate(OrgFriendNearlyMsgActivity.this, false, friend.getUnReadNum());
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

    private BroadcastReceiver mUpdateUnReadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zenlevio.im.intent.action.msg_num_update")) {
                // Reloads through the handler, so the database read runs on the main thread.
                handler.sendEmptyMessage(REFRESH_WHAT);
            }
        }

    };
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == REFRESH_WHAT) {
                loadData();
            }
        }
    };
    protected void loadData() {
        // Cleared before the group lookup, so a null group leaves the list empty.
        mList.clear();
        String loginUserId = Master.getInstance().mLoginUser.getUserId();
        Object[] objects = Master.getInstance().getGroup(orgId);
        if (objects == null)return;
        // Asks only for roomFlag 0 rows, which matches the flag the click handler accepts.
        List<Friend> friendList =FriendDao.getInstance().getOrgGroupNearlyMsgByRoomFlag(loginUserId,0,"500000%",objects);
        if (friendList != null) {
            mList.addAll(friendList);
            nearlyMsgAdapter.notifyDataSetChanged();
        }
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

        /**
         * Shadows the activity's mList. The constructor replaces it with the activity's list, so
         * loadData and delete both work on one list object.
         */
        private List<Friend> mList = new ArrayList<>();

        public NearlyMsgAdapter(Context context, List<Friend> list) {
            super(context);
            mList = list;
        }

        @Override
        public SlideListView.SlideMode getSlideModeInPosition(int position) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = createConvertView(position);
            }
            TextView time_tv = (TextView) ViewHolder.get(convertView, R.id.time_tv);
            TextView num_tv = (TextView) ViewHolder.get(convertView, R.id.num_tv);
            TextView nick_name_tv = (TextView) ViewHolder.get(convertView, R.id.nick_name_tv);
            TextView content_tv = (TextView) ViewHolder.get(convertView, R.id.content_tv);
            ImageView avatar_img = (ImageView) ViewHolder.get(convertView, R.id.avatar_img);
            TextView delete_tv = (TextView) ViewHolder.get(convertView, R.id.delete_tv);
            TextView top = (TextView) ViewHolder.get(convertView, R.id.top);
            Friend friend = mList.get(position);
            // 未读消息
            if (friend.getUnReadNum() > 0) {
                String text;
                // 大于99条？
                if (friend.getUnReadNum() >= 99) {
                    text = "99+";
                } else {
                    text = "" + friend.getUnReadNum();
                }
                num_tv.setText(text);
                num_tv.setVisibility(View.VISIBLE);
            } else {
                num_tv.setVisibility(View.GONE);
            }
            time_tv.setText(TimeUtils.getFriendlyTimeDesc(OrgFriendNearlyMsgActivity.this, friend.getTimeSend()));

            // Display name falls back from remark name to nickname to name. If all three are
            // empty, the view keeps whatever text it already had.
            if (!TextUtils.isEmpty(friend.getRemarkName())) {
                nick_name_tv.setText(friend.getRemarkName());
            } else if (!TextUtils.isEmpty(friend.getNickName())) {
                nick_name_tv.setText(friend.getNickName());
            } else if (!TextUtils.isEmpty(friend.getName())) {
                nick_name_tv.setText(friend.getName());
            }
            if (friend.getType() == 1) {
                // Type 1 content goes through span rendering. Newlines become \r\n before
                // rendering.
                String content = StringUtils.replaceSpecialChar(friend.getContent());
                content = content.replaceAll("\n", "\r\n");
                CharSequence charSequence = HtmlUtils.transform200SpanString(content, true);
                // Any rendered text that starts with "[" and ends with "]" shows the emoji label.
                // This includes text like "[a] hi [b]".
                if (charSequence != null && charSequence.toString().startsWith("[") && charSequence.toString().endsWith("]")) {
                    content_tv.setText("[表情]");
                } else {
                    content_tv.setText(charSequence);
                }
            } else {
                content_tv.setText(friend.getContent());
            }
            // This id gets a fixed local drawable instead of a network avatar.
            if (friend.getUserId().equals("10001")) {
                avatar_img.setImageResource(R.drawable.im_new_friends);
            } else {
                ImgHelper.startNetWork(friend.getUserId(), true, R.drawable.default_user_icon, avatar_img, true, true, true);
            }
            delete_tv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the item at the position this view was last bound with.
                    Friend f = mList.get(position);
                    delete(f);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Lowers the global unread count before the row is removed. It then removes the row from
         * the shared list, resets the friend record and drops the stored chat history.
         */
        private void delete(Friend f) {
            if (f.getUnReadNum() > 0) {
                MsgBroadcast.broadcastMsgNumUpdate(OrgFriendNearlyMsgActivity.this, false, f.getUnReadNum());
            }
            String loginUserId = Master.getInstance().mLoginUser.getUserId();
            mList.remove(f);
            FriendDao.getInstance().resetFriendMessage(loginUserId, f.getUserId());
            // 删除聊天记录
            ChatMessageDao.getInstance().deleteMessageTable(loginUserId, f.getUserId());
        }

        @Override
        public int getLeftBackViewId(int position) {
            return 0;
        }

        @Override
        public int getRightBackViewId(int position) {
            // The delete button comes from this right-hand back view. The left side uses 0.
            return R.layout.row_item_delete;
        }

        @Override
        public int getFrontViewId(int position) {
            return R.layout.row_nearly_message;
        }
    }
}
