package com.zenlevio.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.util.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录机构列表适配器: one row per organisation of the login user, showing its name.
 */
public class AddressListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Org> mList;

    /**
     * Keeps the caller's list itself, not a copy; a null list counts as empty.
     */
    public AddressListAdapter(Context context, List<Org> list) {
        mInflater = LayoutInflater.from(context);
        mList = list != null ? list : new ArrayList<Org>();
    }

    public void refresh(List<Org> list) {
        mList = list != null ? list : new ArrayList<Org>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * Returns the Org, which the list's item click reads back through getItemAtPosition.
     */
    @Override
    public Org getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_select_org, parent, false);
        }
        TextView orgName = ViewHolder.get(convertView, R.id.orgName);
        orgName.setText(mList.get(position).getName());
        return convertView;
    }
}
