/*
 * Registers a service for the logged-in user from a URL, a name and an optional remark, and posts
 * it to MY_SERVICE_ADD. initView routes the back button through the activity's onClick and gives
 * the commit button its own listener that calls add. add trims the fields, requires URL and name,
 * and shows the progress dialog during the request. On result code 0 it opens MyServiceActivity
 * and closes this screen; otherwise it shows a failure toast.
 */
package com.zenlevio.im.ui.work;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

public class AddServiceActivity extends BaseActivity implements View.OnClickListener {

    TextView back_btn;
    TextView center_tv;
    ImageView more_btn;
    ProgressDialog mProgressDialog;

    private EditText website_edit;
    private EditText remark_edit;
    private EditText name_edit;
    private Button commit_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_add_service);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        more_btn = (ImageView) findViewById(R.id.more_btn);
        more_btn.setVisibility(View.GONE);
        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn = (TextView) findViewById(R.id.back_btn);
        center_tv.setText("添加服务");
        back_btn.setOnClickListener(this);

        // findEditTextById is inherited from BaseActivity.
        website_edit = findEditTextById(R.id.website_edit);
        remark_edit = findEditTextById(R.id.remark_edit);
        name_edit = findEditTextById(R.id.name_edit);
        commit_btn = (Button) findViewById(R.id.commit_btn);
        // Commit has its own listener, so the activity-level onClick only has to handle back_btn.
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                add();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    /**
     * 添加服务
     */
    private void add() {
        // Values are trimmed, so an entry of only spaces counts as empty in the checks below.
        String sitesite = website_edit.getText().toString().trim();
        String remark = remark_edit.getText().toString().trim();
        String name = name_edit.getText().toString().trim();
        String userId = Master.getInstance().mLoginUser.getUserId();
        // The body is assembled before validation. An early return just drops it without showing
        // the dialog or sending anything.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", userId);
        jsonObject.put("url", sitesite);
        jsonObject.put("name", name);
        jsonObject.put("remark", remark);

        // The remark is not checked and may go out empty.
        if (TextUtils.isEmpty(sitesite)) {
            ToastUtil.showToast(this, "请输入网址");
            return;
        }
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast(this, "请输入名字");
            return;
        }

        ProgressDialogUtil.show(mProgressDialog);
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<>();
        client.post(mConfig.MY_SERVICE_ADD, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int status, String message) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // This screen shows the server's failure message as a long message instead of the
                // generic network toast.
                showLongMessage(message);
            }
            @Override
            public void onSuccess(int code, ObjectResult<Void> tObjectResult, String s) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // The outcome rests only on code, because the payload type is Void and carries no
                // data.
                if (code == 0) {
                    // The list screen opens first, and then finish() removes this form from the
                    // back stack.
                    openActivity(MyServiceActivity.class);
                    finish();
                } else {
                    ToastUtil.showToast(AddServiceActivity.this, "添加失败");
                }

            }
        }, Void.class);

    }
}
