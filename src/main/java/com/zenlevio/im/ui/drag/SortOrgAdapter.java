/*
 * Shows a list of organization results as RecyclerView rows, each showing the entry's name. The
 * adapter keeps the list by reference, and refresh swaps it whole and redraws every row.
 */
package com.zenlevio.im.ui.drag;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.AllOrganization;

import java.util.List;

public class SortOrgAdapter extends RecyclerView.Adapter<SortOrgAdapter.ViewHolder> {

    private List<AllOrganization.Result> mList;
    private Context mContext;
    private LayoutInflater mLiLayoutInflater;

    public SortOrgAdapter(List<AllOrganization.Result> list, Context context) {
        mList = list;
        mContext = context;
        mLiLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Only the reference is replaced, so the adapter reads whatever the caller's list holds at
     * bind time; notifyDataSetChanged rebinds all rows without item animations.
     */
    public void refresh(List<AllOrganization.Result> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false applies item_linear's layout params while
        // leaving the RecyclerView to attach the row itself.
        ViewHolder viewHolder = new ViewHolder(mLiLayoutInflater.inflate(R.layout.item_linear, viewGroup, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.name.setText(mList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so null can be passed before data arrives.
        return mList == null ? 0 : mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        LinearLayout ll_item;
        LinearLayout ll_hidden;

        /**
         * Finds the row's views once per inflated row, so binding only sets text.
         */
        public ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
            ll_hidden = (LinearLayout) view.findViewById(R.id.ll_hidden);
        }
    }
}
