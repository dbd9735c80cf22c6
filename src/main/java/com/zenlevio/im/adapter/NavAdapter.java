/*
 * Shows a list of Nav entries as rows of names, each followed by an arrow except the last, which
 * is drawn gray with its arrow hidden. The caller supplies the list and a click listener. A tap on
 * a row's item_btn reports that row's position to the listener. selectPos starts at 0 and is
 * changed by setSelectPos or refreshCategoryUI, and refreshCategoryUI also rebinds every row.
 */
package com.zenlevio.im.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.Nav;
import com.zenlevio.im.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航链适配器
 */
public class NavAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<Nav> aList = new ArrayList<>();
    Context mContext;
    int selectPos = 0;//默认选中第一项
    private OnItemClickListener mOnItemClickListener;

    /**
     * Keeps a reference to the caller's list, not a copy, so later edits the caller makes to it
     * appear after a notify call rebinds the rows.
     */
    public NavAdapter(Context ctx, List<Nav> navs) {
        aList.clear();
        this.mContext = ctx;
        this.aList = navs;
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public int getSelectPos() {
        return selectPos;
    }

    public void setSelectPos(int selectPos) {
        this.selectPos = selectPos;
    }

    /**
     * Records pos as the selected position and calls notifyDataSetChanged, so every visible row is
     * rebound, not only the old and new selections.
     */
    public void refreshCategoryUI(final int pos) {
        selectPos = pos;
        notifyDataSetChanged();
    }

    public void setData(List<Nav> aList) {
        this.aList = aList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof NavItemHolder) {
            final Nav nav = aList.get(position);
            NavItemHolder navHolder = (NavItemHolder) viewHolder;
            navHolder.name.setText(nav.getName());
            // Default styling is applied on every bind because holders are recycled. A holder last
            // used for the final row would otherwise keep its gray text and hidden arrow.
            navHolder.name.setTextColor(mContext.getResources().getColor(R.color._20c786));
            navHolder.arrow_img.setVisibility(View.VISIBLE);
            // The last entry gets gray text and an INVISIBLE arrow, which keeps its space in the
            // layout. With three entries, positions 0 and 1 get the _20c786 color and an arrow
            // while position 2 does not. A single entry is itself the last.
            if (position == aList.size() - 1) {
                navHolder.arrow_img.setVisibility(View.INVISIBLE);
                navHolder.name.setTextColor(mContext.getResources().getColor(R.color.gray));
            }
            navHolder.item_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return aList.size() > 0 ? aList.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.aty_org_item, viewGroup, false);
        return new NavItemHolder(view);
    }


    class NavItemHolder extends RecyclerView.ViewHolder {
        TextView name;
        RelativeLayout item_btn;
        ImageView arrow_img;

        NavItemHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            item_btn = view.findViewById(R.id.item_btn);
            arrow_img = view.findViewById(R.id.arrow_img);
        }
    }
}
