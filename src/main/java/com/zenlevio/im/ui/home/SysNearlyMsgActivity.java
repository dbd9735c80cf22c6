/*
 * Lists the signed-in user's system-message rows from FriendDao.getSysMsg, lets the user open or
 * swipe-delete them, and keeps unread counts in step through MsgBroadcast. loadData refills the
 * activity's mList, which the adapter holds by reference, so clearing and re-adding there is what
 * the list shows after notifyDataSetChanged. Data reloads on every onResume and whenever the
 * registered receiver sees the message-count action, which it forwards to the main-thread handler.
 * Tapping a row clears its unread count in memory, and for some types in the database, then starts
 * the matching screen; deleting removes the row from mList and from storage.
 */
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

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.SystemMsgActivity;
import com.zenlevio.im.bean.ApplyOrg;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.message.NewFriendActivity;
import com.zenlevio.im.ui.work.ApplyPartTimeOrgActivity;
import com.zenlevio.im.util.HtmlUtils;
import com.zenlevio.im.util.StringUtils;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.roamer.slidelistview.SlideBaseAdapter;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.List;

public class SysNearlyMsgActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    TextView center_tv;
    ImageView msg_search_btn,more_btn;
    /**
     * Shared with the adapter by reference; loadData clears and refills this same instance rather
     * than assigning a new list, so the adapter keeps seeing the current rows.
     */
    ArrayList<Friend> mList = new ArrayList<>();
    NearlyMsgAdapter nearlyMsgAdapter;
    PullToRefreshSlideListView mPullToRefreshListView;
    /**
     * Final with a constant initializer, so it is a constant expression, which the handler's
     * switch needs for its case label.
     */
    final int REFRESH_WHAT = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_friend_nearly_msg);
        Master.getInstance().addAty(SysNearlyMsgActivity.this);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, not only once in onCreate, picks up rows changed while another screen
        // such as SystemMsgActivity was in front.
        loadData();
    }

    private void initView() {
        hideActionBar();
        // Registered once per creation and unregistered in onDestroy; the two must stay paired,
        // since unregistering a receiver that was never registered throws.
        registerReceiver(mUpdateUnReadReceiver,MsgBroadcast.msgUpdateFilter());
        mPullToRefreshListView = findViewById(R.id.friendMsgRecycler);
        mPullToRefreshListView.setShowIndicator(false);
        // Pull-to-refresh is turned off, so rows refresh only through onResume and the receiver.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        center_tv = findViewById(R.id.center_tv);
        center_tv.setText("系统消息");
        msg_search_btn = findViewById(R.id.msg_search_btn);
        more_btn = findViewById(R.id.more_btn);
        back_btn = findViewById(R.id.back_btn);
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        more_btn.setVisibility(View.GONE);
        nearlyMsgAdapter = new SysNearlyMsgActivity.NearlyMsgAdapter(SysNearlyMsgActivity.this,mList);

        mPullToRefreshListView.getRefreshableView().setAdapter(nearlyMsgAdapter);
        mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Returns the Friend object held in mList, so the unread change made below also
                // changes the shown row.
                Friend friend = (Friend) parent.getItemAtPosition(position);
                // Only one-to-one entries (roomFlag 0) react to a tap; other entries do nothing.
                if(friend.getRoomFlag() == 0) {// 单聊
                    // 判断是否是新朋友系统号
                        if (friend.getUserId().equals("10001")) {
                            Intent intent = new Intent(SysNearlyMsgActivity.this, NewFriendActivity.class);
                            startActivity(intent);
                        } else if (friend.getStatus() != 8) {// 系统号10000的消息卡片
                            startActivity(new Intent(SysNearlyMsgActivity.this, SystemMsgActivity.class).putExtra("friend", friend));
                        }

                    /**
                     * 更新未读数
                     * 更新消息
                     */

                        if (friend.getUnReadNum() > 0) {
                            // This handler persists read state only for types 6106, 6105 and 6108;
                            // for other types only the in-memory count is zeroed here.
                            if(friend.getType() == 6106 || friend.getType() ==6105 || friend.getType() == 6108){
                                String ownerId = Master.getInstance().mLoginUser.getUserId();
                                FriendDao.getInstance().markApplyMessageRead(ownerId, friend.getUserId(),friend.get_id(),friend.getType());
                            }
                            // Broadcasts the count being cleared before the next line zeroes it;
                            // swapping the two lines would broadcast 0.
                            MsgBroadcast.broadcastMsgNumUpdate(SysNearlyMsgActivity.this, false, friend.getUnReadNum());
                            friend.setUnReadNum(0);
                            nearlyMsgAdapter.notifyDataSetChanged();
                        }
                    // Runs after, and independent of, the branch above; content must be ApplyOrg
                    // JSON, and JSON.parseObject throws on malformed text. The record _id and a
                    // flag marking this entry point go along with it.
                    if(friend.getType() == 6106 || friend.getType() ==6105){
                        ApplyOrg applyOrg = JSON.parseObject(friend.getContent(),ApplyOrg.class);
                        Intent intent = new Intent(SysNearlyMsgActivity.this,ApplyPartTimeOrgActivity.class);
                        intent.putExtra("applyOrg",applyOrg);
                        intent.putExtra("isFromSysMsg",true);
                        intent.putExtra("_id",friend.get_id());
                        startActivity(intent);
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
     * Does not reload directly; it posts REFRESH_WHAT so the reload runs as a separate message on
     * the handler's thread.
     */
    private BroadcastReceiver mUpdateUnReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action triggers a reload.
            if (intent.getAction().equals("com.zenlevio.im.intent.action.msg_num_update"))
                handler.sendEmptyMessage(REFRESH_WHAT);
        }
    };

    /**
     * Built with no Looper argument, so it binds to the thread constructing the activity, the main
     * thread; any what other than REFRESH_WHAT is ignored.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_WHAT:
                    loadData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Dedup runs only when at least one row has type 6105, but it then applies to every row.
     * Example: types [1, 6105] with equal timeCreate keep only the first; types [1, 1] with equal
     * timeCreate are both kept.
     */
    protected void loadData() {
        mList.clear();
        String mOwerId = Master.getInstance().mLoginUser.getUserId();
        List<Friend> list= FriendDao.getInstance().getSysMsg(mOwerId);
        boolean IsmsgApply= false;
        for (Friend friend : list){
            if (friend.getType()==6105){
                IsmsgApply = true;
                break;
            }
        }
        if (IsmsgApply){
            mList.addAll(removeDuplicate(list));
        }else {
            mList.addAll(list);
        }
        nearlyMsgAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the first row for each timeCreate value, removes later matches from the passed list in
     * place, and deletes each from storage. j runs from the end down to i+1, so a removal never
     * shifts an index still to be checked. Example: timeCreate [5, 7, 5, 5]: i=0 removes index 3,
     * then 2, leaving [5, 7]; i=1 finds nothing.
     */
    public List removeDuplicate(List<Friend> lists) {
        boolean flag = false;
        for (int i = 0; i < lists.size(); i++) {
            for (int j = lists.size() - 1; j > i; j--) {
                if (lists.get(j).getTimeCreate() == lists.get(i).getTimeCreate()) {
                    Friend removed = lists.remove(j);
                    FriendDao.getInstance().deleteApplySysMsgById(removed.get_id());
                    flag = true;
                }
            }
        }
        // One broadcast after the loop, and only when some row was removed, rather than one per
        // removal.
        if (flag) {
            MsgBroadcast.broadcastMsgNumUpdate(SysNearlyMsgActivity.this, true, 0);
        }
        return lists;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private class NearlyMsgAdapter extends SlideBaseAdapter {

        /**
         * Shadows the activity's mList; the constructor replaces this empty list with the one
         * passed in.
         */
        private List<Friend> mList = new ArrayList<Friend>();

        public NearlyMsgAdapter(Context context, List<Friend> list) {
            super(context);
            mList = list;
        }

        @Override
        public SlideListView.SlideMode getSlideModeInPosition(int position) {
            return super.getSlideModeInPosition(position);
        }


        @Override
        public Object getItem(int i) {
            return mList.get(i);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public long getItemId(int i) {
            // Row id is just the position.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            // Recycled rows keep old content, so every shown field below is set on each call to
            // stop values leaking from a previous row.
            if (convertView == null) {
                convertView = createConvertView(position);
            }
            TextView time_tv = ViewHolder.get(convertView, R.id.time_tv);
            TextView num_tv = ViewHolder.get(convertView, R.id.num_tv);
            TextView nick_name_tv = ViewHolder.get(convertView, R.id.nick_name_tv);
            TextView content_tv = ViewHolder.get(convertView, R.id.content_tv);
            ImageView avatar_img = ViewHolder.get(convertView, R.id.avatar_img);
            TextView delete_tv = ViewHolder.get(convertView, R.id.delete_tv);
            TextView top = ViewHolder.get(convertView, R.id.top);
            Friend friend = mList.get(position);
            // 设置未读消息数
            if (friend.getUnReadNum() > 0) {
                num_tv.setVisibility(View.VISIBLE);
                // Counts of 99 and up show "99+"; example: 120 gives "99+", 5 gives "5".
                if (friend.getUnReadNum() >= 99)
                    num_tv.setText("99+");
                else
                    num_tv.setText(friend.getUnReadNum() + "");
            } else
                num_tv.setVisibility(View.GONE);

            // 设置时间
            if (friend.getType() == 6105){
                // Type 6105 rows show timeCreate, the same value removeDuplicate keys on; all
                // other types show timeSend.
                time_tv.setText(TimeUtils.getFriendlyTimeDesc(SysNearlyMsgActivity.this, friend.getTimeCreate()));
            }else {
                time_tv.setText(TimeUtils.getFriendlyTimeDesc(SysNearlyMsgActivity.this, friend.getTimeSend()));
            }

            // 设置显示名称
            nick_name_tv.setText(friend.getRemarkName() != null ? friend.getRemarkName() : friend.getNickName());

            // 设置最新消息
            switch (friend.getType()) {
                case 1:
                    // Type 1 text has special characters replaced and each \n turned into \r\n
                    // before HtmlUtils turns it into a span string.
                    content_tv.setText(HtmlUtils.transform200SpanString(
                            StringUtils.replaceSpecialChar(friend.getContent()).replaceAll("\n", "\r\n"), true));
                    break;
                case 6106:
                    // Types 6106 and 6105 store ApplyOrg JSON in content; only its result message
                    // is shown.
                    content_tv.setText(JSON.parseObject(friend.getContent(),ApplyOrg.class).getResultMessage());
                    break;
                case 6105:
                    content_tv.setText(JSON.parseObject(friend.getContent(),ApplyOrg.class).getResultMessage());
                    break;
                default:
                    content_tv.setText(friend.getContent());
            }
            // The "10001" entry gets a bundled icon; all other entries load an image by user id
            // through ImgHelper.
            if (friend.getUserId().equals("10001"))
                avatar_img.setImageResource(R.drawable.im_new_friends);
            else
                ImgHelper.startNetWork(friend.getUserId(), true, R.drawable.default_user_icon, avatar_img, true, true, true);
            delete_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the row by the position captured when this view was bound, then
                    // deletes it and redraws the list.
                    Friend friend = mList.get(position);
                    delete(friend);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        /**
         * Broadcasts the unread decrement, then removes the row from memory and storage. Types
         * 6105, 6106 and 6108 delete only that record; other types reset the friend's message
         * state and drop the whole message table.
         */
        private void delete(Friend friend) {
            if (friend.getUnReadNum() > 0) {
                MsgBroadcast.broadcastMsgNumUpdate(SysNearlyMsgActivity.this, false, friend.getUnReadNum());
            }
            mList.remove(friend);
            String ownerId = Master.getInstance().mLoginUser.getUserId();
            if (friend.getType() == 6106 || friend.getType() ==6105 || friend.getType() == 6108){
                FriendDao.getInstance().delApplyMessage(ownerId,friend.getUserId(),friend.get_id());
            }else {
                FriendDao.getInstance().resetFriendMessage(ownerId, friend.getUserId());
                ChatMessageDao.getInstance().deleteMessageTable(ownerId, friend.getUserId());
            }
        }

        @Override
        public int getFrontViewId(int i) {
            return R.layout.row_nearly_message;
        }

        @Override
        public int getLeftBackViewId(int i) {
            return 0;
        }

        /**
         * Swiping reveals row_item_delete, which holds delete_tv, on the right; no left back view
         * id is given.
         */
        @Override
        public int getRightBackViewId(int i) {
            return R.layout.row_item_delete;
        }
    }
}
