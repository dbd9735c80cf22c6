/*
 * Shows one notification, passed in as a serialized NotifyDetail.Result under the "notify" extra,
 * with its title, time, HTML body and a read/unread head count. On creation it also posts the
 * notification id, access token and user id to the READ_NOTICE endpoint, showing a progress dialog
 * until either callback runs. Tapping the head count opens NotifyReadStateActivity with the same
 * object. The popup menu leads to the send and manage screens.
 */
package com.zenlevio.im.ui.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.home.NotifyDetail;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.volley.ObjectResult;

public class NotifyContentActivity extends Activity implements View.OnClickListener {

    ProgressDialog mProgressDialog;
    TextView title;
    TextView time;
    TextView readState;
    TextView content;
    TextView center_tv;
    ImageView msg_search_btn;
    ImageView more_btn;
    TextView back_btn;
    /**
     * Null when the "notify" extra is missing. In that case initView leaves the fields unfilled
     * and requestData sends nothing.
     */
    NotifyDetail.Result notify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_notify_content);
        Master.getInstance().addAty(this);
        initView();

        // Must run after initView, because it needs notify and the progress dialog created there.
        requestData();
    }

    protected void requestData() {
        if (notify == null)
            return;

        ProgressDialogUtil.show(mProgressDialog);
        requestReadNotifyById(notify.getId());
    }

    /**
     * 标记通知已读
     *
     * @param id
     */
    private void requestReadNotifyById(int id) {
        // The body is JSON text carrying accessToken, userId and noticeId. The response is parsed
        // with Void as its result type, so no data is read from it.
        JSONObject param = new JSONObject();
        param.put("accessToken", Master.getInstance().mAccessToken);
        param.put("userId", Master.getInstance().mLoginUser.getUserId());
        param.put("noticeId", id);

        StringAsyncHttpClient client = new StringAsyncHttpClient<>();
        client.post(Master.getInstance().getConfig().READ_NOTICE, param.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int statusCode, String text) {
                // Both outcomes only dismiss the dialog; a failure leaves the screen as it is,
                // with no retry and no message.
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<Void> result, String text) {
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        }, Void.class);
    }

    private void initView() {
        // Created first so that requestData can show it.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        notify = (NotifyDetail.Result) getIntent().getSerializableExtra("notify");

        title = findViewById(R.id.title);
        time = findViewById(R.id.time);
        readState = findViewById(R.id.readState);
        content = findViewById(R.id.content);

        center_tv = findViewById(R.id.center_tv);
        msg_search_btn = findViewById(R.id.msg_search_btn);
        more_btn = findViewById(R.id.more_btn);
        // While this stays GONE, showPopWindow cannot be reached by tapping it.
        more_btn.setVisibility(View.GONE);
        back_btn = findViewById(R.id.back_btn);
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        readState.setOnClickListener(this);
        center_tv.setText("通知详情");

        // Views and listeners are wired before this check, so the back button still works when no
        // notification was passed.
        if (notify == null) return;

        // Empty or null fields are skipped, leaving whatever text the layout sets.
        if (!TextUtils.isEmpty(notify.getTitle())) title.setText(notify.getTitle());

        if (!TextUtils.isEmpty(notify.getCreateTime())) time.setText(notify.getCreateTime());

        if (!TextUtils.isEmpty(notify.getContent())) {
            // From Android N on, the two-argument fromHtml keeps styled spans. The older path
            // calls toString on the result, which shows plain text without styling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                content.setText(Html.fromHtml(notify.getContent(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                content.setText(Html.fromHtml(notify.getContent()).toString());
            }
        }

        readState(notify);

    }

    private void readState(NotifyDetail.Result notify) {
        String[] read = null;
        String[] unread = null;

        // Counts comma-separated names. For example, readnames "a,b,c" and unreadnames "d" give
        // "3人已阅读，1人未阅读". String.split drops trailing empty parts, so "a,b," counts as 2.
        String readArr = notify.getReadnames();
        String unReadArr = notify.getUnreadnames();
        if (!TextUtils.isEmpty(readArr))
            read = readArr.split(",");

        if (!TextUtils.isEmpty(unReadArr))
            unread = unReadArr.split(",");

        // When both strings are empty or null, no branch runs and the view keeps its layout text.
        if (read != null && unread != null) {
            readState.setText(read.length + "人已阅读" + "，" + unread.length + "人未阅读");
        } else if (read == null && unread != null) {
            readState.setText("0人已阅读" + "，" + unread.length + "人未阅读");
        } else if (read != null && unread == null) {
            readState.setText(read.length + "人已阅读" + "，" + "0人未阅读");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn :
                finish();
                break;

            case R.id.more_btn:
                showPopWindow(v);
                break;

            case R.id.readState :
                Intent intent = new Intent(this, NotifyReadStateActivity.class);
                // Forwards the same Serializable object so the next screen can list the readers
                // and non-readers.
                intent.putExtra("notify", notify);
                startActivity(intent);
                break;

                default:
                    break;
        }
    }

    private void showPopWindow(View anchor) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.pop_notify, null);
        PopupWindow popupWindow = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        TextView send_notify = contentView.findViewById(R.id.send_notify);
        TextView notify_manage = contentView.findViewById(R.id.notify_manage);

        //发布通知
        send_notify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before starting the next screen so the popup does not stay open over
                // this activity.
                popupWindow.dismiss();
                Intent intent = new Intent(NotifyContentActivity.this, SendNotifyActivity.class);
                startActivity(intent);
            }
        });

        //通知管理
        notify_manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                Intent intent = new Intent(NotifyContentActivity.this, NotifyManageActivity.class);
                startActivity(intent);
            }
        });

        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.blank));
        popupWindow.showAsDropDown(anchor);
    }
}
