/*
 * Shows a list of notification entries for one organization and its sub-organizations. Each time
 * the screen starts, org rows are read from the local core database through Master and flattened
 * into one list. A RecyclerView adapter renders that list and shows an unread dot for each row,
 * using the same database. Tapping a row clears its unread record and opens NotifyDetailActivity.
 * The header buttons either close the screen or open a web page built from config values, the
 * access token and the user id. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, lets other code close this screen.
 */
package com.zenlevio.im.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.bean.home.Notify;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class NotifyActivity extends BaseActivity implements View.OnClickListener {

    CustomRecyclerView notify_recycle_view;
    NotifyAdapter notifyAdapter;
    /**
     * Shared by reference with notifyAdapter, which renders rows from it. loadData rebuilds it in
     * place rather than replacing it, so the adapter always sees the current rows.
     */
    private ArrayList<Notify> mList = new ArrayList<>();
    TextView back_btn;
    TextView center_tv;
    TextView line_web_btn;
    /**
     * Root organization id from the launching intent's "orgId" extra, or 0 when that extra is
     * missing. It picks the root row and is also placed in the web page URL.
     */
    int orgId;
    /**
     * Read from the intent and passed unchanged to every NotifyDetailActivity opened from this
     * list.
     */
    String uniqueId_level0;

    /**
     * Set by loadData to the root org's id, then used as the parent id when querying second-level
     * orgs.
     */
    int parentId;

    /**
     * Closes this screen when an intent with action "com.zenlevio.im.action_finish" arrives through
     * the filter from MsgBroadcast.finishFilter().
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_notify);
        Master.getInstance().addAty(this);
        initView();

        BroadcastReceiver finishReceiver = mFinishReceiver;
        if (finishReceiver != null) {
            // Paired with unregisterReceiver in onDestroy. Registering here rather than in onStart
            // keeps the receiver active while the screen is in the background, so a finish
            // broadcast still closes it.
            registerReceiver(mFinishReceiver, MsgBroadcast.finishFilter());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        BroadcastReceiver finishReceiver = mFinishReceiver;
        if (finishReceiver != null) {
            // Must stay symmetric with the registration in onCreate; a receiver still registered
            // when the activity is destroyed is leaked.
            unregisterReceiver(mFinishReceiver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every onStart refreshes the rows and their unread dots after returning from
        // NotifyDetailActivity, where the tapped row's unread record was cleared.
        requestData();
    }

    private void initView() {
        hideActionBar();

        orgId = getIntent().getIntExtra("orgId", 0);
        uniqueId_level0 = getIntent().getStringExtra("uniqueId_level0");

        notify_recycle_view = findViewById(R.id.notify_recycle_view);
        center_tv = findViewById(R.id.center_tv);
        center_tv.setText("通知");
        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        line_web_btn = findViewById(R.id.line_web_btn);
        line_web_btn.setOnClickListener(this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        notify_recycle_view.setLayoutManager(linearLayoutManager);
        notifyAdapter = new NotifyAdapter(mList);
        notify_recycle_view.setAdapter(notifyAdapter);
        notifyAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos, View view) {
                // pos indexes mList directly, which works because the adapter renders that same
                // list object.
                Notify notify = mList.get(pos);
                Bundle bundle = new Bundle();
                bundle.putInt("orgId", notify.getOrgId());
                bundle.putString("name", notify.getName());
                bundle.putString("uniqueId", notify.getUniqueId());
                bundle.putString("uniqueId_level0",uniqueId_level0);
                //将未读数为0
                Master.getInstance().dbCoreData.delUnitNotify(notify.getOrgId(), 6108);

                // The unread record is deleted before navigating, so the dot is already gone when
                // onStart reloads this list on return.
                openActivity(NotifyDetailActivity.class, bundle);
            }
        });
    }

    protected void requestData() {
        loadData();
    }

    /**
     * Builds a flat, depth-first list three levels deep. For example, root A with children B
     * (whose children are B1 and B2) and C yields the rows A, B, B1, B2, C. Each row copies only
     * the org's name, id and uniqueId.
     */
    private void loadData() {
        // Clearing first keeps repeated onStart calls from duplicating rows.
        mList.clear();
        ArrayList<Notify> mOneList = new ArrayList<>();
        Org mOrg = Master.getInstance().dbCoreData.getLoginOrgById(orgId);
        // When the root org id is not found in the database, the method stops here with mList
        // emptied.
        if (mOrg == null) return;

        Notify notify = new Notify();
        notify.setName(mOrg.getName());
        notify.setOrgId(mOrg.getId());
        parentId = mOrg.getId();
        notify.setUniqueId(mOrg.getUniqueId());
        mOneList.add(notify);

        mList.addAll(mOneList);

        // Children are looked up by parent id; a null result stops the load with only the root row
        // added.
        List<Org> mSecondLevelList = Master.getInstance().dbCoreData.getLoginOrgList(parentId);
        if (mSecondLevelList == null) return;
        for (Org org : mSecondLevelList) {
            ArrayList<Notify> mTwoList = new ArrayList<>();
            Notify tNotify = new Notify();
            tNotify.setName(org.getName());
            tNotify.setOrgId(org.getId());
            tNotify.setUniqueId(org.getUniqueId());
            mTwoList.add(tNotify);

            mList.addAll(mTwoList);

            List<Org> mThirdLevelList = Master.getInstance().dbCoreData.getLoginOrgList(org.getId());
            if (mThirdLevelList == null) return;

            for (Org mduOrg : mThirdLevelList) {
                ArrayList<Notify> mThirdList = new ArrayList<>();
                Notify mdNotify = new Notify();
                mdNotify.setName(mduOrg.getName());
                mdNotify.setOrgId(mduOrg.getId());
                mdNotify.setUniqueId(mduOrg.getUniqueId());
                mThirdList.add(mdNotify);

                mList.addAll(mThirdList);
            }
        }
        // A single full refresh after the whole list is built, instead of per-row notifications.
        notify_recycle_view.getAdapter().notifyDataSetChanged();
    }

    /**
     * Caches the row's name, count and unread-dot views once per inflated item so binding does not
     * repeat findViewById.
     */
    private class NotifyViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView num;
        private ImageView notice_tips;

        public NotifyViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            num = itemView.findViewById(R.id.num);
            notice_tips = itemView.findViewById(R.id.notice_tips);
        }

        public void setName(String name1) {
            this.name.setText(name1);
        }

        public void setNum(String num1) {
            this.num.setText(num1);
        }
    }

    private class NotifyAdapter extends BaseRecyclerAdapter<Notify> {

        public NotifyAdapter(ArrayList<Notify> list) {
            super(list);
        }

        @Override
        public android.support.v7.widget.RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int position) {
            NotifyViewHolder viewHolder = null;
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_notify_item, parent, false);
            viewHolder = new NotifyViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindVH(android.support.v7.widget.RecyclerView.ViewHolder viewHolder, int position) {
            Notify notify = obj.get(position);
            NotifyViewHolder holder = (NotifyViewHolder) viewHolder;
            holder.setName(notify.getName());
            holder.setNum(notify.getNum());
            //查询db中是否存在未读通知
            if(Master.getInstance().dbCoreData.getUnitNotify(notify.getOrgId(), 6108) != null){
                holder.notice_tips.setVisibility(View.VISIBLE);
            }
            else{
                holder.notice_tips.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.more_btn:
                showPopWindow(v);
                break;

            case R.id.line_web_btn:

                // The URL is formed by concatenating, in order: the MICRO_WEBSITE base, orgId,
                // RT2, the TOKENSTR prefix and token, then the USERIDSTR prefix and the user id.
                // Any change to the config pieces changes the page that opens.
                String token = Master.getInstance().mAccessToken;
                String id = Master.getInstance().mLoginUser.getUserId();
                String url = mConfig.MICRO_WEBSITE + orgId
                        + mConfig.RT2 + Master.getInstance().getConfig().TOKENSTR + token
                        + Master.getInstance().getConfig().USERIDSTR + id;

                Intent intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "");
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    private void showPopWindow(View anchor) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_notify, null);
        // The final true makes the popup focusable, so it takes input while it is shown.
        PopupWindow window = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        TextView send_notify = contentView.findViewById(R.id.send_notify);
        TextView notify_manage = contentView.findViewById(R.id.notify_manage);

        //发布通知
        send_notify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String token = Master.getInstance().mAccessToken;
                String id = Master.getInstance().mLoginUser.getUserId();
                String url = mConfig.MICRO_WEBSITE + orgId
                        + mConfig.RT2 + Master.getInstance().getConfig().TOKENSTR + token
                        + Master.getInstance().getConfig().USERIDSTR + id;

                Intent intent = new Intent(NotifyActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "");
                startActivity(intent);
            }
        });

        window.setTouchable(true);
        // A background drawable is set so that touching outside the popup can dismiss it.
        window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.blank));
        window.showAsDropDown(anchor);
    }
}
