/*
 * Displays friends grouped under first-letter headers in a ListView that implements
 * SectionIndexer. getCount sorts the shared mSortFriends list in place with BaseComparator on
 * every call, so getView and the section lookups, which loop through getCount, read the sorted
 * order. getView shows a header only on the first row of each letter. It then picks the avatar:
 * fixed icons for two reserved user ids, a network image keyed by user id for other people, and
 * the creator's image for rooms.
 */
package com.zenlevio.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.sortlist.BaseComparator;
import com.zenlevio.im.sortlist.BaseSortModel;

import java.util.Collections;
import java.util.List;

public class FriendSortAdapter extends BaseAdapter implements SectionIndexer {
	@SuppressWarnings("rawtypes")
	private List<BaseSortModel<Friend>> mSortFriends;
	private Context mContext;
	/**
	 * Set by setisRefeshed and cleared by the first getView that loads a friend avatar from the
	 * network.
	 */
	private boolean isRefeshed;

	@SuppressWarnings("rawtypes")
	BaseComparator mBaseComparator;

	public FriendSortAdapter(Context mContext,
			@SuppressWarnings("rawtypes") List<BaseSortModel<Friend>> mSortFriends) {
		this.mContext = mContext;
		mBaseComparator = new BaseComparator<>();
		this.mSortFriends = mSortFriends;
	}

	public void setisRefeshed(boolean isRefeshed) {

		this.isRefeshed = isRefeshed;
	}

	@Override
	public int getCount() {
		// Sorting here reorders the caller's list itself, not a copy.
		Collections.sort(mSortFriends, mBaseComparator);
		return mSortFriends.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView catagoryTitleTv;
		ImageView avatar_img;
		TextView nick_name_tv;
		TextView des_tv;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_sort_friend, null);

			viewHolder.catagoryTitleTv = (TextView) convertView.findViewById(R.id.catagory_title);
			viewHolder.avatar_img = (ImageView) convertView.findViewById(R.id.avatar_img);
			viewHolder.nick_name_tv = (TextView) convertView.findViewById(R.id.nick_name_tv);
			viewHolder.des_tv = (TextView) convertView.findViewById(R.id.des_tv);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// 根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);

		// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			// With first letters A, B, B, headers show at positions 0 and 1. Position 2 maps to
			// section 66, whose first position is 1, so its header is hidden.
			viewHolder.catagoryTitleTv.setVisibility(View.VISIBLE);
			viewHolder.catagoryTitleTv.setText(mSortFriends.get(position).getFirstLetter());
		} else {
			viewHolder.catagoryTitleTv.setVisibility(View.GONE);
		}

		Friend bean = mSortFriends.get(position).getBean();
		// roomFlag 0 marks a person row; any other value takes the room branch below.
		if (bean.getRoomFlag() == 0) {

			// User ids "10000" and "10001" get local drawables instead of a network load.
			if (bean.getUserId().equals("10000")) {
				viewHolder.avatar_img.setImageResource(R.drawable.im_notice);
			} else {
				if (bean.getUserId().equals("10001")) {
					viewHolder.avatar_img.setImageResource(R.drawable.im_new_friends);
				} else {
					if (isRefeshed) {
						ImgHelper.startNetWork(bean.getUserId(), true, R.drawable.default_user_icon,
								viewHolder.avatar_img, true, true, true);
						isRefeshed = false;
					} else {
						ImgHelper.startNetWork(bean.getUserId(), true, R.drawable.default_user_icon,
								viewHolder.avatar_img, true, true, true);
					}
				}
			}
		} else {
			// A room with no creator id shows avatar_normal.
			if (TextUtils.isEmpty(bean.getRoomCreateUserId())) {
				viewHolder.avatar_img.setImageResource(R.drawable.avatar_normal);
			} else {
				ImgHelper.startNetWork(bean.getRoomCreateUserId(), true, R.drawable.default_user_icon,
						viewHolder.avatar_img, true, true, true);
			}
		}
		// A non-empty remark name is shown instead of the nickname.
		String nick = TextUtils.isEmpty(bean.getRemarkName()) ? bean.getNickName() : bean.getRemarkName();
		viewHolder.nick_name_tv.setText(nick);
		viewHolder.des_tv.setText(bean.getDescription());

		return convertView;
	}

	/**
	 * 获取分类首字母的Char ascii值
	 */
	public int getSectionForPosition(int position) {
		// Returns the char code of the first letter as stored, so "B" gives 66; an empty letter
		// string throws.
		return mSortFriends.get(position).getFirstLetter().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// Scans from the top, uppercasing each first letter before comparing, and returns the
		// first match; -1 means no row starts with that section.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = mSortFriends.get(i).getFirstLetter();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section labels are supplied.
		return null;
	}

}
