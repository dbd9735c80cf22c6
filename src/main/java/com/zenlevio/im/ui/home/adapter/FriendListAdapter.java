/*
 * Backs an expandable friend list, with groups of friends held as two parallel lists where the
 * child list at index i holds the friends of group i. The list view asks the getters for counts,
 * ids and rows. getGroupView records each group's indicator image so setIndicatorState can swap
 * its expand icon. Each friend row wires taps to open a chat, open the friend's profile, or pick
 * one of the friend's numbers and confirm it before handing it to the system dialer. Expansion
 * events are forwarded to an optional listener.
 */
package com.zenlevio.im.ui.home.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.GroupFriend;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.ui.message.FriendInfoActivity;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.SelfDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpandableListView的适配器
 */
public class FriendListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "IndicatorExpandableList";
    /**
     * Group headers; each entry's name and id feed the group row and also the extras passed to the
     * chat and profile screens.
     */
    private List<GroupFriend.Result> groupList = new ArrayList<>();
    //子item标记数据集合
    private List<List<Friend>> childList = new ArrayList<>();
    /**
     * Context used to build both dialogs and to start the chat, profile and dialer screens.
     */
    private Context mContext;
    //父item展开关闭指示器数组
    private SparseArray<ImageView> mIndicators;
    //状态监听器
    private OnGroupExpandedListener mOnGroupExpandedListener;

    /**
     * Starts with empty lists, so every count is zero until setData supplies data.
     */
    public FriendListAdapter(Context mContext) {
        this.mContext = mContext;
        mIndicators = new SparseArray<>();
    }

    /**
     * Keeps the passed lists themselves, not copies, and asks the list view to redraw; cList needs
     * an entry for every group in gList, in the same order.
     */
    public void setData(List<GroupFriend.Result> gList, List<List<Friend>> cList) {
        groupList = gList;
        childList = cList;
        notifyDataSetChanged();
    }

    /**
     * Same as the one-argument constructor but with the data given up front, under the same
     * pairing rule between the two lists.
     */
    public FriendListAdapter(Context context,
                             List<GroupFriend.Result> groupList,
                             List<List<Friend>> childList) {
        this.mContext = context;
        this.groupList = groupList;
        this.childList = childList;
        mIndicators = new SparseArray<>();
    }

    /**
     * 设置展开收回值监听器
     *
     * @param listener the listener
     */
    public void setOnGroupExpandedListener(OnGroupExpandedListener listener) {
        mOnGroupExpandedListener = listener;
    }

    /**
     * 设置指示器状态
     *
     * @param groupPosition 父选项下标
     * @param isExpanded    是否展开
     */
    public void setIndicatorState(int groupPosition, boolean isExpanded) {
        // Needs getGroupView to have run for this position first, since the ImageView comes from
        // mIndicators; expanded shows the "less" icon, collapsed the "more" icon.
        if (isExpanded) {
            mIndicators.get(groupPosition).setImageResource(R.mipmap.ic_expand_less);
        } else {
            mIndicators.get(groupPosition).setImageResource(R.mipmap.ic_expand_more);
        }
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    //返回当前父item下的子item个数
    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws IndexOutOfBoundsException if childList has fewer entries than groupList.
        return childList.get(groupPosition).size();
    }

    //获取当前父item的数据
    @Override
    public String getGroup(int groupPosition) {
        // Returns the group's name rather than the group object; the chat and profile clicks send
        // it as the groupName extra.
        return groupList.get(groupPosition).getGroupName();
    }

    //获取当前父item下当前子item的数据
    @Override
    public Friend getChild(int groupPosition, int childPosition) {

        return childList.get(groupPosition).get(childPosition);
    }


    @Override
    public long getGroupId(int groupPosition) {
        return groupList.get(groupPosition).getGroupId();
    }

    //获取当前子item的Id
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position within the group serves as the child id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    //获取当前父item的视图
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_friend_group_item, parent, false);
        TextView name = (TextView) ViewHolder.get(view, R.id.name);
        TextView num = (TextView) ViewHolder.get(view, R.id.num);
        ImageView indicator = (ImageView) ViewHolder.get(view, R.id.indicator);

        name.setText(groupList.get(groupPosition).getGroupName());
        // Shows how many friends the group holds, e.g. a group with 4 friends shows "4".
        num.setText(String.valueOf(getChildrenCount(groupPosition)));
        // Stores this row's indicator under its position, replacing any earlier one, so later
        // setIndicatorState calls reach the row built most recently.
        mIndicators.put(groupPosition, indicator);

        setIndicatorState(groupPosition, isExpanded);

        return view;
    }

    //获取当前父item下的子item的视图
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated here on every call as well.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_friend_item, parent, false);
        ImageView avatar_img = (ImageView) ViewHolder.get(view, R.id.avatar_img);
        TextView name = (TextView) ViewHolder.get(view, R.id.name);
        TextView title = (TextView) ViewHolder.get(view, R.id.title);
        TextView hospitalName = (TextView) ViewHolder.get(view, R.id.hospitalName);
        ImageView chat_btn = (ImageView) ViewHolder.get(view, R.id.chat_btn);
        ImageView phone_btn = (ImageView) ViewHolder.get(view, R.id.friend_phone_btn);
        Friend friend = childList.get(groupPosition).get(childPosition);

        // The avatar is requested by the friend's user id, with default_user_icon passed to the
        // helper.
        ImgHelper.startNetWork(friend.getUserId(), true, R.drawable.default_user_icon,
                avatar_img, true, true, true);

        // Final so that the anonymous click listeners below can capture it.
        final Friend aUser = friend;
        // The label falls back from nickname to name to remark name. E.g. an empty nickname and
        // name "A" shows "A". If all three are empty, the view keeps its layout text.
        if (!TextUtils.isEmpty(aUser.getNickName())) {
            name.setText(aUser.getNickName());
        } else if (!TextUtils.isEmpty(aUser.getName())) {
            name.setText(aUser.getName());
        } else if (!TextUtils.isEmpty(aUser.getRemarkName())) {
            name.setText(aUser.getRemarkName());
        }

        if (!TextUtils.isEmpty(aUser.getTitle())) {
            title.setText(aUser.getTitle());
        }

        // The hospitalName view shows the friend's name field when it is non-empty.
        if (!TextUtils.isEmpty(aUser.getName())) {
            hospitalName.setText(aUser.getName());
        }

        phone_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhone(aUser);
            }
        });
        chat_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ChatActivity.class);
                intent.putExtra("friend", aUser);
                // The group id becomes an int through its decimal text, e.g. 12L becomes "12" and
                // then 12; an id outside int range throws NumberFormatException here.
                intent.putExtra("groupId", Integer.valueOf(String.valueOf(getGroupId(groupPosition))));
                intent.putExtra("groupName", getGroup(groupPosition));
                mContext.startActivity(intent);
            }
        });
        avatar_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(mContext, FriendInfoActivity.class);
                mIntent.putExtra("userId", aUser.getUserId());
                mIntent.putExtra("isFromChat", true);

                int groupId = Integer.valueOf(String.valueOf(getGroupId(groupPosition)));
                String groupName = getGroup(groupPosition);
                // Group extras are added only for a non-negative id with a non-empty name; for id
                // -1 the profile screen gets just userId and isFromChat.
                if (groupId > -1 && !TextUtils.isEmpty(groupName)) {
                    mIntent.putExtra("groupId", groupId);
                    mIntent.putExtra("groupName", groupName);
                }

                mContext.startActivity(mIntent);
            }
        });
        // Tapping the name opens the same profile screen as the avatar, with the same extras.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent(mContext, FriendInfoActivity.class);
                mIntent.putExtra("userId", aUser.getUserId());
                mIntent.putExtra("isFromChat", true);

                int groupId = Integer.valueOf(String.valueOf(getGroupId(groupPosition)));
                String groupName = getGroup(groupPosition);
                if (groupId > -1 && !TextUtils.isEmpty(groupName)) {
                    mIntent.putExtra("groupId", groupId);
                    mIntent.putExtra("groupName", groupName);
                }

                mContext.startActivity(mIntent);
            }
        });

        return view;
    }

    //当前子item是否可选
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class GroupViewHolder {
        TextView name;
        TextView num;
        ImageView indicator;
    }

    private static class ChildViewHolder {
        TextView nick_name_tv;
        TextView des_tv;
        ImageView avatar_img;
    }

    /**
     * Collects the dialable numbers in the order telephone, mobile, short number, skipping empty
     * ones. A friend with only a mobile number gets a one-item menu, and a friend with none gets
     * an empty menu.
     */
    private void selectPhone(final Friend aUser) {
        List<String> data = new ArrayList<>();
        if (!TextUtils.isEmpty(aUser.getTelephone())) {
            data.add(aUser.getTelephone());
        }
        if (!TextUtils.isEmpty(aUser.getMobile())) {
            data.add(aUser.getMobile());
        }
        if (!TextUtils.isEmpty(aUser.getShortNumber())) {
            data.add(aUser.getShortNumber());
        }

        // The list is copied into an array because setItems takes an array and the click handler
        // indexes it by position.
        final String[] items = new String[data.size()];
        for (int i = 0; i < data.size(); i++) {
            items[i] = data.get(i);
        }

        // The title prefers the remark name and then the nickname, unlike the row label, which
        // tries the nickname first.
        String title = "";
        if (!TextUtils.isEmpty(aUser.getRemarkName())) {
            title = aUser.getRemarkName();
        } else if (!TextUtils.isEmpty(aUser.getNickName())) {
            title = aUser.getNickName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the tapped index into items, so the chosen number is passed on as
                // shown.
                final String phone = items[which];
                String title = "";
                if (!TextUtils.isEmpty(aUser.getRemarkName())) {
                    title = aUser.getRemarkName();
                } else if (!TextUtils.isEmpty(aUser.getNickName())) {
                    title = aUser.getNickName();
                }
                showDialog(title, phone);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * This is the confirmation step, showing the name above the number. Confirming dismisses the
     * dialog and opens the dialer, while cancelling only dismisses it.
     */
    private void showDialog(String name, final String phone) {
        // 提示窗口
        final SelfDialog selfDialog = new SelfDialog(mContext);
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
        // 显示两个按钮
        selfDialog.showTwoBtn();
    }

    /**
     * ACTION_DIAL only fills the number into the dialer; the user still places the call.
     */
    private void call(String phone) {
        //调用系统打电话界面
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // The new-task flag lets the dialer start even when mContext is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        Log.d(TAG, "onGroupExpanded() called with: groupPosition = [" + groupPosition + "]");
        // The listener is optional; without one, expansion is only logged.
        if (mOnGroupExpandedListener != null) {
            mOnGroupExpandedListener.onGroupExpanded(groupPosition);
        }
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        // Collapse is only logged and no listener is told.
        Log.d(TAG, "onGroupCollapsed() called with: groupPosition = [" + groupPosition + "]");
    }

}
