/*
 * Shows popular public messages for the default city in a pull-to-refresh grid, paged by an index
 * the fragment keeps itself. The first load runs once, from onResume, and acts as a pull-down. A
 * pull-down resets the page index to zero and replaces the grid's contents. A pull-up requests the
 * current index and appends. The index moves forward only after a response that parses as a
 * success. Tapping a cell opens the message's detail screen.
 */
package com.zenlevio.im.ui.find;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Area;
import com.zenlevio.im.bean.circle.PublicMessage;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.circle.PMsgDetailActivity;
import com.zenlevio.im.util.DisplayUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ArrayResult;
import com.zenlevio.im.volley.Result;
import com.zenlevio.im.volley.StringJsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HotestFragment extends EasyFragment {
    private BaseActivity mActivity;
    private PullToRefreshGridView mPullToRefreshGridView;
    private FindAdapter mAdapter;
    /**
     * Page index for the next request. A pull-down resets it to 0 and each successful response
     * adds one.
     */
    private int mPageIndex = 0;
    /**
     * Makes sure onResume starts the automatic load only once for each fragment instance.
     */
    private boolean mNeedUpdate = true;
    private List<PublicMessage> mMessages = new ArrayList<>();

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_find_inner;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean createView) {
        // Views are built only when createView is true, so the grid and its listeners are set up
        // once.
        if (createView) {
            initView();
        }
    }

    private void initView() {
        mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_view);
        mAdapter = new FindAdapter(mMessages, getActivity());
        mPullToRefreshGridView.getRefreshableView().setAdapter(mAdapter);
        View mEmptyView = LayoutInflater.from(getActivity())
                .inflate(R.layout.layout_list_empty_view, null);
        mPullToRefreshGridView.setEmptyView(mEmptyView);
        mPullToRefreshGridView.setShowIndicator(false);
        // 15 dp is converted to pixels for the left, top and right padding. The bottom padding is
        // a raw 5 pixels.
        int mPadding = DisplayUtil.dip2px(getActivity(), 15);
        mPullToRefreshGridView.getRefreshableView().setPadding(mPadding,
                mPadding, mPadding, 5);

        mPullToRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                requestData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                requestData(false);
            }
        });

        mPullToRefreshGridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id is used as the index into mMessages, so this relies on the
                // adapter reporting ids that match list positions.
                long itemId = parent.getItemIdAtPosition(position);
                PublicMessage pMsg = mMessages.get((int) itemId);
                Intent intent = new Intent(getActivity(), PMsgDetailActivity.class);
                intent.putExtra("public_message", pMsg);
                startActivity(intent);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNeedUpdate) {
            mNeedUpdate = false;
            // Posted to the grid's queue, so setRefreshing and the request run after the current
            // lifecycle callback returns.
            mPullToRefreshGridView.post(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshGridView.setRefreshing();
                    requestData(true);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // requestData uses mActivity for its config and its request queue, so this must run before
        // the first request. onActivityCreated comes before onResume in the fragment lifecycle.
        mActivity = (BaseActivity) getActivity();
    }

    private void requestData(final boolean isPullDwonToRefersh) {
        if (isPullDwonToRefersh) {
            mPageIndex = 0;
        }
        HashMap<String, String> params = new HashMap<>();
        // Example: a pull-down sends 0; after it succeeds the index is 1, so the next pull-up
        // sends 1.
        params.put("pageIndex", mPageIndex + "");
        Area defaultCity = Area.getDefaultCity();
        if (defaultCity != null) {
            // Results are filtered by the default city's id, or by 0 when no default city is set.
            params.put("cityId", String.valueOf(defaultCity.getId()));
        } else {
            params.put("cityId", "0");
        }
        StringJsonArrayRequest<PublicMessage> request = new StringJsonArrayRequest<PublicMessage>(
                mActivity.mConfig.CIRCLE_MSG_HOT,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error shows a toast and stops the indicator. The page index
                        // and the grid stay as they were.
                        ToastUtil.showErrorNet(getActivity());
                        mPullToRefreshGridView.onRefreshComplete();
                    }
                },
                new StringJsonArrayRequest.Listener<PublicMessage>() {

                    @Override
                    public void onResponse(ArrayResult<PublicMessage> response) {
                        // Only a response that this parser accepts changes the page index or the
                        // messages.
                        if (Result.defaultParser(getActivity(), response,
                                true)) {
                            // The increment happens before the clear. A refresh has already set
                            // the index to 0, so after success it is 1.
                            mPageIndex++;
                            if (isPullDwonToRefersh) {
                                mMessages.clear();
                            }
                            List<PublicMessage> pms = response.getData();
                            if (pms != null && pms.size() > 0) {
                                mMessages.addAll(pms);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        // The indicator stops whether or not parsing succeeded.
                        mPullToRefreshGridView.onRefreshComplete();
                    }

                }, PublicMessage.class, params);
        // The request is handed to the host activity's queue, which sends it.
        mActivity.addDefaultRequest(request);
    }
}
