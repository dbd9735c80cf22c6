/*
 * Shows the logged-in user's group rooms in a RecyclerView by posting to the room-history endpoint
 * and rebuilding the list in refreshUI, which also hands the rooms to FriendDao for local storage.
 * Tapping a room opens MucChatActivity directly when a local friend record exists for that room
 * id; otherwise it first calls the join endpoint and stores such a record. A broadcast receiver
 * registered in onCreate either reloads at once or sets the static mNeedUpdate flag so onResume
 * reloads later. initView must run before requestData, because the request reads baseActivity and
 * refreshUI writes through mAdapter.
 */
package com.zenlevio.im.ui.groupchat;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.adapter.GroupChatSortAdapter;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.message.MucRoom;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.db.dao.OnCompleteListener;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.sortlist.BaseComparator;
import com.zenlevio.im.sortlist.BaseSortModel;
import com.zenlevio.im.sortlist.PingYinUtil;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.message.MucChatActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ArrayResult;
import com.zenlevio.im.volley.Result;
import com.zenlevio.im.xmpp.CoreService;

import java.util.ArrayList;
import java.util.List;

public class GroupChatFragment_11 extends Fragment {

    //判断是否需要更新
    public static boolean mNeedUpdate = true;
    /**
     * Assigned in initView; requestData and joinRoom read their endpoint URLs from its mConfig.
     */
    private BaseActivity baseActivity;
    private RecyclerView recyclerView;
    private GroupChatSortAdapter mAdapter;
    /**
     * The adapter is built around this same list instance, so clearing and refilling it is what
     * the adapter displays.
     */
    private List<BaseSortModel<MucRoom>> mMucRooms;

    /**
     * Captured once in onCreate and passed to FriendDao.addRooms as the owner of the stored rooms.
     */
    private String mLoginUserId;

    private BaseComparator<MucRoom> mBaseComparator;


    // 是否在子线程刷新数据库
    private HandlerThread mThread;
    private Handler mHandler;


    /* 采用双handle的方式来更新,*/
    // 用来在主线程更新ui的Handler
    private Handler mUIHandler;

    /**
     * Reset to 0 when isRefresh is true and incremented after each successful load; every call in
     * the shown code passes true, so each request asks for page 0.
     */
    private int mPageIndex = 0;

    /**
     * Holds the result of bindService so onDestroy only unbinds a connection that was actually
     * bound.
     */
    private boolean mBind;

