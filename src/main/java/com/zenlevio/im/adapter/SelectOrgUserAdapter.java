/*
 * Shows OrgUser entries by nickname in the row_select_org layout and reports a tap on a row to the
 * registered OnItemClickListener with its position. refresh swaps in a new list reference and
 * rebinds every row. No selection or checkbox state is kept here.
 */
package com.zenlevio.im.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.OrgUser;
import com.zenlevio.im.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织架构适配器
 */
public class SelectOrgUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<OrgUser> mList = new ArrayList<OrgUser>();
    private OnItemClickListener onItemClickListener;

    /**
     * Stores the caller's list, not a copy, and builds the inflater once for reuse in
     * onCreateViewHolder.
     */
    public SelectOrgUserAdapter(Context context, List<OrgUser> data) {
        this.mContext = context;
        this.mList = data;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Points the adapter at the new list and calls notifyDataSetChanged, so every visible row is
     * rebound and its click position is captured again.
     */
    public void refresh(List<OrgUser> list) {
        this.mList = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mList.size() != 0 ? mList.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = mInflater.inflate(R.layout.row_select_org, viewGroup, false);
        return new OrgHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof OrgHolder) {
            // Stops before mList.get when the list is empty.
            if (mList.size() == 0) return;
            final OrgUser orgUser = mList.get(position);
            OrgHolder orgHolder = (OrgHolder) viewHolder;
            orgHolder.orgName.setText(orgUser.getNickname());
            orgHolder.item_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are dropped while no listener is registered. The position is the final
                    // parameter captured at bind time.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
        }


    }

    /**
     * Ids equal positions, so they change when entries shift.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    class OrgHolder extends RecyclerView.ViewHolder {

        TextView orgName;
        RelativeLayout item_rl;

        OrgHolder(View view) {
            super(view);
            orgName = view.findViewById(R.id.orgName);
            item_rl = view.findViewById(R.id.item_rl);
        }
    }
}
