/*
 * Shows a paged list of people matching search filters passed in as intent extras, and lets the
 * user call, add, chat with or view each one. onCreate reads the filters, binds CoreService and
 * builds the list, then runs searchPerson for the first page. searchPerson posts the filters plus
 * a cursor to the server and appends results to mList, which the adapter shares. It then signals
 * mHandler, which flags friends from the local database and refreshes the list. The add button
 * fills the shared mUser, then addFriend asks for a greeting and sendVerify sends it through the
 * bound service.
 */
package com.zenlevio.im.ui.search;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.SearchUser;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.bean.message.NewFriendMessage;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.db.dao.NewFriendDao;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.ui.message.FriendInfoGroupActivity;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.volley.ArrayResult;
import com.zenlevio.im.xmpp.CoreService;
import com.roamer.slidelistview.SlideBaseAdapter;
import com.roamer.slidelistview.SlideListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 人脉-找人 搜索-查询项目
 */
public class SearchPersonActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Region filters from the intent; searchPerson rewrites null, empty or the "不选" placeholder to
	 * "" before sending them as province, city and area.
	 */
	String pStr;
	String cStr;
	String aStr;

	/**
	 * Sent as occupation and occupationItem, with the same placeholder normalization as the region
	 * filters.
	 */
	String proStr;
	String comStr;

	/**
	 * These three are sent exactly as received, with no normalization, so they go out as null when
	 * the extra is absent.
	 */
	String orgName;
	String userName;
	String duty;
	/**
	 * Sent as title and specialities after placeholder normalization.
	 */
	String occStr;
	String occItemStr;

	TextView center_tv;
	ImageView msg_search_btn, more_btn;
	TextView back_btn;
	ProgressDialog mProgressDialog;

	PullToRefreshSlideListView mPullToRefreshListView;
	/**
	 * The adapter is built with this same list instance, so appending here and calling
	 * notifyDataSetChanged is enough to show new rows.
	 */
	List<SearchUser.Result> mList = new ArrayList<>();
	SearchPersonAdapter searchPersonAdapter;

	/**
	 * False until the first request is built, so the first page carries no endUserId cursor;
	 * searchPerson sets it true for every later call.
	 */
	boolean isHavLast = false;
	int pageSize = 20;

	/**
	 * Message code that mHandler reacts to after a non-empty page is appended.
	 */
	final int DATA_WHAT = 0;
	/**
	 * Target of the pending friend request; each add button overwrites it, so the most recently
	 * tapped row is the one sendVerify uses.
	 */
	LoginUser mUser = new LoginUser();
	/**
	 * Read once when the activity is constructed; sendVerify uses it as the sender of friend
	 * requests.
	 */
	LoginUser mLoginUser = Master.getInstance().mLoginUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_message_search_person_list);
		Master.getInstance().addAty(this);
		initView();
		// Loads the first page as soon as the views exist.
		searchPerson();
	}

	/**
	 * Null until the binding connects and again after a disconnect, which is why sendVerify checks
	 * it before sending.
	 */
	private CoreService mXmppService;
	boolean mBind;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mXmppService = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mXmppService = ((CoreService.CoreServiceBinder) service).getService();
		}
	};

	private void initView() {
		// Remembers whether binding succeeded so onDestroy only unbinds a connection that exists.
		mBind = bindService(CoreService.getIntent(this), mServiceConnection, BIND_AUTO_CREATE);

		hideActionBar();
		mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
		pStr = getIntent().getStringExtra("pStr");
		cStr = getIntent().getStringExtra("cStr");
		aStr = getIntent().getStringExtra("aStr");

		proStr = getIntent().getStringExtra("proStr");
		comStr = getIntent().getStringExtra("comStr");

		orgName = getIntent().getStringExtra("orgName");
		userName = getIntent().getStringExtra("userName");
		duty = getIntent().getStringExtra("duty");
		occStr = getIntent().getStringExtra("occStr");
		occItemStr = getIntent().getStringExtra("occItemStr");

		center_tv = (TextView) findViewById(R.id.center_tv);
		msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
		more_btn = (ImageView) findViewById(R.id.more_btn);
		back_btn = (TextView) findViewById(R.id.back_btn);

		more_btn.setVisibility(View.GONE);
		msg_search_btn.setVisibility(View.GONE);
		back_btn.setOnClickListener(this);

		center_tv.setText("找人");
		searchPersonAdapter = new SearchPersonAdapter(this, mList);
		mPullToRefreshListView = (PullToRefreshSlideListView) findViewById(R.id.pull_refresh_list);
		mPullToRefreshListView.getRefreshableView().setAdapter(searchPersonAdapter);
		mPullToRefreshListView.setShowIndicator(false);
		// Only pulling from the bottom triggers a refresh, and each refresh appends the next page;
		// nothing here clears mList.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SlideListView>() {
			public void onRefresh(PullToRefreshBase<SlideListView> refreshView) {
				searchPerson();
				NSLog.d(10, "刷新了。。。。。。。");
			}
		});

		mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchUser.Result result = (SearchUser.Result) parent.getItemAtPosition(position);

				Integer depId = result.getDepId();
				// The detail URL needs a department id, so a row without one shows a toast and
				// opens nothing.
				if (depId == null) {
					ToastUtil.showToast(SearchPersonActivity.this, "用户不存在");
                    return;
				}
				String mAccessToken = Master.getInstance().mAccessToken;
				String userId = Master.getInstance().mLoginUser.getUserId();


				String url;
				// Built as detail base + depId + "/" + the row's userId + RT2 + token label +
				// access token + user-id label + the logged-in userId; for depId 12 and row userId
				// u3, the path part reads 12/u3.
				url = mConfig.USER_DETAIL_PAGE + depId + "/" + result.getUserId() +
						mConfig.RT2 + Master.getInstance().getConfig().TOKENSTR + mAccessToken + Master.getInstance().getConfig().USERIDSTR + userId;

				Intent intent = new Intent(SearchPersonActivity.this, WebActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("title", "");
				startActivity(intent);

				NSLog.d(6, "用户详情--->" + url);
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBind) {
			unbindService(mServiceConnection);
		}
	}

	/**
	 * 找人搜索
	 */
	private void searchPerson() {
		// Dismissed in both the failure and the success callback, so every request closes it.
		ProgressDialogUtil.show(mProgressDialog);

		JSONObject jsonObject = new JSONObject();
//             *    登陆令牌(必填)
		jsonObject.put("accessToken", Master.getInstance().mAccessToken);
//             *    用户id(必填)
		jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
//		省
		if (TextUtils.isEmpty(pStr) || pStr.equals("不选")) {
			// The normalized value is written back to the field, so later pages send "" without
			// checking again.
			pStr = "";
		}
		jsonObject.put("province", pStr);
//		市
		if (TextUtils.isEmpty(cStr) || cStr.equals("不选")) {
			cStr = "";
		}
		jsonObject.put("city", cStr);
//		区
		if (TextUtils.isEmpty(aStr) || aStr.equals("不选")) {
			aStr = "";
		}
		jsonObject.put("area", aStr);
//		职业分类
		if (TextUtils.isEmpty(proStr) || proStr.equals("不选")) {
			proStr = "";
		}
		jsonObject.put("occupation", proStr);
//		职业子项
		if (TextUtils.isEmpty(comStr) || comStr.equals("不选")) {
			comStr = "";
		}
		jsonObject.put("occupationItem", comStr);
//		医院
		jsonObject.put("orgName", orgName);
//		姓名
		jsonObject.put("userName", userName);
//		职务
		jsonObject.put("duty", duty);
//		职称
		if (TextUtils.isEmpty(occStr) || occStr.equals("不选")) {
			occStr = "";
		}
		jsonObject.put("title", occStr);
//		专长
		if (TextUtils.isEmpty(occItemStr) || occItemStr.equals("不选")) {
			occItemStr = "";
		}
		jsonObject.put("specialities", occItemStr);
		//             数量(必填,默认20)
		jsonObject.put("pageSize", pageSize);

		// Cursor paging: with 20 rows loaded, the next request sends endUserId as the userId of
		// row 19. An empty list sends no cursor even after the first call.
		if (isHavLast) {
			int size = mList.size();
			if (size > 0) {
				jsonObject.put("endUserId", mList.get(size - 1).getUserId());
			}
		}

		// Set regardless of the outcome, so even a failed first request makes later calls use the
		// cursor logic.
		isHavLast = true;
		NSLog.d(10, JSON.toJSONString(jsonObject));
		ArrayAsyncHttpClient<SearchUser.Result> aClient = new ArrayAsyncHttpClient<>();
		aClient.post(Master.getInstance().getConfig().FIND_QUERYPERSON, jsonObject.toJSONString(),
				new ArrayAsyncHttpClient.Listener<SearchUser.Result>() {
					@Override
					public void onFailure(int code, String errorMsg) {
						ProgressDialogUtil.dismiss(mProgressDialog);
						ToastUtil.showToast(SearchPersonActivity.this, errorMsg);
						// Ends the pull-to-refresh animation; the success path does the same
						// before checking the data.
						mPullToRefreshListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(int code, ArrayResult<SearchUser.Result> response) {
						ProgressDialogUtil.dismiss(mProgressDialog);
						mPullToRefreshListView.onRefreshComplete();
						// A non-empty page is appended and handed to mHandler; an empty page only
						// shows a no-more-data toast; null data just closes the dialog and
						// refresh.
						if (response.getData() != null && response.getData().size() > 0) {
							mList.addAll(response.getData());
							mHandler.sendEmptyMessage(DATA_WHAT);

						} else if (response.getData() != null && response.getData().size() == 0) {
							ToastUtil.showToast(SearchPersonActivity.this, "没有更多数据了");
						}
					}
				}
				, SearchUser.Result.class);


	}

	/*判断是否已经是好友*/
	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Re-scans the whole of mList, earlier pages included, on every new page.
			if (msg.what == DATA_WHAT) {
				String userId = Master.getInstance().mLoginUser.getUserId();

				List<Friend> mFriends = FriendDao.getInstance().getAllFriends(userId);

				for (SearchUser.Result searchUser : mList) {
					for (Friend friend : mFriends) {
						// A row counts as a friend when its userId matches any locally stored
						// friend of the logged-in user.
						if (friend.getUserId().equals(searchUser.getUserId())) {
							searchUser.setIsFriend(true);
						}
					}
					// Rows whose orgId equals the id of one of the login org entries are also
					// marked as friends. The flag is only ever set to true here, never cleared.
					List<Org> orgList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
					for (Org org : orgList) {
						if (searchUser.getOrgId() != null && org.getId() == searchUser.getOrgId()) {
							searchUser.setIsFriend(true);
						}
					}

				}

				searchPersonAdapter.notifyDataSetChanged();

			}
		}
	};

	/*查询结果列表*/
	public class SearchPersonAdapter extends SlideBaseAdapter {
		/**
		 * Replaced in the constructor by the activity's list, so both names refer to one list.
		 */
		private List<SearchUser.Result> mList = new ArrayList<>();

		public SearchPersonAdapter(Context context, List<SearchUser.Result> list) {
			super(context);
			mList = list;
		}

		@Override
		public int getFrontViewId(int position) {
			return R.layout.fragment_message_find_person_item;
		}

		@Override
		public int getLeftBackViewId(int position) {
			int layoutId = 0;
			return layoutId;
		}

		@Override
		public int getRightBackViewId(int position) {
			int layoutId = 0;
			return layoutId;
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
				// A new row is built only when none can be recycled; recycled rows keep the
				// listeners set below until they are replaced.
				convertView = createConvertView(position);
			}

			TextView name = ViewHolder.get(convertView, R.id.name);
			TextView title = ViewHolder.get(convertView, R.id.title);
			TextView hospitalName = ViewHolder.get(convertView, R.id.hospitalName);

			ImageView friend_phone_btn = ViewHolder.get(convertView, R.id.friend_phone_btn);
			ImageView add_friend_btn = ViewHolder.get(convertView, R.id.add_friend_btn);
			ImageView chat_btn = ViewHolder.get(convertView, R.id.chat_btn);

			final SearchUser.Result result = mList.get(position);

			// The phone button appears only when neither innerHidden nor outerHidden equals 1.
			if (result.getInnerHidden() != 1 && result.getOuterHidden() != 1) {
				friend_phone_btn.setVisibility(View.VISIBLE);
			} else {
				friend_phone_btn.setVisibility(View.GONE);
			}

			// INVISIBLE rather than GONE keeps both buttons' space in the row, so the layout does
			// not shift between friends and non-friends.
			if (result.isFriend()) {//是好友
				chat_btn.setVisibility(View.VISIBLE);
				add_friend_btn.setVisibility(View.INVISIBLE);
			} else {
				chat_btn.setVisibility(View.INVISIBLE);
				add_friend_btn.setVisibility(View.VISIBLE);
			}


			if (!TextUtils.isEmpty(result.getName())) {
				name.setText(result.getName());
			} else {
				name.setText("");
			}
			// Joins the two fields with "/", for example title A and specialities B give "A/B". If
			// only one is present it is shown alone, and if neither is present the text is cleared
			// so a recycled row shows nothing stale.
			if (!TextUtils.isEmpty(result.getTitle()) && !TextUtils.isEmpty(result.getSpecialities())) {//都不为空
				title.setText(result.getTitle() + "/" + result.getSpecialities());
			} else if (!TextUtils.isEmpty(result.getTitle())) {//职称不为空
				title.setText(result.getTitle());
			} else if (!TextUtils.isEmpty(result.getSpecialities())) {//专长不为空
				title.setText(result.getSpecialities());
			} else {
				title.setText("");
			}
			// Same rule as the title, joined with "-": org X and dep Y give "X-Y".
			if (!TextUtils.isEmpty(result.getOrgName()) && !TextUtils.isEmpty(result.getDepName())) {//都不为空
				hospitalName.setText(result.getOrgName() + "-" + result.getDepName());
			} else if (!TextUtils.isEmpty(result.getOrgName())) {
				hospitalName.setText(result.getOrgName());
			} else if (!TextUtils.isEmpty(result.getDepName())) {
				hospitalName.setText(result.getDepName());
			} else {
				hospitalName.setText("");
			}


			// Listeners are set again on every bind because rows are recycled, and each listener
			// captures the result for this position.
			friend_phone_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(result.getName(), result.getTelephone());
				}


			});


			add_friend_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Fills the shared mUser before the dialog opens; sendVerify reads it later,
					// when the user confirms.
					mUser.setUserId(result.getUserId());
					mUser.setNickname(result.getName());
					//											添加好友
					addFriend();
				}
			});

			chat_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Builds a Friend from the search row so the chat screen can open without a
					// stored friend record.
					Friend friend = new Friend();
					friend.setUserId(String.valueOf(result.getUserId()));
					friend.setNickName(result.getName());
					friend.setRemarkName(result.getName());
					if (result.isFriend()) {
						friend.setRoomId("50000000000000000");
					}
					Intent intent = new Intent(SearchPersonActivity.this, ChatActivity.class);
					intent.putExtra("friend", friend);
					startActivity(intent);
				}
			});

			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the profile screen for this row's userId rather than the web detail
					// page used by row clicks.
					Intent intent = new Intent(mContext, FriendInfoGroupActivity.class);
					intent.putExtra("userId", result.getUserId());
					intent.putExtra("isCreator", false);
					intent.putExtra("isHiddenSend", true);
					startActivity(intent);
				}
			});


			return convertView;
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

	/*添加好友*/
	private void addFriend() {
		// Whatever the user types, empty text included, goes to sendVerify once the dialog's
		// option runs.
		CustomDialogUtil.showInputDialog(SearchPersonActivity.this, R.string.say_hello_dialog_title, R.string.say_hello_dialog_hint, new CustomDialogUtil.ListenerTxt() {
			@Override
			public void executeOption(String input) {
				sendVerify(input);
			}
		});
	}

	/*添加好友请求*/
	private void sendVerify(String input) {
		// Empty input falls back to the default greeting resource.
		String helloMessage = TextUtils.isEmpty(input) ? getString(R.string.say_hello_default) : input;
		// The request goes from mLoginUser to the shared mUser.
		NewFriendMessage message = NewFriendMessage.createWillSendMessage(mLoginUser, 500, helloMessage, mUser);
		// Saved locally before the send attempt, so the record stays even when the failure toast
		// is shown.
		NewFriendDao.getInstance().createOrUpdateNewFriend(message);

		ChatMessage chatMessage = new ChatMessage(message.toJsonString());
		// Sends only when the service is bound and authenticated; otherwise the user just gets the
		// failure toast.
		if (mXmppService != null && mXmppService.isAuthenticated()) {
			mXmppService.sendNewFriendMessage(mUser.getUserId(), message);
			ToastUtil.showToast(SearchPersonActivity.this, R.string.say_hello_succ);

			// Records the request as the last chat message under the fixed id "10001", then
			// broadcasts so message lists refresh.
			FriendDao.getInstance().updateLastChatMessage(mLoginUser.getUserId(), "10001", chatMessage);
			MsgBroadcast.broadcastMsgUiUpdate(Master.getInstance());

		} else {
			ToastUtil.showToast(SearchPersonActivity.this, R.string.say_hello_failed);
		}
	}

	/*拨打前显示信息*/
	private void showDialog(String name, final String phone) {
		final SelfDialog selfDialog = new SelfDialog(this);
		selfDialog.setTitle("温馨提示");
		selfDialog.setMessage(name + "\n" + phone);
		selfDialog.setYesOnclickListener("拨打", new SelfDialog.onYesOnclickListener() {
			@Override
			public void onYesClick() {
				selfDialog.dismiss();
				call(phone);
			}
		});
		selfDialog.setNoOnclickListener("取消", new SelfDialog.onNoOnclickListener() {
			@Override
			public void onNoClick() {

				selfDialog.dismiss();
			}
		});
		selfDialog.show();
		// Called after show so the two buttons apply to the dialog that is already displayed.
		selfDialog.showTwoBtn();
	}

	/*拨打电话*/
	private void call(String phone) {
		Uri uri = Uri.parse("tel:" + phone);
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

}
