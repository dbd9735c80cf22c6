/*
 * Lists the message hub entries in a plain ListView: one row per organisation of the login user,
 * then a friends row and a system row. onResume rebuilds mOrgs and the adapter rows each time the
 * tab comes back. The click handler maps a row position back onto that same layout, so the two
 * must keep the same order: organisations first, then friends, then system.
 */
package com.zenlevio.im.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.ui.base.EasyFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The first tab: the entries to the message hubs, one per organisation of the login user, then
 * the friends' and the system messages.
 */
public class MessageFragment extends EasyFragment {
    /**
     * Filled in onResume; any row position below its size is an organisation row.
     */
    private List<Org> mOrgs = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean created) {
        // The list and adapter are set up only when created is true; on any other call nothing
        // here runs.
        if (!created) {
            return;
        }
        ListView list = (ListView) findViewById(R.id.message_entry_list);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example with two organisations: positions 0 and 1 open HospitalMsgActivity, 2
                // opens the friends screen and 3 the system screen.
                if (position < mOrgs.size()) {
                    Org org = mOrgs.get(position);
                    Intent intent = new Intent(getActivity(), HospitalMsgActivity.class);
                    intent.putExtra("orgId", org.getId());
                    intent.putExtra("roomId", org.getRoomId());
                    intent.putExtra("uniqueId_level0", org.getUniqueId());
                    intent.putExtra("name", org.getName());
                    startActivity(intent);
                } else if (position == mOrgs.size()) {
                    openActivity(FriendNearlyMsgActivity.class);
                } else {
                    openActivity(SysNearlyMsgActivity.class);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, and the rows are rebuilt from scratch after clear, so no entry
        // is listed twice.
        mOrgs = Master.getInstance().dbCoreData.getLoginOrgList(-1);
        mAdapter.clear();
        for (Org org : mOrgs) {
            mAdapter.add(org.getName());
        }
        mAdapter.add(getString(R.string.message_friends));
        mAdapter.add(getString(R.string.message_system));
    }
}
