/*
 * Shows the logged-in user's organisations in a pull-to-refresh list and opens OrgActivity for the
 * tapped one. initView must run before loadData, because loadData uses the adapter and list view
 * that initView creates. Both run once when the view is created, and loadData runs again on each
 * pull-down. mList is the one backing list handed to the adapter, and every load refills it in
 * place.
 */
package com.zenlevio.im.ui.addressbook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.adapter.AddressListAdapter;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.contact.OrgActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录
 */
public class AddressListFragment extends EasyFragment {

    private List<Org> mList = new ArrayList<>();// 数据源
    private AddressListAdapter mAdapter;// 适配器
    private PullToRefreshListView mPullToRefreshListView;//下拉刷新

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.layout_pullrefresh_list_group_chat_fragment;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean viewCreated) {
        if (viewCreated) {
            initView();
            loadData();
        }
    }


    private void initView() {
        mAdapter = new AddressListAdapter(getActivity(), mList);
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullToRefreshListView.setAdapter(mAdapter);
        mPullToRefreshListView.setShowIndicator(false);
        // Only a pull from the top starts a refresh, which reloads the list; the pull-up handler
        // below just ends any refresh state without loading.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //加载数据
                loadData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPullToRefreshListView.onRefreshComplete();
            }
        });
        mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the list's own adapter rather than from mList by index, so
                // the position is resolved including any header rows. Its name becomes the "title"
                // extra and its id the "orgId" extra of the OrgActivity intent.
                Org org = (Org)parent.getItemAtPosition(position);
                Bundle bundle = new Bundle();
                bundle.putString("title",org.getName());
                bundle.putInt("orgId", org.getId());
                Intent intent = new Intent(getActivity(), OrgActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        // Clearing first means a null or empty query result leaves an empty list rather than the
        // previous rows.
        mList.clear();
        List<Org> orgs = Master.getInstance().dbCoreData.getLoginOrgList(-1);
        if(orgs!=null && orgs.size()>0) {
            mList.addAll(orgs);
        }
        mAdapter.refresh(mList);
        // The pull-to-refresh indicator is closed 500 ms later on the view's thread, after the
        // synchronous reload has already finished.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.onRefreshComplete();
            }
        }, 500);
    }
}
