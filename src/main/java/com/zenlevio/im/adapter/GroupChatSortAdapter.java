/*
 * Binds group chats wrapped in BaseSortModel to RecyclerView rows showing an avatar, name,
 * creation time and description. Row clicks are forwarded as positions to an optional
 * OnItemClickListener. refreshUI swaps in a whole new list and redraws. The SectionIndexer methods
 * map a position to its first-letter code and a code back to its first position by linear scan.
 */
package com.zenlevio.im.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.message.MucRoom;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.sortlist.BaseSortModel;
import com.zenlevio.im.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupChatSortAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SectionIndexer {

	@SuppressWarnings("rawtypes")
	private List<BaseSortModel<MucRoom>> mSortMuc = new ArrayList<>();
	private Context mContext;
	/**
	 * Null until setOnItemClickListener is called; clicks are ignored while it is null.
	 */
	private OnItemClickListener mOnItemClickListener;

	@SuppressWarnings("rawtypes")
	public GroupChatSortAdapter(Context mContext, List<BaseSortModel<MucRoom>> mSortMuc) {
		this.mContext = mContext;
		this.mSortMuc = mSortMuc;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	@SuppressWarnings("all")
	public void refreshUI(List<BaseSortModel<MucRoom>> mSortMuc) {
		// The new list replaces the old reference; nothing is merged.
		this.mSortMuc = mSortMuc;
		notifyDataSetChanged();
	}

	class GroupItemHolder extends RecyclerView.ViewHolder {
		TextView category_title;
		ImageView avatar_img;
		TextView nick_name_tv;
		TextView content_tv;
		TextView time_tv;
		LinearLayout item_btn;

		GroupItemHolder(View v) {
			super(v);
			this.category_title = v.findViewById(R.id.catagory_title);
			this.nick_name_tv = v.findViewById(R.id.nick_name_tv);
			this.content_tv = v.findViewById(R.id.content_tv);
			this.time_tv = v.findViewById(R.id.time_tv);
			this.avatar_img = v.findViewById(R.id.avatar_img);
			this.item_btn = v.findViewById(R.id.item_btn);

		}
	}

	@Override
	public int getItemCount() {
		return mSortMuc.size() > 0 ? mSortMuc.size() : 0;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.row_muc_room, viewGroup, false);
		return new GroupItemHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
		if (viewHolder instanceof GroupItemHolder) {
			@SuppressWarnings("rawtypes")
			BaseSortModel sortModel = mSortMuc.get(i);

			MucRoom bean = mSortMuc.get(i).getBean();
			// 设置群聊头像
			if (!"".equals(bean.getRoomId())) {
				ImgHelper.startNetWork(bean.getRoomId(), true, R.drawable.default_user_icon,
						((GroupItemHolder) viewHolder).avatar_img, true, true, true);
			} else {
				ImgHelper.startNetWork(bean.getUserId(), true, R.drawable.default_user_icon,
						((GroupItemHolder) viewHolder).avatar_img, true, true, true);
			}
			((GroupItemHolder) viewHolder).nick_name_tv.setText(bean.getName());
			((GroupItemHolder) viewHolder).time_tv
					.setText(TimeUtils.getFriendlyTimeDesc(mContext, (int) bean.getCreateTime()));
			((GroupItemHolder) viewHolder).content_tv.setText(bean.getDesc());
			((GroupItemHolder) viewHolder).item_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(i);
					}
				}
			});
		}

	}

	/**
	 * 获取分类首字母的Char ascii值
	 */
	@Override
	public int getSectionForPosition(int position) {
		// Returns the char code of the stored first letter, so "G" gives 71.
		return mSortMuc.get(position).getFirstLetter().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	@Override
	public int getPositionForSection(int section) {
		// Returns the first index whose uppercased first letter equals section, or -1 if none
		// does.
		for (int i = 0; i < getItemCount(); i++) {
			String sortStr = mSortMuc.get(i).getFirstLetter();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object[] getSections() {
		// No section labels are supplied.
		return null;
	}
}
