/*
 * Binds a list of organization users to rows inflated from item_linear and shows each user's name.
 * It keeps the list reference from the constructor or from refresh as is, so when a caller
 * reorders that same list and notifies the adapter, the new order is what gets bound.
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
import com.zenlevio.im.bean.OrganizationUser;

import java.util.List;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    private LayoutInflater mLiLayoutInflater;
    private List<OrganizationUser.Result> mList;
    private Context mContext;

    public MyAdapter(List<OrganizationUser.Result> mData, Context mContext) {
        this.mList = mData;
        this.mContext = mContext;
        mLiLayoutInflater = LayoutInflater.from(mContext);
    }



    /**
     * Swaps the held reference, not the contents, then rebinds all rows. Passing null results in
     * zero rows.
     */
    public void refresh(List<OrganizationUser.Result> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(mLiLayoutInflater.inflate(R.layout.item_linear, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position comes from the adapter and stays below getItemCount, so it indexes mList
        // directly.
        holder.name.setText(mList.get(position).getName());
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return mList == null ? 0 : mList.size();
    }


    /**
     * Caches the name text and the two layouts found by id in each inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        LinearLayout ll_item;
        LinearLayout ll_hidden;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            ll_item = (LinearLayout) itemView.findViewById(R.id.ll_item);
            ll_hidden = (LinearLayout) itemView.findViewById(R.id.ll_hidden);

        }
    }
}
