/*
 * ListView version of the group chat list, without click handling. Each row shows a first-letter
 * header on the first room of its letter, then the avatar, name, creation time and description.
 * getView decides header visibility with getSectionForPosition and getPositionForSection.
 * refreshUI replaces the list and notifies.
 */
package com.zenlevio.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.message.MucRoom;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.sortlist.BaseSortModel;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MucRoomSortAdapter extends BaseAdapter implements SectionIndexer {

	@SuppressWarnings({ "rawtypes" })
	private List<BaseSortModel<MucRoom>> mSortMuc = new ArrayList<>();
	private Context mContext;

	@SuppressWarnings({ "rawtypes" })
	public MucRoomSortAdapter(Context mContext, List<BaseSortModel<MucRoom>> mSortMuc) {
		this.mContext = mContext;
		this.mSortMuc = mSortMuc;
	}

	@SuppressWarnings("all")
	public void refreshUI(List<BaseSortModel<MucRoom>> mSortMuc) {
		this.mSortMuc = mSortMuc;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mSortMuc.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the sort model itself, while getItemId returns the position.
		return mSortMuc.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A new row is inflated with the parent for layout params but not attached; a recycled
			// row is reused as it is.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_muc_room, parent, false);
		}

		// The views are looked up through the ViewHolder helper on every bind, for new and
		// recycled rows alike.
		TextView category_title = (TextView) ViewHolder.get(convertView, R.id.catagory_title);
		ImageView avatar_img = (ImageView) ViewHolder.get(convertView, R.id.avatar_img);
		TextView nick_name_tv = (TextView) ViewHolder.get(convertView, R.id.nick_name_tv);
		TextView content_tv = (TextView) ViewHolder.get(convertView, R.id.content_tv);
		TextView time_tv = (TextView) ViewHolder.get(convertView, R.id.time_tv);

		// 根据position获取分类的首字母的Char ascii值
		int section = getSectionForPosition(position);
		// Rooms "A1" and "A2" at positions 0 and 1 share section 65, whose first position is 0, so
		// only row 0 shows the header.
		if (position == getPositionForSection(section)) {
			category_title.setVisibility(View.VISIBLE);
			category_title.setText(mSortMuc.get(position).getFirstLetter());
		} else {
			category_title.setVisibility(View.GONE);
		}
		MucRoom bean = mSortMuc.get(position).getBean();
		// 设置群聊头像
		if (!"".equals(bean.getRoomId())) {
			ImgHelper.startNetWork(bean.getRoomId(), true, R.drawable.default_user_icon, avatar_img, true, true, true);
		} else {
			ImgHelper.startNetWork(bean.getUserId(), true, R.drawable.default_user_icon, avatar_img, true, true, true);
		}
		nick_name_tv.setText(bean.getName());
		// The create time is cast to int before formatting.
		time_tv.setText(TimeUtils.getFriendlyTimeDesc(mContext, (int) bean.getCreateTime()));
		content_tv.setText(bean.getDesc());

		return convertView;
	}

	/**
	 * 获取分类首字母的Char ascii值
	 */
	@Override
	public int getSectionForPosition(int position) {
		return mSortMuc.get(position).getFirstLetter().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	@Override
	public int getPositionForSection(int section) {
		// Compares uppercased first letters from the top down, returning -1 when no row matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = mSortMuc.get(i).getFirstLetter();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
