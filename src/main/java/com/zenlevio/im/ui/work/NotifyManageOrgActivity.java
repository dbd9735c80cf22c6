/*
 * Lists the organizations whose notices the user manages, and opens the notice detail screen for a
 * tapped one. The id list stored in UserSp is matched against the logged-in user's organizations
 * from the local database, and the matches fill mList, which backs the adapter. The list is
 * rebuilt in onStart, so it is refreshed each time the screen becomes visible again. A finish
 * broadcast closes the screen while the receiver is registered, between onCreate and onDestroy.
 */
package com.zenlevio.im.ui.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.home.NotifyDetailActivity;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class NotifyManageOrgActivity extends BaseActivity implements View.OnClickListener {

    TextView center_tv;
    TextView back_btn;
    TextView line_web_btn;
    CustomRecyclerView notify_recycle_view;
    /**
     * Filled in place by loadData; the adapter was built over this list, and a tap indexes it by
     * position.
     */
    private ArrayList<Org> mList = new ArrayList<>();
    private NotifyAdapter notifyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_notify);
        Master.getInstance().addAty(this);
        initView();
        if (mFinishReceiver != null) {
            registerReceiver(mFinishReceiver, MsgBroadcast.finishFilter());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFinishReceiver != null) {
            unregisterReceiver(mFinishReceiver);
        }
    }

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };

    @Override
    protected void onStart() {
        // Reloading here rather than only in onCreate means that coming back from the detail
        // screen shows the current stored ids.
        super.onStart();
        requestData();
    }

    private void initView() {
        hideActionBar();
        notify_recycle_view = (CustomRecyclerView) findViewById(R.id.notify_recycle_view);
        center_tv = findViewById(R.id.center_tv);
        center_tv.setText("管理通知");
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        line_web_btn = findViewById(R.id.line_web_btn);
        line_web_btn.setOnClickListener(this);
        // The web button from the shared layout is not used on this screen, so it is hidden.
        line_web_btn.setVisibility(View.GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        notify_recycle_view.setLayoutManager(linearLayoutManager);
        notifyAdapter = new NotifyAdapter(mList);
        notify_recycle_view.setAdapter(notifyAdapter);
        notifyAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // The detail screen receives the organization's id under "orgId" and its name
                // under "name".
                Org org = mList.get(position);
                Bundle bundle = new Bundle();
                bundle.putInt("orgId",org.getId());
                bundle.putString("name",org.getName());
                openActivity(NotifyDetailActivity.class,bundle);
            }
        });
    }

    protected void requestData() {
        loadData();
    }

    private void loadData() {
        // Clearing first means the list ends up empty whenever no stored id matches, because the
        // later copy runs only when there are matches.
        mList.clear();
        List<Org> dbCoreDataList = Master.getInstance().dbCoreData.getLoginOrgList(-1);

        List<Org> dbList = new ArrayList<>();
        // The stored value is a JSON array of organization ids; with the empty default nothing is
        // parsed and no rows are shown.
        String notifyManageStr = UserSp.getInstance(this).getManageNotice("");
        if (!TextUtils.isEmpty(notifyManageStr)) {
            List<Integer> array = JSONArray.parseArray(notifyManageStr, Integer.class);
            // Output order follows the stored ids, not the database order: with stored [3,1] and
            // organizations 1, 2 and 3, the rows show 3 and then 1. Ids with no matching
            // organization are skipped, and a repeated id gives a repeated row.
            for (Integer id : array) {
                for (Org org : dbCoreDataList) {
                    // equals compares the boxed stored id with the organization id by value, and
                    // break stops at the first match.
                    if (id.equals(org.getId())) {
                        dbList.add(org);
                        break;
                    }
                }
            }
        }
        if (dbList.size() > 0) {
            mList.clear();
            mList.addAll(dbList);
        }
        // The adapter is notified even when the list stayed empty, so rows from a previous load
        // disappear.
        notify_recycle_view.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_btn:
                finish();
                break;
        }
    }

    private class NotifyAdapter extends BaseRecyclerAdapter<Org> {

        public NotifyAdapter(ArrayList<Org> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_notify_item, parent, false);
            return new NotifyViewHolder(v);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            // Reads the row from the base adapter's obj list and sets only the name text.
            Org org = obj.get(position);
            ((NotifyViewHolder) holder).setName(org.getName());
        }
    }

    private class NotifyViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView num;

        public NotifyViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            num = (TextView) itemView.findViewById(R.id.num);
        }

        public void setName(String name) {
            this.name.setText(name);
        }

        public void setNum(String num) {
            this.num.setText(num);
        }
    }

}
