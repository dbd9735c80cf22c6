/*
 * Feeds an ExpandableListView from two string arrays: group titles and, per group, its child
 * titles. Group rows show the title, the child count and an expand arrow. The adapter keeps a map
 * from group position to the arrow view currently showing that group, so setIndicatorState can
 * flip the arrow from outside. onGroupExpanded forwards expansions to an optional listener.
 */
package com.zenlevio.im.ui.home.adapter;

import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.util.ViewHolder;

/**
 * ExpandableListView的适配器 over plain strings: group titles and, per group, its child titles.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = "ExpandableListAdapter";
    /**
     * Parallel to mChildren: mChildren[i] holds the child titles of mGroups[i].
     */
    private String[] mGroups;
    /**
     * May be null, shorter than mGroups or hold null entries; getChildrenCount reports 0 for any
     * such group.
     */
    private String[][] mChildren;
    //父item展开关闭指示器数组
    private SparseArray<ImageView> mIndicators = new SparseArray<>();
    //状态监听器
    private OnGroupExpandedListener mOnGroupExpandedListener;

    public ExpandableListAdapter(String[] groups, String[][] children) {
        // Both arrays are kept by reference, not copied.
        mGroups = groups;
        mChildren = children;
    }

    /**
     * 设置展开收回值监听器
     */
    public void setOnGroupExpandedListener(OnGroupExpandedListener listener) {
        mOnGroupExpandedListener = listener;
    }

    /**
     * 设置指示器状态. A group whose row has not been built yet is ignored.
     *
     * @param groupPosition 父选项下标
     * @param isExpanded    是否展开
     */
    public void setIndicatorState(int groupPosition, boolean isExpanded) {
        // The arrow view last bound to this group by getGroupView.
        ImageView indicator = mIndicators.get(groupPosition);
        if (indicator == null) {
            return;
        }
        // true shows ic_expand_less, false ic_expand_more.
        indicator.setImageResource(isExpanded ? R.mipmap.ic_expand_less : R.mipmap.ic_expand_more);
    }

    @Override
    public int getGroupCount() {
        // A null group array gives an empty list.
        return mGroups == null ? 0 : mGroups.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Example: with 3 groups and 2 child arrays, group 2 reports 0 children and shows 0 as its
        // count.
        if (mChildren == null || groupPosition >= mChildren.length || mChildren[groupPosition] == null) {
            return 0;
        }
        return mChildren[groupPosition].length;
    }

    @Override
    public String getGroup(int groupPosition) {
        // No bounds check here; the position must be below getGroupCount.
        return mGroups[groupPosition];
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return mChildren[groupPosition][childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are group positions and child ids are positions within their group, so
        // children of different groups share ids.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_friend_group_item, parent, false);
        }
        TextView name = ViewHolder.get(convertView, R.id.name);
        TextView num = ViewHolder.get(convertView, R.id.num);
        ImageView indicator = ViewHolder.get(convertView, R.id.indicator);
        name.setText(getGroup(groupPosition));
        // The count shown is getChildrenCount, so 0 for a group without a child array.
        num.setText(String.valueOf(getChildrenCount(groupPosition)));
        // A recycled row may still be registered for another group; drop that entry first.
        int old = mIndicators.indexOfValue(indicator);
        if (old >= 0) {
            mIndicators.removeAt(old);
        }
        // Example: a row built for group 4 reused for group 1 drops the entry for 4 and maps 1 to
        // it, so each arrow view belongs to one group at a time.
        mIndicators.put(groupPosition, indicator);
        // The arrow is set at once from the state the list passes in.
        setIndicatorState(groupPosition, isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Child rows use row_select_org and show only the child title.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_org, parent, false);
        }
        TextView title = ViewHolder.get(convertView, R.id.orgName);
        title.setText(getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Only logs the position before forwarding.
        Log.d(TAG, "onGroupExpanded() called with: groupPosition = [" + groupPosition + "]");
        // Only expansion is forwarded; a collapse is just logged.
        if (mOnGroupExpandedListener != null) {
            mOnGroupExpandedListener.onGroupExpanded(groupPosition);
        }
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        Log.d(TAG, "onGroupCollapsed() called with: groupPosition = [" + groupPosition + "]");
    }
}
