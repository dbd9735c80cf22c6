/*
 * Shows a web navigation page whose URL is built from configuration and the logged-in user's id,
 * and lets that page call back into the app through a JavaScript bridge named activity. Bridge
 * calls that act on the app are posted to mHandler, and once running there they go ahead only
 * while the WebView's current URL has the same host as the configured page. From the page, a user
 * can open the user or organization sort screens, share a screenshot of the page, or open a URL in
 * an outside browser. If the page fails to load, the WebView is hidden and
 * NavigationFragment_backup's native menu is placed into page_ll.
 */
package com.zenlevio.im.ui.me;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.drag.DragOrgActivity;
import com.zenlevio.im.ui.drag.DragUserActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NavigationFragment extends EasyFragment implements
		View.OnClickListener {

	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TITLE = "title";
	public static final String USERID = "userId";
    TextView center_tv;

    TextView back_btn;

    ImageView more_btn;

    /**
     * Set once in initView; its host is the reference that isNavigationHost checks on every bridge
     * call.
     */
    private String mUrl;

    private String mTitle;
    private WebView mWebView;


	@Override
	protected void onCreateView(Bundle savedInstanceState, boolean fromCreate) {
		if (fromCreate) {
			initView();
		}
	}

    private LinearLayout page_ll;
    private LinearLayout top_view;

    /**
     * Sets up the bridge and the error fallback before loadUrl, so both are in place before page
     * content can call in or fail.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView(){
        String token=Master.getInstance().mAccessToken;
        String userId=Master.getInstance().mLoginUser.getUserId();
        // The parts are joined with no separator, so a NAVIGATION_PAGE of "P/", a user id of "42"
        // and an RT2 of "?x" give "P/42?x".
        mUrl=Master.getInstance().getConfig().NAVIGATION_PAGE+userId+Master.getInstance().getConfig().RT2;
        NSLog.d(6,"mUrl--"+mUrl);
        page_ll = (LinearLayout)findViewById(R.id.page_ll);
        top_view = (LinearLayout)findViewById(R.id.top_view);
        top_view.setVisibility(View.GONE);
        center_tv = (TextView)findViewById(R.id.center_tv);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        more_btn.setVisibility(View.GONE);
        back_btn.setVisibility(View.GONE);
        mWebView=(WebView)findViewById(R.id.web_view);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setDisplayZoomControls(true);//设置显示缩放控件
        mWebView.getSettings().setSupportZoom(true);//设置支持缩放
        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);//设置默认缩放密度
        mWebView.getSettings().setBuiltInZoomControls(true);//启用内置缩放控件
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Page script reaches only the @JavascriptInterface methods, as activity.<name>(...), and
        // WebView invokes them on its own background thread, not the UI thread.
        mWebView.addJavascriptInterface(new JsInterface(), "activity");
        mWebView.setWebViewClient(new WebViewClient(){

            // Keeps every followed link inside this WebView instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                NSLog.d(6,"NavigationFragment--->" + url);
                return false;
            }

            // When the page cannot be loaded, the native tile menu (NavigationFragment_backup)
            // takes its place.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // commitAllowingStateLoss is used because this callback can arrive after the
                // fragment's state is saved, when a plain commit would throw
                // IllegalStateException.
                view.setVisibility(View.GONE);
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.page_ll, new NavigationFragment_backup()).commitAllowingStateLoss();
            }
        });
        // With an empty URL nothing loads, so getUrl stays empty and every bridge host check
        // fails.
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
    }
    /**
     * Reads mWebView.getUrl(), which must happen on the UI thread; this is why the bridge methods
     * post before calling it. The hosts are compared ignoring case, so "Nav.Host" matches
     * "nav.host". An empty URL, or a configured URL with no host, gives false.
     */
    private boolean isNavigationHost() {
        String current = mWebView.getUrl();
        if (TextUtils.isEmpty(current) || TextUtils.isEmpty(mUrl)) {
            return false;
        }
        String host = Uri.parse(mUrl).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(current).getHost());
    }

    /*新建获取View截屏的方法 */
    public Bitmap takeScreenShotOfView(View v) {
    // Turns the drawing cache on, builds a bitmap from it, then turns the cache off so the view
    // stops caching after the capture.
    v.setDrawingCacheEnabled(true);
    v.buildDrawingCache(true);
    Bitmap bmWebViewShot = Bitmap.createBitmap(v.getDrawingCache());
    v.setDrawingCacheEnabled(false);
    return bmWebViewShot;
}
    /*保存需要分享的图片*/
    public String shareImage(Context context, Bitmap img) {
    // Always writes share/share.jpg at the external storage root, replacing the previous file. It
    // returns the absolute path, or null when opening or writing fails, and in that case no media
    // scan is requested.
    File appDir = new File(Environment.getExternalStorageDirectory(), "share");
    if (!appDir.exists()) {
        appDir.mkdir();
    }
    String fileName = "share.jpg";
    File file = new File(appDir, fileName);
    try (FileOutputStream fos = new FileOutputStream(file)) {
        img.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.flush();
    } catch (FileNotFoundException e) {
        e.printStackTrace();
        return null;
    } catch (IOException e) {
        e.printStackTrace();
        return null;
    }
    // Asks the media scanner to index the file so that gallery and share targets can find it.
    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
    return file.getAbsolutePath();
}

    @Override
    public void onClick(View v) {

    }

    /**
     * web交互interface类
     */
    public class JsInterface {
        @JavascriptInterface
        public void finishPage() {

        }

        /**
         * The literal text "undefined" is rejected with a toast before anything is posted.
         */
        @JavascriptInterface
        public void sortPage(final boolean isSortUser, final String orgId) {
            if ("undefined".equals(orgId)) {
                ToastUtil.showToast(getActivity(), "数据异常");

            } else {
                // The host is checked when the Runnable runs, so if the page has navigated to
                // another host in the meantime, the call is dropped.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isNavigationHost()) {
                            return;
                        }
                        Intent intent;
                        if (isSortUser) {
                            intent = new Intent(getActivity(), DragUserActivity.class);
                        } else {
                            intent = new Intent(getActivity(), DragOrgActivity.class);
                        }
                        // orgId becomes an Integer extra, so it must be decimal integer text such
                        // as "12".
                        intent.putExtra("orgId", Integer.valueOf(orgId));
                        startActivity(intent);

                    }
                });
            }
        }

        /**
         * Captures page_ll, which holds the WebView, and saves the capture through shareImage. The
         * resulting path, which is null if saving failed, is passed to Master.showShare with the
         * page's text fields.
         */
        @JavascriptInterface
        public void openShare(final String title, final String titleUrl, final String text, final String url, final String comment, final String site, final String siteUrl) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isNavigationHost()) {
                        return;
                    }
                    Bitmap bitmap = takeScreenShotOfView(page_ll);
                    String filePath =shareImage(getActivity(),bitmap);
                    Master mMaster = Master.getInstance();
                    mMaster.showShare(title, titleUrl, text, url, comment, site, siteUrl,filePath);
                }
            });
        }

        @JavascriptInterface
        public void openNativeBrowser(final String url) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isNavigationHost()) {
                        return;
                    }
                    // Any exception while building or starting the intent is printed and
                    // swallowed, so a bad URL only results in nothing opening.
                    try {
                        NSLog.d(6, "浏览器url--"+url);
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        // When no single default app handles the URL, the stock browser is chosen
                        // by name. If it is missing, the component is cleared so the system
                        // chooser is shown.
                        if (!hasPreferredApplication(getActivity(), intent)) {
                            intent.setClassName("com.android.browser",
                                    "com.android.browser.BrowserActivity");
                            if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
                                intent.setComponent(null);
                            }
                        }
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }


        @JavascriptInterface
        public void showToast(String text) {
            ToastUtil.showToast(getActivity(), text);
        }



        /**
         * This method is not annotated, so page script cannot call it. When several apps match and
         * none is the default, resolveActivity returns the system chooser, whose package is
         * "android"; that case gives false.
         */
        public boolean hasPreferredApplication(Context context, Intent intent) {
            String packageName = context.getPackageManager().resolveActivity(
                    intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
            return !"android".equals(packageName);
        }
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.activity_web_view;
    }
    private final int ACTIVE_SHARED = 1;
    private final int NEWS_SHARED = 2;
    /**
     * Created without a Looper argument, so it runs posted work on the looper of the thread that
     * built the fragment. The bridge methods rely on this to leave WebView's background thread.
     */
    private Handler mHandler = new Handler() {

    };

}
