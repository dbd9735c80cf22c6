/*
 * Shows the rooms the server returns for the logged-in user as a pull-to-refresh list sorted by
 * spelling, and opens or joins a room when one is tapped. Loads go through requestData, which
 * posts a paging request and passes the rooms to refreshUI. refreshUI wraps each room with its
 * sort keys, replaces the contents of the list shared with the adapter, sorts it and stores the
 * rooms through FriendDao. A tap opens the chat at once if a local Friend record exists for the
 * room; otherwise it first posts a join request and saves such a record. A refresh is started when
 * the view is created, by onResume when the static flag is set, and by the broadcast receiver
 * registered in onCreate.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.adapter.MucRoomSortAdapter;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.message.MucRoom;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.db.dao.OnCompleteListener;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.sortlist.BaseComparator;
import com.zenlevio.im.sortlist.BaseSortModel;
import com.zenlevio.im.sortlist.PingYinUtil;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.message.MucChatActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ArrayResult;
import com.zenlevio.im.volley.Result;
import com.zenlevio.im.xmpp.CoreService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

 public class GroupChatFragment extends EasyFragment {



	private BaseActivity baseActivity;


	private Handler mHandler;


	private HandlerThread mThread;


	private Handler mUIHandler;


	private MucRoomSortAdapter mAdapter;


	private PullToRefreshListView mPullToRefreshListView;


	/**
	 * Scratch list: refreshUI clears it and fills it with one sort model per room of the latest
	 * response before copying it into mList.
	 */
	private List<BaseSortModel<MucRoom>> mMucRooms;
	/**
	 * Same list object the adapter is built with in initView, so it is only ever cleared, filled
	 * and sorted in place, never reassigned.
	 */
	private List<BaseSortModel<MucRoom>> mList;

	/**
	 * Page number sent with the next request; reset to 0 by a pull-down load and raised by one
	 * after each response that refreshUI handles.
	 */
	private int mPageIndex = 0;

	private String mLoginUserId;



	private BaseComparator<MucRoom> mBaseComparator;

	/**
	 * Static, so shared by every instance; it starts true so the first onResume loads, and the
	 * msg_ui_update broadcast sets it again so the next onResume reloads.
	 */
	public static boolean mNeedUpdate = true;

	public GroupChatFragment()
	{
		mMucRooms = new ArrayList<>();
		mList = new ArrayList<>();
		mBaseComparator = new BaseComparator<>();
	}

	@Override
	public void onDetach()
	{

		super.onDetach();
		NSLog.d(6, "群组列表注销了");
	}


	// 启动xmpp基础服务
	private CoreService mXmppService;
	/**
	 * Result of bindService; onDestroy unbinds only when this bind succeeded.
	 */
	private boolean mBind;
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mXmppService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{

			mXmppService = ((CoreService.CoreServiceBinder) service).getService();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mLoginUserId = Master.getInstance().mLoginUser.getUserId();

		// Both the receiver and the binding are undone in onDestroy, so they stay active for the
		// whole life of the fragment, not only while it is visible.
		getActivity().registerReceiver(mUpdateReceiver, MsgBroadcast.GroupChatFilter());
		mBind = getActivity().bindService(CoreService.getIntent(getActivity()), mServiceConnection, getActivity().BIND_AUTO_CREATE);
	}

	@Override
	protected void onCreateView(Bundle savedInstanceState, boolean createView)
	{
		if(createView)
			initView();
	}

	@Override
	protected int inflateLayoutId()
	{
		return R.layout.layout_pullrefresh_list_group_chat_fragment;
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		destroyBackThread();
		if(getActivity() != null && mUpdateReceiver != null) {
			getActivity().unregisterReceiver(mUpdateReceiver);
		}
		if (mBind)
		{
			getActivity().unbindService(mServiceConnection);
		}

	}

	/**
	 * Stops the background thread if one exists and drops its handler; after the first call the
	 * null check makes later calls do nothing.
	 */
	private void destroyBackThread()
	{
		if(mThread != null) {
			mThread.quit();
			mThread = null;
			mHandler = null;
		}
	}

	@SuppressLint("InflateParams")
	private void initView()
	{
		// Created here, so autoRefresh and the FriendDao call in refreshUI depend on initView
		// having run first.
		mUIHandler = new Handler();
		baseActivity = (BaseActivity) getActivity();
		mAdapter = new MucRoomSortAdapter(getActivity(), mList);

		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);// 只允许下拉刷新
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{

				NSLog.d(6,"执行下拉了0000000000000");
				// 下拉
				requestData(true);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// 上拉
				NSLog.d(6,"执行上拉了111111111111111");
				requestData(false);
			}
		});



		mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The item id, not the position, is used as the index into mList, so this relies on
			// the adapter reporting each row's index in mList as its id.
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long idPosition) {
				// 取适配器所显示的（已排序的）列表中的群
				MucRoom mucRoom = mList.get((int)idPosition).getBean();

				String loginUserId = Master.getInstance().mLoginUser.getUserId();
				// A stored Friend whose user id is the room's roomId marks a room already joined
				// on this device; joinRoom stores exactly such a record.
				Friend friend = FriendDao.getInstance().getFriend(loginUserId, mucRoom.getRoomId());
				// 1.先判断当前这个群存不存在,
				if (friend == null) {
					// 2.不存在，请求服务器加入这个群，
					joinRoom(mucRoom, loginUserId);
				} else {
					// 3.如果存在直接进入群
					interMucChat(mucRoom.getRoomId(), mucRoom.getName(), friend.getTimeSend());
				}
			}



		});



		autoRefresh();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mNeedUpdate)
		{
			mNeedUpdate = false;
			autoRefresh();
		}
	}

	/**
	 * MucChatActivity receives the room's roomId under the userId key, together with the
	 * isGroupChat flag.
	 */
	private void interMucChat(String roomId, String nickName, int timeSend) {
		Intent intent = new Intent(getActivity(), MucChatActivity.class);
		intent.putExtra("userId", roomId);
		intent.putExtra("nickName", nickName);
		intent.putExtra("isGroupChat", true);

		startActivity(intent);
	}



	/**
	 * ownerId is the logged-in user id; it decides the join type and becomes the owner of the
	 * stored Friend record.
	 */
	private void joinRoom(final MucRoom mucRoom, final String ownerId) {

		NSLog.d(10, "joinRoom");
		JSONObject object = new JSONObject();
		object.put("accessToken", Master.getInstance().mAccessToken);
		// 用户id
		object.put("userId", Master.getInstance().mLoginUser.getUserId());
		// 房间id
		object.put("roomId", mucRoom.getId());
		// Example: a room whose creator id equals the login user id is sent as type 1; any other
		// room is sent as type 2.
		if (TextUtils.equals(mucRoom.getUserId(), ownerId)) {// 自己创建的群
			object.put("type", "1");
		} else {// 加入别人的群
			object.put("type", "2");// 1:自己创建的，自己加入 2:别人创建的，自己加入
		}

		final ProgressDialog dialog = ProgressDialogUtil.init(getActivity(), null, getString(R.string.please_wait));
		// The dialog is dismissed on both the failure and the success path, whether or not the
		// server accepted the join.
		ProgressDialogUtil.show(dialog);
		new ArrayAsyncHttpClient().post(baseActivity.mConfig.ROOM_JOIN,
				object.toJSONString(), new ArrayAsyncHttpClient.Listener<Void>() {

					@Override
					public void onFailure(int code, String msg) {
						ToastUtil.showErrorNet(getActivity());
						ProgressDialogUtil.dismiss(dialog);
					}

					@Override
					public void onSuccess(int code, ArrayResult<Void> result) {
						if (Result.defaultParser(getActivity(), result, true)) {
							// The record uses roomId as its user id, the key the click handler
							// looks up, and the server id as its room id, so the next tap on this
							// room skips the join.
							Friend friend = new Friend();
							friend.setOwnerId(ownerId);
							friend.setUserId(mucRoom.getRoomId());
							friend.setNickName(mucRoom.getName());
							friend.setDescription(mucRoom.getDesc());
							friend.setRoomFlag(1);// 作为群聊的一个标识符
							friend.setRoomId(mucRoom.getId());// 群的id
							friend.setRoomCreateUserId(mucRoom.getUserId());
							friend.setTimeSend(TimeUtils.sk_time_current_time());// 设置当前时间
							friend.setStatus(2);
							// 保存群组信息
							FriendDao.getInstance().createOrUpdateFriend(friend);



                           interMucChat(mucRoom.getRoomId(), mucRoom.getName(), friend.getTimeSend());
                        }
                        ProgressDialogUtil.dismiss(dialog);
					}
				}, Void.class);

	}

	/**
	 * 自动刷新
	 */
	private void autoRefresh()
	{
		// Posted with a 100 ms delay on the UI handler; both calls below touch the list view, so
		// they must run on the UI thread.
		mUIHandler.postDelayed(new Runnable()
		{

			@Override
			public void run()
			{
				mPullToRefreshListView.setRefreshing();
				// setRefreshing only shows the header; the load is asked for here
				requestData(true);
			}
		}, 100);
	}



	/**
	 * Fills the three spelling keys that mBaseComparator sorts on; a model with no bean is left
	 * without keys. Example: if getPingYin returns "abc", the first letter is "a"; if it returns
	 * an empty string or null, all three keys become "#".
	 */
	private final void setSortCondition(BaseSortModel<MucRoom> data)
	{
		MucRoom mucRoom = data.getBean();
		if(mucRoom == null){
			return;
		}
		String name = mucRoom.getName();
		String pingyin = PingYinUtil.getPingYin(name);// 获取昵称的全拼
		if (!TextUtils.isEmpty(pingyin)) {
			String sortString = Character.toString(pingyin.charAt(0));// 截取第一个字符
			data.setWholeSpell(pingyin);// 全拼
			data.setFirstLetter(sortString);// 首字母
			data.setSimpleSpell(PingYinUtil.converterToFirstSpell(name));// 简拼
		}else {
			data.setWholeSpell("#");// 全拼
			data.setFirstLetter("#");// 首字母
			data.setSimpleSpell("#");// 简拼
		}
	}
	/**
	 * showProgress true (a pull-down or autoRefresh) restarts from page 0, while false keeps the
	 * current page index; each call asks for 10 rooms of type 0.
	 */
	private void requestData(final boolean showProgress)
	{
		if(showProgress){
			mPageIndex = 0;
		}
		JSONObject object = new JSONObject();
		object.put("type",String.valueOf(0));
		object.put("pageIndex", String.valueOf(mPageIndex));
		object.put("pageSize", String.valueOf(10));
		object.put("userId", Master.getInstance().mLoginUser.getUserId());
		object.put("accessToken", Master.getInstance().mAccessToken);
		final ArrayAsyncHttpClient httpClient = new ArrayAsyncHttpClient();
		httpClient.post(baseActivity.mConfig.ROOM_LIST_HIS, object.toJSONString(),
				new ArrayAsyncHttpClient.Listener<MucRoom>()
				{
					@Override
					public void onFailure(int errno, String strMsg)
					{

						NSLog.d(6,errno+ "---群组数据请求失败---"+strMsg);
						ToastUtil.showErrorNet(getActivity());
						mPullToRefreshListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(int errno, ArrayResult<MucRoom> result)
					{
						NSLog.d(6,"---群组数据请求成功---");
						// refreshUI, and with it the page increment and the end of the refresh
						// header, runs only when the parser accepts the result.
						if (Result.defaultParser(getActivity(), result, true))
						{
							refreshUI(result.getData());
						}
					}
				}, MucRoom.class);
	}

	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This action only marks the list stale so the next onResume reloads it; when the
			// fragment is already resumed, it also sets the global isLoad flag.
			if(action.equals("com.zenlevio.im.action.msg_ui_update"))
			{
				// 消息需要刷新,界面未开启，再开启时再刷
				mNeedUpdate = true;
				if (isResumed())
				{
					Master.getInstance().isLoad = true;

					NSLog.d(6, "群组数据需要刷新一下");

				}
			}
			else if (action.equals("com.zenlevio.im.action_refresh_join_group")) {
				// A joined-group broadcast reloads the list at once, whether the fragment is
				// resumed or not.
				Master.getInstance().isLoad = true;
				NSLog.d(10, "收到要刷新的加入群组的广播");
				autoRefresh();

			}

		}

	};

	/**
	 * 刷新界面
	 * @param listRooms
	 */
	private void refreshUI(List<MucRoom> listRooms)
	{
		NSLog.d(6,"群组数据-->"+JSON.toJSONString(listRooms));
		// Raised before the data is used, so after a page-0 load the next request that keeps the
		// index asks for page 1; that page still replaces the list rather than being appended to
		// it.
		mPageIndex++;
		mMucRooms.clear();
		// A null response is handled like an empty one and leaves the displayed list empty.
		int listRoomsSize = listRooms != null ? listRooms.size() : 0;
		if (listRooms != null
				&& listRoomsSize > 0) {
			for(int i=0;i<listRoomsSize;i++){
				MucRoom mucRoom = listRooms.get(i);
				BaseSortModel<MucRoom> model = new BaseSortModel<>();
				model.setBean(mucRoom);
				// 添加排序所需字段
				setSortCondition(model);
				mMucRooms.add(model);
			}
		}
		mList.clear();
		mList.addAll(mMucRooms);
		// Orders the rows by the spelling keys set in setSortCondition, so the adapter shows
		// comparator order rather than server order.
		Collections.sort(mList, mBaseComparator);

		NSLog.d(6,"显示的数据-->"+JSON.toJSONString(mList));
		NSLog.d(6,"1111111111111111111-->");
		// 刷新界面
		if(mList.size() == 0){

			mList.clear();
		}
		mAdapter.refreshUI(mList);
		mAdapter.notifyDataSetChanged();
		mPullToRefreshListView.onRefreshComplete();

		// Passes the unwrapped, unsorted server rooms, which may be null, to FriendDao together
		// with the UI handler; nothing runs on completion.
		FriendDao.getInstance().addRooms(mUIHandler, mLoginUserId, listRooms, new OnCompleteListener() {
			@Override
			public void onCompleted() {

			}
		});
	}


}
