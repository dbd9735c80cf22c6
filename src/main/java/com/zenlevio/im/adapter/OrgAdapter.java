/*
 * Binds a list of ContactOrg entries to row_select_org rows that show each entry's name. A tap on
 * a row's item_rl is forwarded to the registered OnItemClickListener with that row's position.
 * setContactOrg replaces the list wholesale and rebinds every row.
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
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织架构适配器
 */
public class OrgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<ContactOrg> mList = new ArrayList<ContactOrg>();
    private OnItemClickListener onItemClickListener;

    /**
     * Holds the caller's list by reference and creates the inflater once, so onCreateViewHolder
     * can reuse it for each row.
     */
    public OrgAdapter(Context context, List<ContactOrg> data) {
        this.mContext = context;
        this.mList = data;
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setContactOrg(List<ContactOrg> mList) {
        this.mList = mList;
        notifyDataSetChanged();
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
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof OrgHolder) {
            // Stops binding before mList.get is reached when the list is empty.
            if (mList.size() == 0) return;
            ContactOrg contactOrg = mList.get(position);
            OrgHolder orgHolder = (OrgHolder) viewHolder;
            orgHolder.orgName.setText(contactOrg.getName());

            orgHolder.item_rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while no listener is set. The position passed is the one
                    // captured at bind time, so it changes only when the row is bound again.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position);
                    }
                }
            });
        }
    }

    /**
     * Ids are the positions themselves, so an entry's id changes whenever entries before it are
     * added or removed.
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
