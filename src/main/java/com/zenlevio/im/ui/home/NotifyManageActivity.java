/*
 * Shows the notification list held by the Master singleton in a RecyclerView, with the last list
 * entry drawn first, and lets the user delete one entry. onCreate builds the views, then
 * requestData posts a message whose handler copies the shared list into the adapter's backing list
 * and refreshes it. A row's delete button stores that entry's id in noticeId and opens a
 * confirmation dialog. Confirming posts the id, session token and user id to the delete endpoint,
 * and a zero error code broadcasts the deletion and closes the screen. While registered, a finish
 * broadcast also closes the screen.
 */
package com.zenlevio.im.ui.home;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.home.NotifyDetail;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;

public class NotifyManageActivity extends BaseActivity implements View.OnClickListener {
    TextView center_tv, back_btn, line_web_btn;
    ImageView msg_search_btn;
    CustomRecyclerView notify_manage_recycle_view;
    /**
     * Backing list handed to the adapter; only the handler fills it, so it stays empty until that
     * message is processed.
     */
    private ArrayList<NotifyDetail.Result> mList = new ArrayList<>();
    NotifyManageAdapter notifyManageAdapter;
    ProgressDialog mProgressDialog;
    SelfDialog selfDialog;
    /**
     * Id of the row whose delete button was pressed last; the dialog and the request read it
     * later, so only one pending deletion is tracked at a time.
     */
    int noticeId;
    /**
     * Replaced in initView by a reference to Master's list; the handler reads whatever that list
     * holds when the handler runs.
     */
    ArrayList<NotifyDetail.Result> mNotifyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_notify_manage);
        Master.getInstance().addAty(this);
        initView();
        requestData();
        // onDestroy unregisters this same receiver, which keeps registration and unregistration
        // paired.
        if (mFinishReceiver != null)
            registerReceiver(mFinishReceiver, MsgBroadcast.finishFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFinishReceiver != null)
            unregisterReceiver(mFinishReceiver);
    }

    private void initView() {
        hideActionBar();
        // Must run before requestData, because otherwise the handler would append the empty list
        // this field starts with.
        mNotifyList = Master.getInstance().mNotifyList;
        mProgressDialog = ProgressDialogUtil.init(NotifyManageActivity.this, null,
                getString(R.string.please_wait), true);
        notify_manage_recycle_view = (CustomRecyclerView) findViewById(R.id.notify_manage_recycle_view);
        center_tv = findViewById(R.id.center_tv);
        center_tv.setText("通知管理");
        msg_search_btn = findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = findViewById(R.id.line_web_btn);
        line_web_btn.setVisibility(View.GONE);
        back_btn = findViewById(R.id.back_btn);
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        notify_manage_recycle_view.setLayoutManager(layoutManager);
        // The adapter is built over mList, so the handler's later addAll followed by
        // notifyDataSetChanged is what fills the rows.
        notifyManageAdapter = new NotifyManageAdapter(mList);
        notify_manage_recycle_view.setAdapter(notifyManageAdapter);
        notifyManageAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {

            // Row taps do nothing; deletion is reached only through each row's delete button.
            @Override
            public void onItemClick(int paramInt, View paramView) {

            }
        });
    }

    protected void requestData() {
        // Defers loading to the activity's handler; each call appends the whole shared list again
        // rather than replacing it.
        handler.sendEmptyMessage(1);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The message's what value is not checked; any message appends every entry of
            // mNotifyList to mList and redraws all rows.
            mList.addAll(mNotifyList);
            notify_manage_recycle_view.getAdapter().notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {
        // Only the back button reacts; the search and web buttons also get this listener but are
        // hidden in initView.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private class NotifyManageAdapter extends BaseRecyclerAdapter<NotifyDetail.Result> {

        public NotifyManageAdapter(ArrayList<NotifyDetail.Result> arrayList) {
            super(arrayList);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_message_home_notify_manage_item, parent, false);
            return new NotifyManageViewHolder(v);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            // Rows are drawn in reverse list order: with three entries, position 0 binds index 2
            // and position 2 binds index 0.
            final NotifyDetail.Result result = obj.get(obj.size() - position - 1);
            NotifyManageViewHolder notifyManageItemViewHolder = (NotifyManageViewHolder) holder;
            notifyManageItemViewHolder.setTitle(result.getTitle());
            notifyManageItemViewHolder.setContent(result.getContent());
            notifyManageItemViewHolder.setTime(result.getCreateTime());

            notifyManageItemViewHolder.del_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id goes into the activity field rather than being passed along, because
                    // the dialog callback and sendOrgNotify read it from there.
                    noticeId = result.getId();
                    showDialog();
                }
            });


        }
    }

    /**
     * A new dialog is built on each call; yes dismisses it and sends the delete request, while no
     * only dismisses it.
     */
    private void showDialog() {
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage("你确定要删除此条通知吗？");
        selfDialog.setYesOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                sendOrgNotify();

            }
        });
        selfDialog.setNoOnclickListener("取消", new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
        selfDialog.showTwoBtn();
    }

    private void sendOrgNotify() {
        ProgressDialogUtil.show(mProgressDialog);
        // Request body: the access token, the logged-in user's id and the stored noticeId,
        // serialized with fastjson.
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("noticeId", noticeId);

        StringAsyncHttpClient<Void> stringAsyncHttpClient = new StringAsyncHttpClient<>();
        stringAsyncHttpClient.post(mConfig.FIND_DELETENOTIFY, params.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int errCode, String msg) {
                // On transport failure the progress dialog is hidden and the message is shown as a
                // toast, and the screen stays open.
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(NotifyManageActivity.this, msg);

            }

            @Override
            public void onSuccess(int errCode, ObjectResult<Void> result, String msg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // A nonzero code only hides the progress dialog and leaves the list unchanged; on
                // zero, the deletion broadcast goes out before the screen closes.
                if (errCode == 0) {
                    DataHelper.broadcastDeteleNotify(NotifyManageActivity.this);
                    finish();
                }
            }
        }, Void.class);

    }

    private class NotifyManageViewHolder extends RecyclerView.ViewHolder {
        private TextView title, content, time, read_state;
        ImageView del_btn;

        public NotifyManageViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            content = view.findViewById(R.id.content);
            time = view.findViewById(R.id.time);
            del_btn = view.findViewById(R.id.del_btn);

        }

        public void setTitle(String text) {
            title.setText(text);
        }

        public void setContent(String text) {
            // Content is rendered as HTML; API 24 and later use the flags overload with legacy
            // mode, and older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                content.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                content.setText(Html.fromHtml(text));
            }
        }

        public void setTime(String text) {
            time.setText(text);
        }

        public void setReadState(String text) {
            read_state.setText(text);
        }

    }

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the matching action closes the screen; any other action that passes the filter
            // is ignored.
            if (intent.getAction().equals("com.zenlevio.im.action_finish")) {
                finish();
            }
        }
    };
}
