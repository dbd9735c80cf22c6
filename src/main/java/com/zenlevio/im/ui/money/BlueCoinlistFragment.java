/*
 * Shows the user's paged coin transaction history in a pull-to-refresh list and fetches twenty
 * records per request from the server. Pulling down resets the page counter to 1 and replaces the
 * rows, while pulling up asks for the next page and appends it. The shared coinList backs the
 * adapter, and each successful non-empty response advances mPageIndex so the next pull-up moves on
 * a page. Each row maps the record's numeric type to a label and shows type 6 as a deduction and
 * every other type as a gain. Fields are set in onCreate before onCreateView calls initView, which
 * starts the first load.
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
import com.zenlevio.im.bean.Coin;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.volley.ArrayResult;

import java.util.ArrayList;
import java.util.List;

public class BlueCoinlistFragment extends EasyFragment {

    /**
     * Rows read by the adapter; cleared only by a successful non-empty pull-down response and
     * appended to otherwise.
     */
    private List<Coin> coinList;
    public LoginUser mLoginUser;
    private PullToRefreshListView mPullToRefreshListView;
    private CoinAdpter mAdapter;
    private Context mContext;
    private BaseActivity baseActivity;
    private Resources mRs;


    /**
     * Numeric type codes carried in each Coin record; getStringByTpye maps them to labels and the
     * adapter treats code 6 as a spend.
     */
    private final int COIN_TYPE_INVITE_FRIEND = 1;
    private final int COIN_TYPE_COMPLETE_PROFILE = 2;
    private final int COIN_TYPE_POST        = 3;
    private final int COIN_TYPE_COMMENT     = 4;
    private final int COIN_TYPE_CHAT        = 5;
    private final int COIN_TYPE_EXCHANGE    = 6;

    /**
     * One-based page number sent with the next request; reset to 1 on pull-down and incremented
     * only after a page that returned records.
     */
    private int mPageIndex = 1;

    /**
     * Runs before the view exists, so the adapter and list are ready when initView binds them; the
     * cast assumes the host is a BaseActivity, whose resources and config are used later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        coinList = new ArrayList<>();
        mLoginUser = Master.getInstance().mLoginUser;
        mAdapter = new CoinAdpter();
        mContext = getActivity();
        baseActivity = (BaseActivity) getActivity();

        mRs = baseActivity.getResources();
    }

    /**
     * Binds the adapter to the inner ListView, wires pull-down to a reset load and pull-up to a
     * next-page load, then starts the first load as a pull-down.
     */
    private void initView() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        mPullToRefreshListView.getRefreshableView().setAdapter(mAdapter);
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
                Coin coin = coinList.get((int) parent.getItemIdAtPosition(position));
            }
        });
        requestData(true);
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the JSON body from the token, user id, page size 20 and the current page, then posts
     * it asynchronously; the listener runs later and ends the refresh spinner on each of its
     * paths.
     */
    private void requestData(boolean isPullDwonToRefersh){

        // Example: after two pages are loaded mPageIndex is 3; a pull-down sets it back to 1, so
        // the list restarts from the first page.
        if (isPullDwonToRefersh) {
            mPageIndex = 1;
        }

        JSONObject json = new JSONObject();
        json.put("accessToken", Master.getInstance().mAccessToken);
        json.put("userId", mLoginUser.getUserId());
        json.put("pageSize","20");
        json.put("pageIndex", mPageIndex);
        // 从网络中获取数据
        ArrayAsyncHttpClient.Listener<Coin> listener = new ArrayAsyncHttpClient.Listener<Coin>() {

            // Only stops the refresh animation; the rows and the page counter stay as they were,
            // so a retry asks for the same page.
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                mPullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onSuccess(int statusCode, ArrayResult<Coin> response) {
                // 加入并通知刷新
                if (0 == statusCode) {
                    List<Coin> list = response.getData();
                    // An empty page leaves coinList untouched even on pull-down and does not
                    // advance the page, so pulling up at the end keeps asking for the same page.
                    if (null  == list || 0 == list.size()) {
                        mAdapter.notifyDataSetChanged();
                        mPullToRefreshListView.onRefreshComplete();
                        return;
                    }
                    // Clearing happens only after data has arrived, so a failed or empty refresh
                    // keeps the old rows on screen.
                    if (isPullDwonToRefersh) {
                        coinList.clear();
                    }
                    if (list != null && list.size() > 0) {
                        mPageIndex++;
                        coinList.addAll(list);
                    }
                    mAdapter.notifyDataSetChanged();
                }
                // Runs for any status code, including non-zero ones that leave the data unchanged.
                mPullToRefreshListView.onRefreshComplete();
            }
        };

        new ArrayAsyncHttpClient<Coin>().post(
                baseActivity.mConfig.USER_COINLIST,
                json.toJSONString(),
                listener,
                Coin.class);
    }

    /**
     * Reads straight from coinList, so notifyDataSetChanged has to follow each change to that
     * list.
     */
    class CoinAdpter extends BaseAdapter {
        @Override
        public int getCount() {
            return coinList.size();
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder = null;
            // Recycles row views; the ViewHolder stored in the tag spares reused rows the three
            // findViewById lookups.
            if (view == null){
                view = LayoutInflater.from(mContext).inflate(R.layout.item_coin,viewGroup,false);
                viewHolder = new ViewHolder();
                viewHolder.action    = (TextView) view.findViewById(R.id.action);
                viewHolder.time    = (TextView) view.findViewById(R.id.time);
                viewHolder.coinCount    = (TextView) view.findViewById(R.id.coinCount);

                view.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) view.getTag();
            }

            Coin item = coinList.get(i);
            viewHolder.action.setText(getStringByTpye(item.getCoinType()));
            // createTime arrives as a string and is parsed to an int before TimeUtils formats it.
            viewHolder.time.setText(TimeUtils.sk_time_f_long_2_str(Integer.parseInt(item.getCreateTime())));
            // Example: a type 6 record with count 50 shows "-50蓝币", while a type 3 record with
            // count 50 shows "+50蓝币".
            if (item.getCoinType() == COIN_TYPE_EXCHANGE){
                viewHolder.coinCount.setText("-"+item.getCoinCount() +"蓝币");
            }else{
                viewHolder.coinCount.setText("+"+item.getCoinCount() + "蓝币");
            }
            return view;
        }

        class ViewHolder {
            TextView action;
            TextView time;
            TextView coinCount;
        }
    }

    /**
     * Returns the label string for a known type code; any other code yields an empty string, so
     * that row's action text is blank.
     */
    private String getStringByTpye(int type){

        switch (type){
            case COIN_TYPE_INVITE_FRIEND:
                return mRs.getString(R.string.money_title4);
            case COIN_TYPE_COMPLETE_PROFILE:
                return mRs.getString(R.string.money_title5);
            case COIN_TYPE_POST:
                return mRs.getString(R.string.money_title1);
            case COIN_TYPE_COMMENT:
                return mRs.getString(R.string.money_title2);
            case COIN_TYPE_CHAT:
                return mRs.getString(R.string.money_title3);
            case COIN_TYPE_EXCHANGE:
                return mRs.getString(R.string.money_title6);
        }
        return "";
    }

    /**
     * Builds the list view and starts the first load each time this hook runs.
     */
    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean createView) {
        initView();
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.activity_coin_list;
    }
}
