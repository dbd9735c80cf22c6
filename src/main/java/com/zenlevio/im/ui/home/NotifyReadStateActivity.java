/*
 * Lists who has and has not read one notification, which arrives as the serializable extra named
 * notify. initView sets up the header and RecyclerView, then initData splits the notification's
 * comma-separated unread and read name strings into NotifyReadState rows and refreshes the
 * adapter. Unread rows get state 0 and read rows get state 1. The adapter binds rows in list order
 * and picks the label text and color from each row's state.
 */
package com.zenlevio.im.ui.home;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.home.NotifyDetail;
import com.zenlevio.im.bean.home.NotifyReadState;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class NotifyReadStateActivity extends BaseActivity implements View.OnClickListener {
    TextView center_tv,back_btn;
    ImageView more_btn;
    CustomRecyclerView notify_detail_recycle_view;
    /**
     * Rows shown by the adapter; initData rebuilds it with unread names first, then read names.
     */
    List<NotifyReadState> mList = new ArrayList<>();
    NotifyDetail.Result notify;
    NotifyReadAdapter notifyReadAdapter;
    ProgressDialog mProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_notify_detail);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(NotifyReadStateActivity.this, null,
                getString(R.string.please_wait), true);
        // This is null when the extra is missing, and initData then leaves the list empty.
        notify  = (NotifyDetail.Result) getIntent().getSerializableExtra("notify");
        notify_detail_recycle_view =(CustomRecyclerView) findViewById(R.id.notify_detail_recycle_view);
        center_tv =(TextView) findViewById(R.id.center_tv);
        more_btn =(ImageView) findViewById(R.id.more_btn);
        back_btn =(TextView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        more_btn.setVisibility(View.GONE);
        center_tv.setText("通知阅读情况");
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        notify_detail_recycle_view.setLayoutManager(layoutManager);
        notifyReadAdapter = new NotifyReadAdapter(mList);
        notify_detail_recycle_view.setAdapter(notifyReadAdapter);
        // Row taps do nothing.
        notifyReadAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(int paramInt, View paramView) {

            }
        });
        // Runs last, once the adapter exists, because initData calls notifyDataSetChanged on it.
        initData();
    }

    private void initData() {
        if (notify == null){
            return;
        }
        // Clearing first means a repeated call rebuilds the rows instead of duplicating them.
        mList.clear();
        String readnames = notify.getReadnames();
        String unreadnames =notify.getUnreadnames();
        // A null or empty string adds no rows. For example, unreadnames "a,b" and readnames "c"
        // give rows a and b with state 0, then c with state 1.
        if (!TextUtils.isEmpty(unreadnames)) {
            // String.split drops trailing empty strings, so "a,b," gives two names, but "a,,b"
            // keeps the empty middle name as its own row.
            String[] split = unreadnames.split(",");
            if (split!=null){
                for (int i = 0; i < split.length; i++) {
                    NotifyReadState notifyReadState = new NotifyReadState();
                    notifyReadState.setName(split[i]);
                    notifyReadState.setState(0);
                    mList.add(notifyReadState);
                }
            }
        }
        if (!TextUtils.isEmpty(readnames)){
            String[] split1 = readnames.split(",");
            if (split1!=null){
                for (int i = 0; i < split1.length; i++) {
                    NotifyReadState notifyReadState = new NotifyReadState();
                    notifyReadState.setName(split1[i]);
                    notifyReadState.setState(1);
                    mList.add(notifyReadState);
                }
            }
        }
        notifyReadAdapter.notifyDataSetChanged();

    }


    @Override
    public void onClick(View v) {
        // Only the back button reacts; the more button is hidden in initView.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private class NotifyReadAdapter extends BaseRecyclerAdapter<NotifyReadState> {

        public NotifyReadAdapter(List<NotifyReadState> arrayList) {
            super(arrayList);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_message_home_notify_read_state_item, parent, false);
            return new NotifyDetailViewHolder(v);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            // Bound in list order, so unread names appear above read ones.
            final NotifyReadState result = obj.get(position);
            NotifyDetailViewHolder notifyDetailViewHolder = (NotifyDetailViewHolder) holder;
            notifyDetailViewHolder.name.setText(result.getName());
            // Only state 1 counts as read and gets the green color; any other value gets the
            // unread text and the red color.
            if (result.getState() ==1){
                notifyDetailViewHolder.state.setText("已阅读");
                notifyDetailViewHolder.state.setTextColor(getResources().getColor(R.color._20c786));
            }else {
                notifyDetailViewHolder.state.setText("未阅读");
                notifyDetailViewHolder.state.setTextColor(getResources().getColor(R.color.style_red));
            }

        }
    }

    private class NotifyDetailViewHolder extends RecyclerView.ViewHolder {
        private TextView  name, state;
        public NotifyDetailViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.name);
            state = (TextView) view.findViewById(R.id.state);

        }

    }
}
