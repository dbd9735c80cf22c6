package com.zenlevio.im.view.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A RecyclerView adapter over a list, with an item click listener; subclasses build and bind the rows.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A row was clicked.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, View v);

        /**
         * The position-only form, called by subclasses that keep their own listener field.
         */
        default void onItemClick(int position) {
            onItemClick(position, null);
        }
    }

    protected List<T> obj;
    private OnItemClickListener mOnItemClickListener;

    public BaseRecyclerAdapter(List<T> list) {
        obj = list;
    }

    public abstract RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType);

    public abstract void onBindVH(RecyclerView.ViewHolder holder, int position);

    /**
     * Shows this list (kept by reference, not copied).
     */
    public void setData(List<T> list) {
        obj = list;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Takes the app's position-only listener; goes through setOnItemClickListener(OnItemClickListener),
     * so a subclass that overrides that one receives it.
     */
    public void setOnItemClickListener(final com.zenlevio.im.listener.OnItemClickListener listener) {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateVH(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // set before onBindVH so that a subclass's own click on the row wins
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (mOnItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(pos, v);
                }
            }
        });
        onBindVH(holder, position);
    }

    @Override
    public int getItemCount() {
        return obj == null ? 0 : obj.size();
    }
}
