/*
 * Shows a paginated list of system messages for the one friend passed in the "friend" intent
 * extra. onCreate sets up the title bar, reads the friend, creates the empty list and adapter,
 * then calls loadDatas. loadDatas marks the conversation read, fetches a page of stored chat
 * messages, keeps those whose content parses as a JSON object, and turns each into a SystemMsg
 * appended to mChatMessages. MsgAdpter renders that same list and picks the title icon by message
 * type.
 */
package com.zenlevio.im;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SystemMsgActivity extends BaseActivity implements View.OnClickListener {

	TextView back_btn;
	TextView center_tv;
	ImageView more_btn;
	private ListView mAdpterView;
	private MsgAdpter mAdpter;

	private Friend mFriend;
	private List<SystemMsg> mChatMessages;
	private String mLoginUserId;
	// 最后一条消息的id
	private int mMinId = 0;
	private int mPageSize = 20;

	private final int DIRECTION_LEFT = 0;
	private final int DIRECTION_TOP = 1;
	private final int DIRECTION_RIGHT = 2;
	private final int DIRECTION_BUTTOM = 3;

	/**
	 * Scales the drawable to 80% of its minimum size, because setCompoundDrawables draws with the
	 * bounds already set on the drawable; a 50x40 drawable gets bounds 0,0,40,32, since the int
	 * casts truncate the doubles.
	 */
	private void setCompoundDrawablesByDirection(TextView tv, Drawable drawable, int direction) {

		double wr = drawable.getMinimumWidth() * 0.8;
		double hr = drawable.getMinimumHeight() * 0.8;
		drawable.setBounds(0, 0, (int) wr, (int) hr);
		switch (direction) {
		case DIRECTION_LEFT:
			tv.setCompoundDrawables(drawable, null, null, null);
			break;
		case DIRECTION_TOP:
			tv.setCompoundDrawables(null, drawable, null, null);
			break;
		case DIRECTION_RIGHT:
			tv.setCompoundDrawables(null, null, drawable, null);
			break;
		case DIRECTION_BUTTOM:
			tv.setCompoundDrawables(null, null, null, null);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_msg);
		hideActionBar();
		Master.getInstance().addAty(this);

		center_tv = (TextView) findViewById(R.id.center_tv);
		center_tv.setText(R.string.system_message);
		more_btn = (ImageView) findViewById(R.id.more_btn);
		back_btn = (TextView) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		more_btn.setVisibility(View.GONE);

		mAdpterView = (ListView) findViewById(R.id.list);
		if (getIntent() != null) {
			mFriend = (Friend) getIntent().getSerializableExtra("friend");
		} else {
			finish();
		}

		// The adapter and the list must exist before loadDatas runs, because it appends to
		// mChatMessages and calls notifyDataSetChanged on mAdpter.
		mAdpter = new MsgAdpter();
		mChatMessages = new ArrayList<>();
		mLoginUserId = Master.getInstance().mLoginUser.getUserId();
		// 加载聊天数据
		loadDatas();
		// The adapter is attached after the first page is loaded, so the first layout already
		// shows that page.
		mAdpterView.setAdapter(mAdpter);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.back_btn:
			finish();
			break;
		}
	}

	/**
	 * The read mark is written first; then the query key is taken from the list's first item, and
	 * parsed messages are appended to the end of mChatMessages. The adapter is notified once,
	 * after the loop.
	 */
	private void loadDatas() {
		// 标记为已读
		FriendDao.getInstance().markUserMessageRead(mLoginUserId, mFriend.getUserId());

		// 更新最后一条消息的id
		if (mChatMessages.size() > 0) {
			// On a later call the _id at index 0 becomes the query key; while the list is empty
			// the key is 0.
			mMinId = mChatMessages.get(0).get_id();
		} else {
			mMinId = 0;
		}
		List<ChatMessage> chatMessages = ChatMessageDao.getInstance().getSingleChatMessages(mLoginUserId, mFriend.getUserId(), mMinId, mPageSize);
		for (int i = 0; i < chatMessages.size(); i++) {
			ChatMessage chatMessage = chatMessages.get(i);

			// Only content starting with "{" is parsed, and other messages are dropped. Content
			// that starts with "{" but is not valid JSON is skipped.
			if (!TextUtils.isEmpty(chatMessage.getContent()) && chatMessage.getContent().startsWith("{")) {

				// The stored message's _id is copied so that a later load can use it as mMinId.
				SystemMsg msg = new SystemMsg();
				msg.set_id(chatMessage.get_id());
				JSONObject jsonObject;
				try {
					jsonObject = JSONObject.parseObject(chatMessage.getContent());
				} catch (JSONException e) {
					continue;
				}
				// getString yields null for a missing key, and these nulls reach the row views
				// unchanged.
				msg.setContent(jsonObject.getString("content"));
				msg.setDesc(jsonObject.getString("desc"));
				msg.setPublishTime(jsonObject.getString("publishTime"));
				msg.setTitle(jsonObject.getString("title"));
				// getIntValue gives 0 for a missing "type", which getView treats as a notice.
				msg.setType(jsonObject.getIntValue("type"));
				mChatMessages.add(msg);
				
			}
		}
		mAdpter.notifyDataSetChanged();
	}

	class MsgAdpter extends BaseAdapter {

		class ViewHolder {
			TextView des;
			TextView title;
			TextView publishTime;
			TextView content;
		}

		@Override
		public int getCount() {
			return mChatMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// A new row inflates item_system_msg and keeps its views in a ViewHolder tag; a
			// recycled row takes them back from that tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mFlater.inflate(R.layout.item_system_msg, null);
				viewHolder.des = (TextView) convertView.findViewById(R.id.des);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.publishTime = (TextView) convertView.findViewById(R.id.time);
				viewHolder.content = (TextView) convertView.findViewById(R.id.content);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			SystemMsg msg = mChatMessages.get(position);
			viewHolder.title.setText(msg.getTitle());

			// Type 0 puts sys_notice to the right of the title; any other value uses sys_msg_bg.
			if (msg.type == 0) { // 系统通知
				Drawable drawable = ContextCompat.getDrawable(SystemMsgActivity.this, R.drawable.sys_notice);
				setCompoundDrawablesByDirection(viewHolder.title, drawable, DIRECTION_RIGHT);
			} else { // 系统消息
				Drawable drawable = ContextCompat.getDrawable(SystemMsgActivity.this, R.drawable.sys_msg_bg);
				setCompoundDrawablesByDirection(viewHolder.title, drawable, DIRECTION_RIGHT);
			}

			// Visibility is set on both branches because a recycled row may still show the
			// previous message's description.
			if (!TextUtils.isEmpty(msg.getDesc())) {
				viewHolder.des.setVisibility(View.VISIBLE);
				viewHolder.des.setText(msg.getDesc());
			} else {
				viewHolder.des.setVisibility(View.GONE);
			}
			viewHolder.content.setText(msg.getContent());
			// A missing publishTime shows as "null" after the prefix, since string concatenation
			// turns a null reference into that text.
			viewHolder.publishTime.setText("时间: " + msg.getPublishTime());
			return convertView;
		}
	}

	/**
	 * Row model filled by loadDatas; _id holds the stored message id, not a value from the JSON.
	 */
	class SystemMsg {
		private int _id;
		String title;
		String desc;
		String publishTime;
		String content;
		int type;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public String getPublishTime() {
			return publishTime;
		}

		public void setPublishTime(String publishTime) {
			this.publishTime = publishTime;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public int get_id() {
			return _id;
		}

		public void set_id(int id) {
			this._id = id;
		}

	}
}
