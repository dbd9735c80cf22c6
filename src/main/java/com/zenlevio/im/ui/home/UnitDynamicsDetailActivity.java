/*
 * Shows one organization news item as a web page. It reads title, id and orgId from the intent,
 * sets the header title when one is given, and loads FIND_UNITDYNAMICESDETAIL with the id as a
 * query parameter. A progress dialog is shown before loading; the WebViewClient dismisses it when
 * the page finishes or an error is reported. The web button opens the organization's site in
 * WebActivity, with the URL built as in UnitDynamicsActivity.
 */
package com.zenlevio.im.ui.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.util.ProgressDialogUtil;

public class UnitDynamicsDetailActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    TextView center_tv;
    ImageView msg_search_btn;
    WebView detail;
    int id;
    String title;
    ProgressDialog mProgressDialog;
    int orgId;
    TextView line_web_btn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_home_unit_dynamics_detail);
        Master.getInstance().addAty(UnitDynamicsDetailActivity.this);
        initView();
    }

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
         title = getIntent().getStringExtra("title");
         // Missing extras default to 0, so without an id the page is requested with id=0.
         id = getIntent().getIntExtra("id",0);
         orgId = getIntent().getIntExtra("orgId",0);
        detail = findViewById(R.id.detail);
        line_web_btn = findViewById(R.id.line_web_btn);
        center_tv = findViewById(R.id.center_tv);
        msg_search_btn = findViewById(R.id.msg_search_btn);
        back_btn = findViewById(R.id.back_btn);
        line_web_btn.setOnClickListener(this);
        msg_search_btn.setOnClickListener(this);
        back_btn.setOnClickListener(this);
        // An empty or missing title leaves the header text from the layout.
        if(!TextUtils.isEmpty(title)){
            center_tv.setText(title);
        }

        ProgressDialogUtil.show(mProgressDialog);
        // Example: id 42 loads FIND_UNITDYNAMICESDETAIL + "?id=42", so the base URL is expected to
        // carry no query string of its own.
        detail.loadUrl(mConfig.FIND_UNITDYNAMICESDETAIL+"?"+"id=" + id);


        detail.setWebViewClient(new WebViewClient(){


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Closes the dialog shown before loadUrl once loading ends.
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            // This overload is only called on API 23 and later; on older devices only
            // onPageFinished closes the dialog.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.line_web_btn:
                                String accesstToken = Master.getInstance().mAccessToken;
                                String userId = Master.getInstance().mLoginUser.getUserId();
                                // orgId here is the one passed in from the list screen, so both
                                // screens open the same site.
                                String url = mConfig.MICRO_WEBSITE+orgId+mConfig.RT2+Master.getInstance().getConfig().TOKENSTR+accesstToken+Master.getInstance().getConfig().USERIDSTR + userId;
                                Intent intent = new Intent(UnitDynamicsDetailActivity.this,WebActivity.class);
                                intent.putExtra("url",url);
                                intent.putExtra("title","");
                                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
