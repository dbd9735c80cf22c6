/*
 * Shows the members of one group room, whose id comes in the "userId" extra, and lets the user add
 * or remove members. onCreate binds to CoreService, registers a receiver for member-change
 * broadcasts, builds the list and fetches the room from ROOM_GET. refreshUI copies the returned
 * members into mMembers, which both the adapter and the item click listener read. Removal and
 * invitation requests arrive as broadcasts and are posted to the server, and each success reloads
 * the list. A successful invitation also sends one invite per chosen user through the bound
 * service, reading the shared mSelectUserId.
 */
package com.zenlevio.im.ui.groupchat;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.MucRoomSimple;
import com.zenlevio.im.bean.message.MucRoom;
import com.zenlevio.im.bean.message.MucRoomMember;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.message.FriendInfoGroupActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;
import com.zenlevio.im.xmpp.CoreService;

import java.util.ArrayList;
import java.util.List;

public class GroupNumberList extends BaseActivity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate and used as the Context for toasts, intents and inflation;
     * it stays null if onCreate returns early because the room id is empty.
     */
    private GroupNumberList mContext;
    private String mRoomId;
    private boolean isCreator;
    private ListView mNumberList;
    private ListViewAdapter mAdapter;
    /**
     * Backing list for the adapter, refilled in place by refreshUI so the adapter keeps the same
     * reference; the item click listener indexes it by row position.
     */
    private List<MucRoomMember> mMembers;
    public ProgressDialog mProgressDialog;
    /**
     * Set when the binding connects and cleared on disconnect; inviteFriendSuccess calls it
     * directly, so invites rely on onServiceConnected having already run.
     */
    private CoreService mCoreService;
    boolean isFromChat = false;
    TextView center_tv;
    TextView back_btn;
    ImageView more_btn;
    /**
     * Result of bindService, kept so onDestroy unbinds only a connection that was actually
     * started.
     */
    private boolean mXmppBind;
    /**
     * Has two roles: it is filled with the current member ids before the picker opens, then
     * overwritten with the ids that come back, which inviteFriend and inviteFriendSuccess use.
     */
    private ArrayList<String> mSelectUserId ;
    private String mLoginUserId;

    private ServiceConnection mXmppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCoreService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mCoreService = ((CoreService.CoreServiceBinder) service).getService();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calling unbindService for a connection that was never bound throws
        // IllegalArgumentException, hence the flag check.
        if (mXmppBind) {
            unbindService(mXmppServiceConnection);
        }
        // The receiver is registered in onCreate before the empty-room check, so it is registered
        // even when the activity finishes at once, and it is released here in both cases.
        if(broadcastReceiver != null){
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Handles the two actions from MsgBroadcast.GroupMemberFilter: MOVE_FRIEND removes one member
     * by id, and SELECT_FRIEND carries a list of ids to invite.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.zenlevio.im.MOVE_FRIEND":
                    String userId = intent.getStringExtra("userId");
                    deleteMember(userId);
                    break;
                case "com.zenlevio.im.SELECT_FRIEND":
                    // Clearing first drops the member ids that initSelectUserId stored before the
                    // picker opened, so only the ids in this broadcast are invited.
                    mSelectUserId.clear();
                    ArrayList<String> userIdList = intent.getStringArrayListExtra("SelectUserId");
                    if (userIdList != null && userIdList.size() > 0) {
                        mSelectUserId.addAll(userIdList);
                    }
                    // A missing or empty list sends no request, but resetOrgUser runs in every
                    // case.
                    if (mSelectUserId.size() > 0) {
                        inviteFriend(mSelectUserId);
                    }
                    Master.getInstance().dbCoreData.resetOrgUser();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Master.getInstance().addAty(this);
        setContentView(R.layout.group_number_list);
        if (getIntent() != null) {
            // The room id is read from the "userId" extra key.
            mRoomId = getIntent().getStringExtra("userId");
            isCreator = getIntent().getBooleanExtra("isCreator", false);
            isFromChat = getIntent().getBooleanExtra("isFromChat", false);
        }
        mSelectUserId = new ArrayList<>();
        mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        registerReceiver(broadcastReceiver, MsgBroadcast.GroupMemberFilter());
        // Without a room id every request would lack roomId, so the activity closes here, before
        // the list is built or the service is bound.
        if (TextUtils.isEmpty(mRoomId)) {
            finish();
            return;
        }
        mMembers = new ArrayList<>();
        mContext = GroupNumberList.this;
        // bindService only starts the binding; the service object arrives later in
        // onServiceConnected.
        mXmppBind = bindService(CoreService.getIntent(this), mXmppServiceConnection, Context.BIND_AUTO_CREATE);
        setActionBar();
        initView();
        // Must come after initView, because refreshUI notifies mAdapter and the delete and invite
        // requests show mProgressDialog, and both are created there.
        loadMembers();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.more_btn:
                // Hands the current member ids to SelectFriendActivity. The selection is not read
                // back here; invitations are driven by the SELECT_FRIEND broadcast handled in
                // broadcastReceiver.
                initSelectUserId();
                Intent intent = new Intent(mContext, SelectFriendActivity.class);
                intent.putStringArrayListExtra("SelectUserId", mSelectUserId);
                startActivity(intent);
                break;
        }
    }

    private void setActionBar() {
        hideActionBar();
        center_tv = findViewById(R.id.center_tv);
        more_btn = findViewById(R.id.more_btn);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        center_tv.setText(R.string.group_numbers);
        // Rooms whose id contains this digit sequence get no add-member button.
        if(mRoomId.contains("5000000000")){
            more_btn.setVisibility(View.GONE);
        }
    }

    private void initSelectUserId() {
        mSelectUserId.clear();
        int size;
        // mMembers holds the last loaded list, so the ids passed on match what the list currently
        // shows.
        if (mMembers != null) {
            size = mMembers.size();
            for (int i = 0; i < size; i++) {
                mSelectUserId.add(mMembers.get(i).getUserId());
            }
        }
    }

    /**
     * Posts the removal of userId from the room on behalf of the logged-in user. The dialog is
     * dismissed on both outcomes, and the list is reloaded only when Result.defaultParser accepts
     * the response.
     */
    private void deleteMember(String userId) {
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", mLoginUserId);
        params.put("toUserId", userId);
        params.put("roomId", mRoomId);
        ProgressDialogUtil.show(mProgressDialog);
        StringAsyncHttpClient<Void> post = new StringAsyncHttpClient<>();
        post.post(mConfig.ROOM_MEMBER_DELETE, params.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int e, String message) {
                ToastUtil.showErrorNet(mContext);
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            @Override
            public void onSuccess(int e, ObjectResult<Void> objectResult, String i) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (Result.defaultParser(mContext, objectResult, true)) {
                    loadMembers();
                }
            }
        }, Void.class);
    }

    private void inviteFriend(ArrayList<String> mSelectUserId) {
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("roomId", mRoomId);
        // The chosen ids go out as one JSON array string, e.g. ids a and b become ["a","b"].
        params.put("text", JSON.toJSONString(mSelectUserId));
        ProgressDialogUtil.show(mProgressDialog);
        StringAsyncHttpClient<Void> post = new StringAsyncHttpClient<>();
        post.post(mConfig.ROOM_MEMBER_ADD, params.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int e, String message) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(mContext);
            }

            @Override
            public void onSuccess(int arg0, ObjectResult<Void> objectResult, String i) {
                // The dialog is dismissed only after inviteFriendSuccess has run, so it stays up
                // while the invites are sent.
                if (Result.defaultParser(mContext, objectResult, true)) {
                    inviteFriendSuccess();
                }
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        }, Void.class);
    }

    /**
     * Builds one MucRoomSimple with both id and jid set to mRoomId and the current time,
     * serializes it once, and sends that payload with an invite to each selected id. It then calls
     * broadcastRefreshJoinGroup and reloads the members so the new ones appear.
     */
    private void inviteFriendSuccess() {
        MucRoomSimple simple = new MucRoomSimple();
        simple.setId(mRoomId);
        simple.setJid(mRoomId);
        simple.setUserId(mLoginUserId);
        simple.setTimeSend(TimeUtils.sk_time_current_time());
        String simpleStr = JSON.toJSONString(simple);
        if (mSelectUserId != null) {
            int size = mSelectUserId.size();
            for (int i = 0; i < size; i++) {
                mCoreService.invite(mRoomId, mSelectUserId.get(i), simpleStr);
            }
            MsgBroadcast.broadcastRefreshJoinGroup(this);
        }
        loadMembers();
    }

    private void initView() {
        mNumberList = findViewById(R.id.list);
        mNumberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping your own row only shows a toast. Any other row opens
                // FriendInfoGroupActivity with that member's id and the creator flag passed
                // through unchanged.
                if (mLoginUserId.equals(mMembers.get(position).getUserId())) {
                    ToastUtil.showToast(GroupNumberList.this, "这是你本人");
                } else {
                    Intent intent = new Intent(mContext, FriendInfoGroupActivity.class);
                    intent.putExtra("userId", mMembers.get(position).getUserId());
                    intent.putExtra("isCreator", isCreator);
                    startActivity(intent);
                }
            }
        });
        mAdapter = new ListViewAdapter();
        mNumberList.setAdapter(mAdapter);
        // Created once and shared by deleteMember and inviteFriend; it is cancelable, so the user
        // can close it while a request is pending.
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait));
        mProgressDialog.setCancelable(true);
    }

    /**
     * Members whose userId is "1" are left out, so the list can be one shorter than the server's.
     * For example, members with ids "1", "7" and "9" give a list of "7" and "9".
     */
    private void refreshUI(MucRoom data) {
        mMembers.clear();
        List<MucRoomMember> list = new ArrayList<>();
        list.clear();
        for (MucRoomMember m : data.getMembers()) {
            if (m.getUserId().equals("1")) {
                continue;
            }
            list.add(m);
        }
        mMembers.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows no progress dialog. On a network failure, a rejected response or missing data, a toast
     * is shown and the current list stays unchanged.
     */
    private void loadMembers() {
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", mLoginUserId);
        params.put("roomId", mRoomId);

        StringAsyncHttpClient<MucRoom> post = new StringAsyncHttpClient<>();
        post.post(mConfig.ROOM_GET, params.toJSONString(), new StringAsyncHttpClient.Listener<MucRoom>() {
            @Override
            public void onFailure(int e, String message) {
                ToastUtil.showErrorNet(mContext);
            }

            @Override
            public void onSuccess(int arg0, ObjectResult<MucRoom> objectResult, String str) {
                if (Result.defaultParser(mContext, objectResult, true) && objectResult.getData() != null) {
                    refreshUI(objectResult.getData());
                } else {
                    ToastUtil.showErrorData(mContext);
                }
            }
        }, MucRoom.class);
    }

    /**
     * Reads mMembers directly, so every change to that list must be followed by
     * notifyDataSetChanged, as refreshUI does.
     */
    private class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return mMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, not a member id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // Rows are recycled, so the avatar, name and checkbox are set again on every call to
            // keep another member's data from showing.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_select_contacts, arg2, false);
            }
            MucRoomMember user = mMembers.get(position);
            ImageView avatarImg = ViewHolder.get(convertView, R.id.avatar_img);
            TextView userNameTv = ViewHolder.get(convertView, R.id.user_name_tv);
            CheckBox mCheckBox = ViewHolder.get(convertView, R.id.check_box);
            ImgHelper.startNetWork(user.getUserId(), true, R.drawable.default_user_icon, avatarImg, true, true, true);
            if (!TextUtils.isEmpty(user.getNickName())) {
                userNameTv.setText(user.getNickName());
            } else {
                // Sets an empty string instead of skipping, so a recycled row does not keep the
                // previous member's name.
                userNameTv.setText("");
            }
            // The row layout includes a checkbox, hidden here because this list offers no
            // selection.
            mCheckBox.setVisibility(View.GONE);
            return convertView;
        }
    }
}
