/*
 * Lists the logged-in user's organisations with pull-to-refresh and opens FriendCircleActivity for
 * the tapped one, with its name as "title" and its id as "orgId". initView creates the adapter and
 * list view that loadData needs, so it runs first when the view is created. loadData runs again on
 * each pull-down and refills mList, the list the adapter holds.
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
import com.zenlevio.im.ui.contact.FriendCircleActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录
 */
public class FriendCircleFragment extends EasyFragment {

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
        // Only a pull-down triggers a reload; onPullUpToRefresh just ends the refresh state.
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
                //根据点击直接显示详细信息
                Org org = (Org)parent.getItemAtPosition(position);
                Bundle bundle = new Bundle();
                // The tapped item is resolved through the list's adapter, so header rows do not
                // shift it, and its name and id go into the intent extras.
                bundle.putString("title", org.getName());
                bundle.putInt("orgId", org.getId());
                Intent intent = new Intent(getActivity(), FriendCircleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        // Clearing before adding means the rows match the latest query, with no duplicates from
        // earlier loads.
        mList.clear();
        mList.addAll(Master.getInstance().dbCoreData.getLoginOrgList(-1));
        mAdapter.refresh(mList);
        // The refresh indicator is closed 500 ms later on the view's thread, after the reload has
        // already finished synchronously.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.onRefreshComplete();
            }
        }, 500);
    }
}
