/*
 * Shows a web page from the intent in a WebView with JavaScript and DOM storage on. A non-empty
 * title extra stays fixed; otherwise the header follows each page title the WebView reports. The
 * progress bar tracks loading and hides at 100. Back moves through the WebView's history before
 * closing the screen. In onDestroy the WebView is detached from its parent and then destroyed.
 */
package com.zenlevio.im.ui.tool;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;

/**
 * Shows the page of the extra "url" in a WebView under the extra "title" (the page's own title when
 * that is empty); links open in place and back steps back through the page history.
 */
public class WebActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView center_tv;
    /**
     * True when the title extra is non-empty. onReceivedTitle then leaves the header alone.
     */
    private boolean mFixedTitle;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        hideActionBar();

        findViewById(R.id.back_btn).setOnClickListener(this);
        center_tv = findViewById(R.id.center_tv);
        mProgressBar = findViewById(R.id.web_progress);
        mWebView = findViewById(R.id.web_view);

        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        mFixedTitle = !TextUtils.isEmpty(title);
        // With no title extra, setText receives null and the header stays blank until a page title
        // arrives.
        center_tv.setText(title);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // Example: at 40 the bar is visible with progress 40, and at 100 it is hidden.
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                if (!mFixedTitle) {
                    center_tv.setText(pageTitle);
                }
            }
        });

        // A null or empty url loads nothing, which leaves a blank page.
        if (!TextUtils.isEmpty(url)) {
            // LoginActivity passes "file:////android_asset/..."; the asset loader wants three slashes.
            if (url.startsWith("file:////")) {
                url = "file:///" + url.substring("file:////".length());
            }
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through page history first and closes the screen only when there is no
        // history left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        // Destroyed after removal from its parent and before super.onDestroy.
        mWebView.destroy();
        super.onDestroy();
    }
}