    @Override
    public void onDetach() {
        super.onDetach();
        NSLog.d(6, "群组列表注销了");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quits the handler thread only if one was started; otherwise it does nothing.
        destroyBackThread();
        // The receiver registered in onCreate is removed here so the activity does not keep
        // delivering broadcasts to a destroyed fragment.
        if (getActivity() != null && mUpdateReceiver != null) {
            getActivity().unregisterReceiver(mUpdateReceiver);
        }
        if (mBind) {
            getActivity().unbindService(mServiceConnection);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoginUserId = Master.getInstance().mLoginUser.getUserId();
        // 注册广播
        getActivity().registerReceiver(mUpdateReceiver, MsgBroadcast.GroupChatFilter());

        // BIND_AUTO_CREATE starts CoreService if it is not already running and keeps it alive
        // while this binding lasts.
        mBind = getActivity().bindService(CoreService.getIntent(getActivity()), mServiceConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Both callbacks are empty; the binding only keeps the service running and no binder is used.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
    };

    @SuppressLint("HandlerLeak")
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // 更新
            if (intent.getAction().equals("com.zenlevio.im.action.msg_ui_update")||intent.getAction().equals("com.zenlevio.im.action.msg_ui_update")) {
                // Marks that the next refreshUI should send ACTION_REFRESH_FRAGMENT once the new
                // data has been shown.
                Master.getInstance().isLoad = true;
                // A fragment that is not resumed defers the reload by setting mNeedUpdate, which
                // onResume checks and clears.
                if (isResumed()) {
                    NSLog.d(6, "群组数据需要刷新一下");
                    requestData(true);
                } else {
                    NSLog.d(6, "群组数据需要刷新一下111111111");
                    mNeedUpdate = true;
                }
            } else if (intent.getAction().equals("com.zenlevio.im.action_refresh_join_group")) {
                NSLog.d(10,"收到要刷新的加入群组的广播");
                Master.getInstance().isLoad = true;
                // Join-group refreshes reload immediately, whether or not the fragment is resumed.
                requestData(true);
            }
        }
    };




    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_chat_fragment, container, false);
        initView(view);
        // The first load starts as soon as the view and adapter exist.
        requestData(true);
        return view;
    }


    private void destroyBackThread() {
        if (mThread != null) {
            // Quitting stops the looper; the handler is nulled with it because it would post to a
            // dead queue.
            mThread.quit();
            mThread = null;
            mHandler = null;
        }
    }


    private void initView(View view) {
        mMucRooms = new ArrayList<>();
        mBaseComparator = new BaseComparator<>();
        mUIHandler = new Handler();
        baseActivity = (BaseActivity) getActivity();

        mAdapter = new GroupChatSortAdapter(getActivity(), mMucRooms);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The click position indexes mMucRooms directly, which is valid because the
                // adapter shows that same list.
                MucRoom mucRoom = mMucRooms.get(position).getBean();
                String userId = Master.getInstance().mLoginUser.getUserId();
                // A friend record whose user id equals the room id is taken to mean the user has
                // already joined, so the join request is skipped.
                Friend friend = FriendDao.getInstance().getFriend(userId, mucRoom.getRoomId());
                if (friend == null)
                    joinRoom(mucRoom, userId);
                else
                    interMucChat(mucRoom.getRoomId(), mucRoom.getName(), friend.getTimeSend());
            }
        });
    }


    private void interMucChat(String roomId, String roomName, int timeSend) {
        // The room id is passed under the "userId" extra with isGroupChat true, so the chat screen
        // treats it as a group conversation.
        Intent intent = new Intent(getActivity(), MucChatActivity.class);
        intent.putExtra("userId", roomId);
        intent.putExtra("nickName", roomName);
        intent.putExtra("isGroupChat",true);
        startActivity(intent);
    }


    private void joinRoom(final MucRoom room, final String userId) {
        NSLog.d(10,"joinRoom");
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        // The join request sends room.getId(), while the stored friend record and the chat screen
        // use room.getRoomId(); the two ids are kept distinct.
        params.put("roomId", room.getId());
        // Type "1" is sent when the logged-in user created the room, "2" for any other member.
        if (TextUtils.equals(room.getUserId(), userId)) {
            params.put("type", "1");
        } else {
            params.put("type", "2");
        }
        // The dialog is dismissed in both callbacks, including when defaultParser rejects the
        // result.
        final ProgressDialog dialog = ProgressDialogUtil.init(getActivity(), null, getString(R.string.please_wait));
        ProgressDialogUtil.show(dialog);

        ArrayAsyncHttpClient<Void> client = new ArrayAsyncHttpClient<>();
        client.post(baseActivity.mConfig.ROOM_JOIN, params.toJSONString(), new ArrayAsyncHttpClient.Listener<Void>() {
            @Override
            public void onSuccess(int code, ArrayResult<Void> result) {
                // Only a result that defaultParser accepts creates the local record and opens the
                // chat.
                if (Result.defaultParser(getActivity(), result, true)) {
                    Friend friend = new Friend();
                    friend.setOwnerId(userId);
                    // Storing the room id as the friend's user id is what lets the lookup on click
                    // find this record next time.
                    friend.setUserId(room.getRoomId());
                    friend.setNickName(room.getName());
                    friend.setDescription(room.getDesc());
                    // Room flag 1 marks this friend record as a group room rather than a person.
                    friend.setRoomFlag(1);
                    friend.setRoomId(room.getId());
                    friend.setRoomCreateUserId(room.getUserId());
                    friend.setTimeSend(TimeUtils.sk_time_current_time());
                    friend.setStatus(2);
                    // 插入
                    FriendDao.getInstance().createOrUpdateFriend(friend);

                    interMucChat(room.getRoomId(), room.getName(), friend.getTimeSend());
                }
                ProgressDialogUtil.dismiss(dialog);
            }

            @Override
            public void onFailure(int code, String msg) {
                ToastUtil.showErrorNet(getActivity());
                ProgressDialogUtil.dismiss(dialog);
            }
        }, Void.class);


    }


    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        if (mNeedUpdate) {
            // The flag is cleared before requesting so later resumes do not fetch again until
            // another broadcast sets it.
            mNeedUpdate = false;
            requestData(true);
        }
    }


    @SuppressLint("DefaultLocale")
    private final void setSortCondition(BaseSortModel<MucRoom> t) {
        // A model without a bean is left unchanged.
        MucRoom room = t.getBean();
        if (room == null)
            return;
        String friendName = room.getName();
        String sortSting = PingYinUtil.getPingYin(friendName);
        // When the name yields pinyin, for example "abc", the whole spell is "abc" and the first
        // letter "a"; an empty result puts every field under "#".
        if (!TextUtils.isEmpty(sortSting)) {
            String sortLetter = Character.toString(sortSting.charAt(0));
            t.setWholeSpell(sortSting);
            t.setFirstLetter(sortLetter);
            t.setSimpleSpell(PingYinUtil.converterToFirstSpell(friendName));
        } else {
            t.setWholeSpell("#");
            t.setFirstLetter("#");
            t.setSimpleSpell("#");
        }
    }


    private void requestData(boolean isRefresh) {

        if (isRefresh) {
            mPageIndex = 0;
        }
        JSONObject params = new JSONObject();
        // Type "0" with a page size of 10 asks for at most ten rooms per page.
        params.put("type", "0");
        params.put("pageIndex", String.valueOf(mPageIndex));
        params.put("pageSize", String.valueOf(10));
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("accessToken", Master.getInstance().mAccessToken);

        ArrayAsyncHttpClient<MucRoom> client = new ArrayAsyncHttpClient<>();
        client.post(baseActivity.mConfig.ROOM_LIST_HIS, params.toJSONString(), new ArrayAsyncHttpClient.Listener<MucRoom>() {
            @Override
            public void onSuccess(int code, ArrayResult<MucRoom> result) {
                // A response that arrives after the fragment is detached is dropped, since
                // refreshUI needs the activity for its broadcast.
                if (getActivity() == null) {
                    return;
                }
                if (Result.defaultParser(getActivity(), result, true)) {
                    List<MucRoom> data = result.getData();
                    refreshUI(data);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                ToastUtil.showErrorNet(getActivity());
            }
        }, MucRoom.class);

    }

    private void refreshUI(List<MucRoom> list) {

        NSLog.d(6,"群组数据-->"+JSON.toJSONString(list));

        // Counting the page here means only successful loads advance the index.
        mPageIndex++;

        // Clearing first makes each load replace the displayed rooms rather than append to them.
        mMucRooms.clear();
        // 把数据更新到数据库里面去
        FriendDao.getInstance().addRooms(mUIHandler, mLoginUserId, list, new OnCompleteListener() {
            @Override
            public void onCompleted() {

            }
        });

        // A null list is treated as empty, so the adapter ends up showing no rooms.
        int size = list != null ? list.size() : 0;
        if (list != null && size > 0) {
            for (int i = 0; i < size; i++) {
                MucRoom room = list.get(i);
                BaseSortModel<MucRoom> sortModel = new BaseSortModel<>();
                sortModel.setBean(room);
                mMucRooms.add(sortModel);

            }
        }
        NSLog.d(6,"显示的数据-->"+JSON.toJSONString(mMucRooms));

        mAdapter.refreshUI(mMucRooms);

        // The notification goes out at most once per broadcast-triggered reload, because isLoad is
        // reset before sending.
        if (Master.getInstance().isLoad) {
            Master.getInstance().isLoad = false;
            Intent intent = new Intent("com.zenlevio.im.ACTION_REFRESH_FRAGMENT");
            getActivity().sendBroadcast(intent);
        }
    }
}
