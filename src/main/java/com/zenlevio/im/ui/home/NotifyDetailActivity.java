/*
 * Shows the notice list of one organisation. The org id and an optional title come from the
 * intent. Each onStart posts the access token, user id and org id to FIND_NOTIFYBYORGID; the reply
 * replaces mList, is copied into Master's shared mNotifyList and redraws the list. A tap passes
 * the chosen notice to NotifyContentActivity, and the more button offers the send and manage
 * screens, but it is visible only to notice managers of this org.
 */
package com.zenlevio.im.ui.home;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.home.NotifyDetail;
import com.zenlevio.im.httpclient.ArrayAsyncHttpClient;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ArrayResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The notices of one organisation (extras orgId, name), read from FIND_NOTIFYBYORGID; a tap opens NotifyContentActivity.
 */
public class NotifyDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * 0 when the intent has no orgId extra; sent as it is in every request and matched against the
     * saved manager list.
     */
    private int mOrgId;
    /**
     * Read by the adapter and the item click, and replaced as a whole on each successful load.
     */
    private final List<NotifyDetail.Result> mList = new ArrayList<>();
    private NotifyListAdapter mAdapter;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_detail);
        hideActionBar();
        mOrgId = getIntent().getIntExtra("orgId", 0);
        String name = getIntent().getStringExtra("name");
        ((TextView) findViewById(R.id.center_tv)).setText(TextUtils.isEmpty(name) ? getString(R.string.notify_detail_title) : name);
        findViewById(R.id.back_btn).setOnClickListener(this);
        View more = findViewById(R.id.more_btn);
        more.setOnClickListener(this);
        // Only a notice manager of this org (in the saved manageNotice list) may send or delete notices.
        String manageNotice = UserSp.getInstance(this).getManageNotice("");
        // The saved value is parsed as a JSON array of org ids, so [3,7] shows the button for org
        // 7 and hides it for org 5; an empty value hides it without parsing.
        more.setVisibility(!TextUtils.isEmpty(manageNotice) && JSON.parseArray(manageNotice, Integer.class).contains(mOrgId) ? View.VISIBLE : View.GONE);
        // Created once here; each request only shows or dismisses it.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);

        ListView listView = findViewById(R.id.notify_list);
        // The empty view shows while mList is empty, which includes the time before the first
        // reply.
        listView.setEmptyView(findViewById(R.id.notify_empty_tv));
        mAdapter = new NotifyListAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NotifyDetailActivity.this, NotifyContentActivity.class);
                // position indexes mList directly, which holds because the adapter's count is
                // mList's size.
                intent.putExtra("notify", mList.get(position));
                startActivity(intent);
            }
        });
    }

    /** Reloads on every return: a notice read or deleted on the screens opened from here. */
    @Override
    protected void onStart() {
        super.onStart();
        requestData();
    }

    private void requestData() {
        JSONObject object = new JSONObject();
        object.put("accessToken", Master.getInstance().mAccessToken);
        object.put("userId", Master.getInstance().mLoginUser.getUserId());
        object.put("orgId", mOrgId);
        // Shown before the post and dismissed in both callbacks.
        ProgressDialogUtil.show(mProgressDialog);
        new ArrayAsyncHttpClient<NotifyDetail.Result>().post(mConfig.FIND_NOTIFYBYORGID, object.toJSONString(),
                new ArrayAsyncHttpClient.Listener<NotifyDetail.Result>() {
                    @Override
                    public void onFailure(int errno, String strMsg) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        // On failure mList keeps its previous content, so the list still shows the
                        // last loaded notices.
                        ToastUtil.showToast(NotifyDetailActivity.this, strMsg);
                    }

                    @Override
                    public void onSuccess(int statusCode, ArrayResult<NotifyDetail.Result> result) {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        mList.clear();
                        // A null data array is treated as no notices, so the empty view shows.
                        if (result.getData() != null) {
                            mList.addAll(result.getData());
                        }
                        // home/NotifyManageActivity deletes from this list.
                        Master.getInstance().mNotifyList.clear();
                        // Cleared and refilled rather than replaced, so any code holding this same
                        // list object sees the new notices.
                        Master.getInstance().mNotifyList.addAll(mList);
                        mAdapter.notifyDataSetChanged();
                    }
                }, NotifyDetail.Result.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.more_btn:
                new AlertDialog.Builder(this)
                        .setItems(new String[]{getString(R.string.notify_menu_send), getString(R.string.notify_menu_manage)},
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which is the menu index: 0 opens the send screen, 1 the
                                        // manage screen.
                                        openActivity(which == 0 ? SendNotifyActivity.class : NotifyManageActivity.class);
                                    }
                                })
                        .show();
                break;
        }
    }

    /**
     * Binds mList to item_notify_detail rows showing title and creation time; item ids are the
     * positions.
     */
    private class NotifyListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row is reused as it is; a new one is inflated only when none is
                // given.
                convertView = mFlater.inflate(R.layout.item_notify_detail, parent, false);
            }
            NotifyDetail.Result notify = mList.get(position);
            ((TextView) convertView.findViewById(R.id.title_tv)).setText(notify.getTitle());
            ((TextView) convertView.findViewById(R.id.time_tv)).setText(notify.getCreateTime());
            return convertView;
        }
    }
}
