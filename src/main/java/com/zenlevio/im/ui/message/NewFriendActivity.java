/*
 * Shows the login user's friend-request rows and lets a received request be accepted. loadData is
 * the single refresh path, used at start, on each new-request callback and after accepting.
 * Besides rebuilding the list, it marks the rows and the new-friend conversation read and
 * broadcasts a message UI update. Accepting needs the CoreService bound in onCreate and
 * authenticated. The reply goes out through that service, and then the local request row, friend
 * row and conversation's last message are updated. The new-friend listener and the service binding
 * are both released in onDestroy.
 */
package com.zenlevio.im.ui.message;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.bean.message.NewFriendMessage;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.db.dao.NewFriendDao;
import com.zenlevio.im.helper.FriendHelper;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.circle.BasicInfoActivity;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.xmpp.CoreService;
import com.zenlevio.im.xmpp.ListenerManager;
import com.zenlevio.im.xmpp.listener.NewFriendListener;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.List;

/**
 * "新朋友": the friend requests kept by NewFriendDao (one row per user), newest first; a received request can be accepted.
 */
public class NewFriendActivity extends BaseActivity implements NewFriendListener, View.OnClickListener {

    /**
     * Owner filter for every query and update in this screen. It is set once in onCreate, before
     * the first loadData.
     */
    private String mLoginUserId;
    /**
     * Backs the adapter and the item-click handler. loadData refills it in place, so the adapter
     * keeps reading the same list object.
     */
    private final List<NewFriendMessage> mList = new ArrayList<>();
    private NewFriendAdapter mAdapter;
    /**
     * Null until onServiceConnected runs and again after a disconnect. accept refuses to send
     * while it is null.
     */
    private CoreService mService;
    /**
     * Holds bindService's result, so onDestroy unbinds only a binding that was actually made.
     */
    private boolean mBind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friend);
        hideActionBar();
        mLoginUserId = Master.getInstance().mLoginUser.getUserId();

        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.more_btn).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.center_tv)).setText(R.string.new_friend_title);
        ListView listView = findViewById(R.id.new_friend_list);
        // Shown instead of the list whenever the adapter's count is zero, for example when the
        // login user has no rows.
        listView.setEmptyView(findViewById(R.id.new_friend_empty_tv));
        mAdapter = new NewFriendAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mList directly, which is the same order the adapter draws.
                openActivity(BasicInfoActivity.class, "userId", mList.get(position).getUserId());
            }
        });

        loadData();
        ListenerManager.getInstance().addNewFriendListener(this);
        // Binding is asynchronous, so mService stays null for a moment. An accept tapped before
        // the connection arrives shows the failure toast and changes nothing.
        mBind = bindService(CoreService.getIntent(this), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate, so callbacks stop once this screen is
        // destroyed.
        ListenerManager.getInstance().removeNewFriendListener(this);
        if (mBind) {
            unbindService(mConnection);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is CoreService's own local binder.
            mService = ((CoreService.CoreServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Reads the rows of the login user and marks them read, together with the "新朋友" (10001)
     * conversation, so the next request counts as unread again.
     */
    private void loadData() {
        // Cleared first so that repeated loads replace the rows instead of appending duplicates.
        mList.clear();
        try {
            // orderBy with true sorts timeSend descending, which puts the newest request at
            // position 0.
            List<NewFriendMessage> rows = Master.getInstance().getDbManager().selector(NewFriendMessage.class)
                    .where("ownerId", "=", mLoginUserId).orderBy("timeSend", true).findAll();
            // findAll can return null when nothing matches; the null check keeps the list empty
            // rather than throwing.
            if (rows != null) {
                mList.addAll(rows);
            }
            // One update flags every row of the owner as read. If a DbException is thrown, the
            // remaining DB steps in this block are skipped, but the conversation read mark, the
            // broadcast and the redraw below still run.
            Master.getInstance().getDbManager().update(NewFriendMessage.class,
                    WhereBuilder.b("ownerId", "=", mLoginUserId), new KeyValue("read", true));
        } catch (DbException e) {
            e.printStackTrace();
        }
        FriendDao.getInstance().markUserMessageRead(mLoginUserId, FriendDao.ID_NEW_FRIEND);
        MsgBroadcast.broadcastMsgUiUpdate(this);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onNewFriend(NewFriendMessage message) {
        // Reloads from the database instead of inserting the message itself, so the order and the
        // one-row-per-user content come from NewFriendDao.
        loadData();
        return true;
    }

    @Override
    public void onNewFriendSendStateChange(String toUserId, NewFriendMessage message, int state) {
        // Only state 2 gets a reaction, a failure toast. Other states are ignored and the list is
        // not reloaded here.
        if (state == 2) {
            ToastUtil.showToast(this, R.string.new_friend_send_failed);
        }
    }

    /**
     * Accepting: the requester gets a 501 ("passed", handled like 508 on its side) and both local
     * rows become "friend".
     */
    private void accept(NewFriendMessage request) {
        // If the service is missing or unauthenticated, the method returns before anything local
        // is written, so the row still shows the accept button.
        if (mService == null || !mService.isAuthenticated()) {
            ToastUtil.showToast(this, R.string.new_friend_send_failed);
            return;
        }
        Friend to = new Friend();
        to.setUserId(request.getUserId());
        to.setNickName(request.getNickName());
        // The reply carries the login user as sender, type 501, no content, and the requester's id
        // and nickname as recipient.
        NewFriendMessage reply = NewFriendMessage.createWillSendMessage(Master.getInstance().mLoginUser, 501, null, to);
        if (mService != null) {
            mService.sendNewFriendMessage(request.getUserId(), reply);
        }
        // State 2 is the value getView renders as "added", which hides the accept button after the
        // reload.
        NewFriendDao.getInstance().ascensionNewFriend(reply, 2);
        FriendHelper.addFriendExtraOperation(mLoginUserId, request.getUserId());
        // The friend row made by FriendHelper has no name yet.
        Friend friend = FriendDao.getInstance().getFriend(mLoginUserId, request.getUserId());
        // Only an empty nickname is filled from the request; a name the row already has is kept. A
        // missing friend row is skipped.
        if (friend != null && TextUtils.isEmpty(friend.getNickName())) {
            friend.setNickName(request.getNickName());
            FriendDao.getInstance().createOrUpdateFriend(friend);
        }
        // The new-friend conversation's last message becomes the reply's JSON.
        FriendDao.getInstance().updateLastChatMessage(mLoginUserId, FriendDao.ID_NEW_FRIEND,
                new ChatMessage(reply.toJsonString()));
        ToastUtil.showToast(this, R.string.new_friend_accepted);
        // Reloads so the accepted row is redrawn with its new state.
        loadData();
    }

    /** The text of a row: the greeting, or what the other side did. */
    private String describe(NewFriendMessage message) {
        // Example: a received 500 with empty content shows new_friend_request, and the same row
        // sent by me shows new_friend_sent. Any other type shows its raw content.
        switch (message.getType()) {
            case 500:
            case 502:
                if (!TextUtils.isEmpty(message.getContent())) {
                    return message.getContent();
                }
                return getString(message.isMySend() ? R.string.new_friend_sent : R.string.new_friend_request);
            case 501:
            case 508:
                return getString(R.string.new_friend_become_friend);
            case 503:
                return getString(message.isMySend() ? R.string.new_friend_sent : R.string.new_friend_attention);
            default:
                return message.getContent();
        }
    }

    private class NewFriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled, which is why every visibility and listener below is set on
                // each call instead of only at inflation.
                convertView = mFlater.inflate(R.layout.item_new_friend, parent, false);
            }
            ImageView avatar = convertView.findViewById(R.id.avatar_img);
            TextView nickName = convertView.findViewById(R.id.nick_name_tv);
            TextView content = convertView.findViewById(R.id.des_tv);
            TextView state = convertView.findViewById(R.id.state_tv);
            Button accept = convertView.findViewById(R.id.accept_btn);

            final NewFriendMessage message = mList.get(position);
            ImgHelper.startNetWork(message.getUserId(), true, R.drawable.default_user_icon, avatar, true, true, true);
            // When the nickname is empty, the user id is shown instead.
            nickName.setText(TextUtils.isEmpty(message.getNickName()) ? message.getUserId() : message.getNickName());
            content.setText(describe(message));

            // Resets the recycled row to "state text, no button" before the branches choose.
            accept.setVisibility(View.GONE);
            state.setVisibility(View.VISIBLE);
            if (message.getState() == 2) {
                state.setText(R.string.new_friend_added);
            } else if (message.isMySend()) {
                state.setText(R.string.new_friend_wait);
            } else {
                state.setVisibility(View.GONE);
                accept.setVisibility(View.VISIBLE);
                // The listener is replaced on every bind and captures this position's message, so
                // a recycled button never accepts a previous row.
                accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accept(message);
                    }
                });
            }
            return convertView;
        }
    }
}
