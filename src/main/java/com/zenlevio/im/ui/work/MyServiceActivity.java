/*
 * Shows the logged-in user's services in a vertical list fetched from the server, with a button to
 * add a service and a row tap that opens that service's detail screen. initView builds the views
 * and adapter, then loadService posts a JSON request, and its success callback refills mList and
 * tells the adapter to redraw. The activity and the adapter share one list instance, so a refill
 * is visible to the adapter without copying. The list is loaded on creation and again whenever the
 * running instance receives a new intent.
 */
package com.zenlevio.im.ui.work;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.MyService;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ArrayResult;

import java.util.ArrayList;
import java.util.List;

public class MyServiceActivity extends BaseActivity implements View.OnClickListener {
    TextView center_tv;
    ImageView more_btn;
    TextView back_btn;
    RecyclerView serviceRecyclerView;
    /**
     * Backing data for the list; the adapter keeps a reference to this same instance, so it is
     * changed in place rather than replaced.
     */
    List<MyService> mList = new ArrayList<>();
    MyServiceAdapter myServiceAdapter;
    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_my_service);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        // The dialog is created once here and reused by every loadService call, which shows and
        // dismisses it.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        hideActionBar();
        center_tv = findViewById(R.id.center_tv);
        more_btn = findViewById(R.id.more_btn);
        back_btn = findViewById(R.id.back_btn);
        more_btn.setImageResource(R.drawable.ic_add_black_24dp);

        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);

        center_tv.setText("我的服务");
        serviceRecyclerView = findViewById(R.id.serviceRecyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        serviceRecyclerView.setLayoutManager(manager);
        // Passing mList hands the adapter the activity's own list, so the clear and addAll in
        // loadService change what the adapter reads.
        myServiceAdapter = new MyServiceAdapter(this, mList);
        serviceRecyclerView.setAdapter(myServiceAdapter);
        myServiceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes the shared list, and the chosen service goes to the detail
                // screen under the key "myService".
                MyService myService = mList.get(position);
                Intent intent = new Intent(MyServiceActivity.this, DetailServiceActivity.class);
                intent.putExtra("myService", myService);
                startActivity(intent);
            }
        });
        loadService();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads the list each time an already running instance is handed a new intent, since
        // onCreate does not run again then.
        loadService();
        NSLog.d(6, "------------");
    }

    private void loadService() {
        // The dialog is shown before the request and dismissed in both callbacks, so each outcome
        // closes it.
        ProgressDialogUtil.show(mProgressDialog);
        String userId = Master.getInstance().mLoginUser.getUserId();
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", userId);
        // The same id is sent as userId and toUserId, so the request asks for the logged-in user's
        // own services.
        params.put("toUserId", userId);
        ArrayAsyncHttpClient<MyService> asyncHttpClient = new ArrayAsyncHttpClient<>();
        asyncHttpClient.post(mConfig.MY_SERVICE_LIST, params.toJSONString(), new ArrayAsyncHttpClient.Listener<MyService>() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                ToastUtil.showErrorNet(MyServiceActivity.this.mContext);
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            @Override
            public void onSuccess(int errorNo, ArrayResult<MyService> result) {
                NSLog.d(6, "列表---" + JSON.toJSONString(result));
                ProgressDialogUtil.dismiss(mProgressDialog);
                // errorNo 0 means success; any other value shows a data error toast and leaves the
                // current rows untouched.
                if (errorNo == 0) {
                    // A null data array keeps the previous rows, while an empty array clears the
                    // list.
                    if (result.getData() != null) {
                        mList.clear();
                        mList.addAll(result.getData());
                        refreshUI(mList);
                    }
                } else {
                    ToastUtil.showErrorData(mContext);
                }
            }
        }, MyService.class);
    }

    private void refreshUI(List<MyService> mList) {
        myServiceAdapter.setData(mList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.more_btn:
                openActivity(AddServiceActivity.class);
                break;
        }
    }

    public class MyServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The constructor replaces this with the list passed in, so this initial empty list is
         * never displayed.
         */
        List<MyService> mList = new ArrayList<>();
        Context mContext;
        private OnItemClickListener mOnItemClickListener;

        /**
         * Keeps the caller's list by reference; the clear runs on the initial empty list, not on
         * the argument.
         */
        public MyServiceAdapter(Context mContext, List<MyService> mList) {
            this.mList.clear();
            this.mContext = mContext;
            this.mList = mList;
        }

        //接口回调实现类在Activity中实现的方法
        public void setOnItemClickListener(OnItemClickListener itemClickListener) {
            this.mOnItemClickListener = itemClickListener;
        }

        /**
         * Swaps in the given list and redraws all rows; from refreshUI this is the same list the
         * adapter already holds.
         */
        public void setData(List<MyService> mList) {
            this.mList = mList;
            notifyDataSetChanged();
        }

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.aty_my_service_item, parent, false);
            MyServiceItemHolder holder = new MyServiceItemHolder(view);
            return holder;
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof MyServiceItemHolder) {
                final MyService myService = mList.get(i);
                // The position is captured at bind time and passed to the activity's listener,
                // which indexes mList with it.
                final int position = i;
                MyServiceItemHolder holder = (MyServiceItemHolder) viewHolder;
                holder.name.setText(myService.getName());
                holder.remark.setText(myService.getRemark());
                holder.item_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(position);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Returns the list size, which is zero for an empty list.
            return mList.size() > 0 ? mList.size() : 0;
        }

        class MyServiceItemHolder extends RecyclerView.ViewHolder {
            TextView name, remark;
            RelativeLayout item_btn;

            MyServiceItemHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                item_btn = itemView.findViewById(R.id.item_btn);
                remark = itemView.findViewById(R.id.remark);
            }
        }

    }
}
