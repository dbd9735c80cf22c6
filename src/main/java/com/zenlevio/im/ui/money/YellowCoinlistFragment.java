/*
 * Shows a paged list of the logged-in user's orders, fetched twenty at a time from the order-list
 * endpoint. onCreate prepares the backing list, adapter, user and resources, onCreateView wires
 * the pull-to-refresh list through initView, and onResume starts a first-page load. requestData
 * posts the page request, and its callback replaces or appends rows in orderInfoList, which
 * CoinAdpter reads directly for both row count and row content. Pull-down and pull-up loads share
 * the page counter mPageIndex: pull-down resets it and pull-up continues from it.
 */
package com.zenlevio.im.ui.money;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.OrderInfo;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.volley.ArrayResult;

import java.util.ArrayList;
import java.util.List;

public class YellowCoinlistFragment extends EasyFragment {
    private BaseActivity baseActivity;
    private Resources mRs;
    private Context mContext;
    private CoinAdpter mAdapter;
    /**
     * Rows shown by the adapter; only the success callback in requestData changes it.
     */
    private List<OrderInfo> orderInfoList;
    private PullToRefreshListView mPullToRefreshListView;
    public LoginUser mLoginUser;
    /**
     * Next page to request, counting from 1; it advances only after a non-empty page arrives.
     */
    private int mPageIndex = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderInfoList = new ArrayList<OrderInfo>();
        // The user is read once here, so every request reuses this user's id.
        mLoginUser = Master.getInstance().mLoginUser;
        mAdapter = new CoinAdpter();
        mContext = getActivity();
        // The cast requires the host activity to be a BaseActivity, whose resources and mConfig
        // are used later.
        baseActivity = (BaseActivity) getActivity();
        mRs = baseActivity.getResources();
    }

    private void initView() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
        // Pull-down reloads from page one, and pull-up fetches the next page.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestData(false);
            }
        });
        mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderInfo orderInfo = orderInfoList.get((int) parent.getItemIdAtPosition(position));
            }
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // mPullToRefreshListView is assigned only in initView, so the view must exist before this
        // runs. The refreshing state stays visible until the request callback calls
        // onRefreshComplete.
        this.mPullToRefreshListView.setRefreshing();
        requestData(true);
    }

    /**
     * Builds the body from the token, user id, fixed page size 20 and current page, then posts it.
     * Example: after pages 1 and 2 have loaded, mPageIndex is 3, so pull-up asks for page 3, while
     * pull-down asks for page 1 and replaces the rows once data arrives.
     */
    private void requestData(final boolean isPullDwonToRefersh) {
        // 如果是下拉刷新，则页码是第一页
        if (isPullDwonToRefersh) {
            mPageIndex = 1;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", mLoginUser.getUserId());
        jsonObject.put("pageSize", "20");
        jsonObject.put("pageIndex", mPageIndex);
        ArrayAsyncHttpClient<OrderInfo> arrayAsyncHttpClient = new ArrayAsyncHttpClient<OrderInfo>();
        arrayAsyncHttpClient.post(baseActivity.mConfig.GET_ORDER_LIST, jsonObject.toJSONString(),
                new ArrayAsyncHttpClient.Listener<OrderInfo>() {
                    @Override
                    public void onFailure(int code, String msg) {
                        // On failure only the spinner stops; the rows and the page index stay as
                        // they were.
                        mPullToRefreshListView.onRefreshComplete();
                    }

                    @Override
                    public void onSuccess(int code, ArrayResult<OrderInfo> mArrayResult) {
                        // A non-zero code skips the list update but still ends the refresh below.
                        if (code == 0) {
                            List<OrderInfo> list = mArrayResult.getData();
                            // An empty page neither clears the rows nor advances mPageIndex, so a
                            // later pull-up asks for the same page again.
                            if (list == null || list.size() == 0) {
                                mAdapter.notifyDataSetChanged();
                                mPullToRefreshListView.onRefreshComplete();
                                return;
                            }
                            // Clearing happens only once new rows have arrived, so a pull-down
                            // keeps the old rows visible until then.
                            if (isPullDwonToRefersh) {
                                orderInfoList.clear();
                            }
                            if (list != null && list.size() > 0) {
                                // Advancing here makes the next pull-up request the page after the
                                // one just appended.
                                mPageIndex++;
                                orderInfoList.addAll(list);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        mPullToRefreshListView.onRefreshComplete();
                    }
                }, OrderInfo.class);

    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean fromCreate) {
        initView();
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.activity_coin_list;
    }

    /**
     * Adapter over orderInfoList: the count is the list size, and each row binds the order at the
     * same position.
     */
    class CoinAdpter extends BaseAdapter {
        @Override
        public int getCount() {
            return orderInfoList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Only new rows inflate the layout and cache their three text views; recycled rows
            // reuse the holder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_coin_yellow, parent, false);
                vh = new ViewHolder();
                vh.info = (TextView) convertView.findViewById(R.id.info);
                vh.time = (TextView) convertView.findViewById(R.id.time);
                vh.status = (TextView) convertView.findViewById(R.id.status);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            OrderInfo OrderInfo = orderInfoList.get(position);
            // The pay_info format string is filled with the counter first and the money second.
            vh.info.setText(String.format(mRs.getString(R.string.pay_info), OrderInfo.getCounter(), OrderInfo.getMoney()));
            vh.time.setText(OrderInfo.getCreatetime());
            // Status 1 shows the success text; any other value shows the failed text.
            vh.status.setText(OrderInfo.getStatus() == 1 ? R.string.pay_status_success : R.string.pay_status_failed);
            return convertView;
        }

        class ViewHolder {
            TextView info;
            TextView time;
            TextView status;
        }
    }
}
