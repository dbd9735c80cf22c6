/*
 * Lists the child organizations of one contact organization and opens the notice detail screen for
 * a tapped entry. The parent ContactOrg arrives in the launching intent, initView stores it, and
 * loadData then reads its children from the local database into mList, which backs the adapter.
 * The list is loaded once in onCreate and not refreshed afterwards.
 */
package com.zenlevio.im.ui.work;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.home.NotifyDetailActivity;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class NotifyOrgDepManage extends BaseActivity implements View.OnClickListener {

    TextView center_tv;
    TextView back_btn;
    TextView line_web_btn;
    CustomRecyclerView notify_recycle_view;
    private ArrayList<ContactOrg> mList = new ArrayList<>();
    private NotifyAdapter notifyAdapter;
    ContactOrg contactOrg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_notify);
        Master.getInstance().addAty(this);
        // initView has to run before loadData, because it reads the contactOrg extra whose id
        // loadData needs.
        initView();
        loadData();
    }

    private void initView() {
        hideActionBar();
        // Expects a ContactOrg under "contactOrg"; loadData calls getId on it, so the extra has to
        // be present.
        contactOrg = (ContactOrg) getIntent().getSerializableExtra("contactOrg");
        notify_recycle_view = (CustomRecyclerView) findViewById(R.id.notify_recycle_view);
        center_tv = findViewById(R.id.center_tv);
        center_tv.setText("管理通知");
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        line_web_btn = findViewById(R.id.line_web_btn);
        line_web_btn.setOnClickListener(this);
        line_web_btn.setVisibility(View.GONE);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        notify_recycle_view.setLayoutManager(linearLayoutManager);
        notifyAdapter = new NotifyAdapter(mList);
        notify_recycle_view.setAdapter(notifyAdapter);
        notifyAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Passes the child's id and name under the same "orgId" and "name" keys used by
                // the organization notice list.
                ContactOrg org = mList.get(position);
                Bundle bundle = new Bundle();
                bundle.putInt("orgId",org.getId());
                bundle.putString("name",org.getName());
                openActivity(NotifyDetailActivity.class,bundle);
            }
        });
    }

    private void loadData() {
        mList.clear();
        // Fetches the organizations stored under the parent's id.
        List<ContactOrg> dbCoreDataList = Master.getInstance().dbCoreData.getContactOrgList(contactOrg.getId());
        // A null or empty result leaves the list empty, giving a blank screen rather than an
        // error.
        if (dbCoreDataList != null && dbCoreDataList.size() > 0) {
            mList.addAll(dbCoreDataList);
        }
        // Notifies after every load so the view matches mList, including when it is empty.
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

    private class NotifyAdapter extends BaseRecyclerAdapter<ContactOrg> {

        public NotifyAdapter(ArrayList<ContactOrg> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_notify_item, parent, false);
            return new NotifyViewHolder(v);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            // Each row shows only the organization name.
            ContactOrg org = obj.get(position);
            ((NotifyViewHolder) holder).setName(org.getName());
        }
    }

    private class NotifyViewHolder extends RecyclerView.ViewHolder {
        private TextView name;

        public NotifyViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
        }

        public void setName(String name) {
            this.name.setText(name);
        }
    }

}
