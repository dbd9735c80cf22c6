/*
 * Shows one service passed in as the "myService" extra, renders its URL as a QR code, opens that
 * URL in a browser, and can delete the service. Opening first asks hasPreferredApplication whether
 * a default handler exists and, if not, pins the stock browser or falls back to the chooser.
 * Deletion runs from the more button through a confirmation dialog to delById, which posts the
 * service id and on success returns to MyServiceActivity and closes this screen.
 */
package com.zenlevio.im.ui.work;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.WriterException;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.MyService;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;
import com.zxing.qrcode.EncodingHandler;

/**
 * 服务详情--提供二维码
 */
public class DetailServiceActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    TextView center_tv;
    ImageView more_btn;

    ProgressDialog mProgressDialog;
    //需要显示的数据
    MyService myService;
    //二维码
    ImageView service_code;
    private Button commit_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_my_service_detail);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        hideActionBar();

        // Shown only while the delete request is in flight.
        mProgressDialog = ProgressDialogUtil.init(DetailServiceActivity.this, null, getString(R.string.please_wait));
        //获取传递过来的对象
        myService = (MyService) getIntent().getSerializableExtra("myService");
        // A missing extra logs null and leaves myService null, which the click handler, the QR
        // step and the delete dialog each check before use.
        NSLog.d(6, "服务数据---"+ JSON.toJSONString(myService));

        service_code = (ImageView) findViewById(R.id.service_code);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn = (TextView) findViewById(R.id.back_btn);
        center_tv.setText("服务详情");

        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        more_btn.setImageResource(R.drawable.ic_clear_black_24dp);
        commit_btn = (Button) findViewById(R.id.commit_btn);
        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while building or starting the intent, such as no activity able to
                // open it, is printed and the click does nothing.
                try {
                    if (myService != null){
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.setData(Uri.parse(myService.getUrl()));
                        // 没有默认打开方式时用系统浏览器打开
                        if (!hasPreferredApplication(DetailServiceActivity.this, intent)) {
                            // Pins the stock browser component. Where it is not installed,
                            // the component is cleared so the system chooser is shown.
                            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                            if (intent.resolveActivity(getPackageManager()) == null) {
                                intent.setComponent(null);
                            }
                        }
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A failure to encode the URL raises WriterException, which is printed and leaves the
        // image view without a code.
        try {
            if (myService != null){
                //生成服务链接的二维码
                Bitmap bitmap = EncodingHandler.createQRCode(myService.getUrl(), 250);
                service_code.setImageBitmap(bitmap);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
    /**
     * Resolves the view intent with MATCH_DEFAULT_ONLY; when several apps match and none is set as
     * default, the match is the system chooser from the "android" package, and only in that case
     * does this return false.
     */
    public boolean hasPreferredApplication(Context context, Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String currentHomePackage = info.activityInfo.packageName;

        return !"android".equals(currentHomePackage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn :
                finish();
                break;
            // The more button shows a clear icon and deletes, always through a confirmation dialog
            // first.
            case R.id.more_btn :
                showNormalDialog();
                break;
        }
    }

//删除此服务
    private void showNormalDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("温馨提示");
        builder.setMessage("此操作将不能恢复，您确定要删除？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a service object there is no id to delete, so only a failure toast
                // appears.
                if (myService != null){
                    delById(myService.getId());
                }else {
                    ToastUtil.showToast(DetailServiceActivity.this,"操作失败");
                }
            }
        });
        // The listener is empty; the dialog dismisses itself when either button is pressed.
        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // 显示
        builder.show();
    }
    /*httpApi  MY_SERVICE_DEL*/
    private void delById(Long id) {
        // Sends accessToken, userId and the service id as JSON to MY_SERVICE_DEL; the reply
        // carries no data, so only errCode is checked.
        String userId = Master.getInstance().mLoginUser.getUserId();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", userId);
        jsonObject.put("id", id);
        ProgressDialogUtil.show(mProgressDialog);
        //执行post请求
        StringAsyncHttpClient stringAsyncHttpClient = new StringAsyncHttpClient();
        stringAsyncHttpClient.post(mConfig.MY_SERVICE_DEL, jsonObject.toJSONString(),
                new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int errCode, String message) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // Network or server failures show the message from the client.
                showLongMessage(message);
            }

            @Override
            public void onSuccess(int errCode, ObjectResult<Void> result, String message) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (errCode == 0){
                    // Opens the service list before finishing, so the user lands back on the list.
                    openActivity(MyServiceActivity.class);
                    finish();
                }else {
                    ToastUtil.showToast(DetailServiceActivity.this,"删除失败");
                }
            }
        }, Void.class);

    }
}
