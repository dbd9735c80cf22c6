/*
 * Shows the signed-in user's friends grouped in an expandable list and keeps that list in step
 * with the server. loadFriends posts the access token and user id to the friends-list endpoint. On
 * success it refills groupList and childList in place, where child list i holds the friends of
 * group i, and flattens every friend into mFriendList for FriendDao before refreshing the adapter.
 * A broadcast receiver registered in onCreate and unregistered in onDestroy either marks a refresh
 * for the next onResume or reloads at once. A long press opens a dialog that leads to group
 * management with the current lists.
 */
package com.zenlevio.im.ui.addressbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.GroupFriend;
import com.zenlevio.im.broadcast.CardcastUiUpdateUtil;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.db.dao.OnCompleteListener;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.contact.FriendGroupManageActivity;
import com.zenlevio.im.ui.home.adapter.FriendListAdapter;
import com.zenlevio.im.ui.home.adapter.OnGroupExpandedListener;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.view.BottomDialog;
import com.zenlevio.im.volley.ArrayResult;

import java.util.ArrayList;
import java.util.List;

public class FriendGroupFragment extends EasyFragment {
    private static final String TAG = "MyFriendExpandActivity";
    ExpandableListView mExpandableListView = null;
    /**
     * groupList and childList are the same instances handed to the adapter in initView, so they
     * are cleared and refilled rather than replaced, and their indexes must stay aligned.
     */
    private List<GroupFriend.Result> groupList = new ArrayList<>();
    private List<List<Friend>> childList = new ArrayList<>();
    FriendListAdapter adapter ;
    /**
     * Flat copy of every friend across all groups, rebuilt on each successful load and passed to
     * the database layer.
     */
    List<Friend> mFriendList = new ArrayList<>();
    /**
     * Message code that makes the background handler call loadFriends on the HandlerThread instead
     * of the caller's thread.
     */
    private static final int MSG_LOAD_FRIEND = 0;
    // 消息处理线程
    private Handler mHandler;
    // 线程
    private HandlerThread mThread;

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_message_home_friend_msg;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean isCreate) {
        if(isCreate) {
            initView();
        }
    }
    /**
     * Starts a HandlerThread and binds mHandler to its looper; only MSG_LOAD_FRIEND is acted on,
     * and other codes fall through the switch and are ignored.
     */
    private void initBackThread() {
        NSLog.d(6,"初始化--FriendGroupFragment--线程");
        // 逻辑处理线程
        mThread = new HandlerThread("FriendGroupFragment");
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_LOAD_FRIEND:
                        loadFriends();
                        break;
                }
            }
        };
    }

    /**
     * Quitting stops the looper; clearing both fields lets a later initBackThread create a fresh
     * pair and makes the null check skip a repeated call.
     */
    private void destroyBackThread() {
        if (mThread != null) {
            mThread.quit();
            mThread = null;
            mHandler = null;
        }
    }
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // These two actions only set the shared isRefresh flag, so the reload waits until
            // onResume; RELOAD_FRIEND reloads immediately while the fragment is alive.
            if (intent.getAction().equals("com.zenlevio.im.action.msg_ui_update") || intent.getAction().equals(CardcastUiUpdateUtil.ACTION_UPDATE_UI)) {
                Master.getInstance().isRefresh=true;
                NSLog.d(6,  "好友数据刷新了");
            } else if (intent.getAction().equals(FriendGroupFragment.RELOAD_FRIEND)) {
                loadFriends();
                NSLog.d(6,  "好友数据刷新了");
            }
        }
    };
    /**
     * Action string other components can broadcast to force an immediate friend reload.
     */
    public static final String RELOAD_FRIEND = "reload_friend";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter lists exactly the three actions that onReceive checks, so no other broadcast
        // reaches it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenlevio.im.action.msg_ui_update");
        intentFilter.addAction(RELOAD_FRIEND);
        intentFilter.addAction(CardcastUiUpdateUtil.ACTION_UPDATE_UI);
        getActivity().registerReceiver(mUpdateReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        NSLog.d(6,  "好友数据刷新了onResume");
        // The flag is consumed here: one reload, then reset, so later resumes skip the network
        // call until a broadcast sets it again.
        if (Master.getInstance().isRefresh) {
            //刷新好友数据
            loadFriends();
            Master.getInstance().isRefresh = false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NSLog.d(6,  "好友列表注销了");
        // Once detached there is no activity to unregister from, so the unregister step is
        // skipped.
        if (getActivity() == null) {
            return;
        }
        if (mUpdateReceiver == null) {
            return;
        }
        getActivity().unregisterReceiver(mUpdateReceiver);
    }

    private void initView() {
        mExpandableListView = (ExpandableListView) findViewById(R.id.friendExpandableListView);
        // The adapter shares the fragment's list objects, so loadFriends' in-place refill followed
        // by setData updates what is shown.
        adapter = new FriendListAdapter(getActivity(), groupList, childList);
        mExpandableListView.setAdapter(adapter);
        mExpandableListView.setGroupIndicator(null);
        mExpandableListView.setOnGroupClickListener(new GroupClickListener());
        mExpandableListView.setOnChildClickListener(new ChildClickListener());
        // Each expansion reported by the adapter collapses every other open group, so at most one
        // group stays open through this path.
        adapter.setOnGroupExpandedListener(new OnGroupExpandedListener() {
            @Override
            public void onGroupExpanded(int groupPosition) {
                expandOnlyOne(groupPosition);
            }
        });
        //长按弹出分组管理对话框
        mExpandableListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                showBottomDialog();

                // Returning false leaves the long press unconsumed after the dialog is shown.
                return false;
            }
        });

    }

    class GroupClickListener implements ExpandableListView.OnGroupClickListener {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                    long id) {
            Log.d(TAG, "onGroupClick: groupPosition:" + groupPosition + ", id:" + id);
            // At click time isGroupExpanded still reports the old state, because returning false
            // lets the list perform its default toggle only after this listener runs.
            adapter.setIndicatorState(groupPosition, parent.isGroupExpanded(groupPosition));
            adapter.getGroup(groupPosition);
            return false;
        }
    }

    class ChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {

            // Returning true consumes every child click, so tapping a friend triggers no default
            // handling.
            return true;
        }
    }


    /**
     * Fetches grouped friends from the server; failures are only logged, so the lists keep their
     * previous contents.
     */
    private void loadFriends() {
        NSLog.d(6, "++++++++++++++++++++++++++++加载好友+++++++++++++++++++++++++++++++++++");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        ArrayAsyncHttpClient<GroupFriend.Result> client = new ArrayAsyncHttpClient<>();
        client.post(
                Master.getInstance().getConfig().FRIENDS_LIST, jsonObject.toJSONString(), new ArrayAsyncHttpClient.Listener<GroupFriend.Result>() {

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                        NSLog.d(6, errorNo + "+++++++++++++++++++好友数据请求失败++++++++++++++++" + strMsg);
                    }

                    @Override
                    public void onSuccess(int code, ArrayResult<GroupFriend.Result> result) {
                        List<GroupFriend.Result> data = result.getData();
                        NSLog.d(6, "好友数据请求成功-->" + JSON.toJSONString(data));
                        groupList.clear();
                        childList.clear();
                        mFriendList.clear();
                        groupList.addAll(data);
                        // Group i's friends come from data.get(i), keeping childList parallel to
                        // groupList; for example, groups of 3 and 2 friends give childList sizes
                        // [3, 2] and a mFriendList of 5.
                        for (int i = 0; i < groupList.size(); i++) {
                            List<Friend> friendList = new ArrayList<Friend>();
                            List<GroupFriend.Result.Friends> friends = data.get(i).getFriends();
                            for (GroupFriend.Result.Friends datum : friends) {
                                Friend mFriend= new Friend();
                                mFriend.setTimeCreate(datum.getCreateTime());//创建时间
                                // The owner is the response's userId and the friend's own id is
                                // toUserId; roomFlag 0 is set on every friend built here.
                                mFriend.setOwnerId(String.valueOf(datum.getUserId()));//归属
                                mFriend.setUserId(String.valueOf(datum.getToUserId()));
                                mFriend.setNickName(datum.getToNickname());//昵称
                                mFriend.setRemarkName(datum.getRemarkName());//备注
                                mFriend.setRoomFlag(0);
                                mFriend.setCompanyId(datum.getCompanyId());
                                mFriend.setStatus(datum.getStatus());//好友状态
                                mFriend.setMobile(datum.getMobile());
                                mFriend.setTelephone(datum.getTelephone());
                                mFriend.setShortNumber(datum.getShortNumber());//短号
                                mFriend.setTitle(datum.getTitle());//职位

                                // Only the first organization's name is copied; with a null or
                                // empty list the name is left unset.
                                List<GroupFriend.Result.Friends.Orgas> orgas=datum.getOrgas();
                                GroupFriend.Result.Friends.Orgas orgaFirst=null;
                                if(orgas!=null&&orgas.size()>0){
                                    orgaFirst=orgas.get(0);
                                }
                                if(orgaFirst!=null){
                                    mFriend.setName(orgaFirst.getName());//组织
                                }
                                friendList.add(mFriend);
                            }
                            mFriendList.addAll(friendList);
                            childList.add(friendList);
                        }
                        // Master receives the same groupList reference, so it sees later in-place
                        // refills too.
                        Master.getInstance().setGroupList(groupList);
                        // 更新到数据库
                        FriendDao.getInstance().handlerFriends(mHandler, Master.getInstance().mLoginUser.getUserId(), mFriendList, new OnCompleteListener() {
                            @Override
                            public void onCompleted() {

                            }
                        });

                        // The adapter is refreshed last, after the lists are complete and handed
                        // to Master and FriendDao.
                        adapter.setData(groupList, childList);
                    }
                }, GroupFriend.Result.class);
    }


    /**
     * On confirm, the current lists are stored in Master before FriendGroupManageActivity starts;
     * both buttons dismiss the dialog.
     */
    protected void showBottomDialog() {
        final BottomDialog dialog = new BottomDialog(getActivity(), R.style.transparentFrameWindowStyle);

        dialog.setOnSureClickListener(new BottomDialog.OnSureClickListener() {
            @Override
            public void onClickListener() {
                Master.getInstance().setGroupList(groupList);
                Master.getInstance().setChildList(childList);
                Intent intent = new Intent(getActivity(), FriendGroupManageActivity.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.setOnCancelClickListener(new BottomDialog.OnCancelClickListener() {

            @Override
            public void onClickListener() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 只保留指定分组展开，折叠其余已展开的分组
     *
     * @param index 要保留展开的分组位置
     * @return 所有折叠操作都成功时返回 true
     */
    private boolean expandOnlyOne(int index) {
        boolean success = true;
        // The count comes from the list's adapter, so it matches the groups currently shown; an
        // index outside that range collapses every expanded group.
        int groupCount = mExpandableListView.getExpandableListAdapter().getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            if(i!= index){
                if (mExpandableListView.isGroupExpanded(i)) {
                    // Non-short-circuit & still calls collapseGroup after an earlier failure, so
                    // every other expanded group is collapsed and any failure keeps the result
                    // false.
                    success = success & mExpandableListView.collapseGroup(i);
                }
            }

        }
        return success;
    }
}
