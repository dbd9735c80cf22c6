/*
 * Downloads the update apk and hands it to the system installer. onCreate builds the target file
 * from the last segment of the configured URL, inside an "apk" folder under Master's app
 * directory, then starts download. download resets the screen and lets the xUtils progress
 * callback drive the bar. A success records the file, sets mDone and opens the installer at once,
 * while an error leaves a retry button. The single action button installs or downloads again
 * depending on mDone, and mCancelable lets onDestroy stop a transfer that is still running.
 */
package com.zenlevio.im.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.FileUtil;
import com.zenlevio.im.util.ToastUtil;

import org.xutils.common.Callback;

import java.io.File;

/**
 * Downloads the new version's apk (AppConfig.APK_DOWNLOAD_URL) with a progress bar, then offers to install it.
 */
public class ApkDownActivity extends BaseActivity implements View.OnClickListener {

    private ProgressBar mProgressBar;
    private TextView mProgressTv;
    private Button mActionBtn;
    /**
     * The intended target path at first; onSuccess replaces it with the file xUtils reports, and
     * install reads it from here.
     */
    private File mApkFile;
    /**
     * False from each download start until success; it decides whether the action button installs
     * or retries.
     */
    private boolean mDone;
    /**
     * Handle of the running download, set by download and cleared in onFinished; non-null only
     * while a transfer is in flight.
     */
    private Callback.Cancelable mCancelable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apk_down);
        hideActionBar();
        ((TextView) findViewById(R.id.center_tv)).setText(R.string.apk_down_title);
        findViewById(R.id.more_btn).setVisibility(View.GONE);
        findViewById(R.id.back_btn).setOnClickListener(this);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressTv = findViewById(R.id.progress_tv);
        mActionBtn = findViewById(R.id.action_btn);
        mActionBtn.setOnClickListener(this);

        String url = mConfig.APK_DOWNLOAD_URL;
        // The last path segment becomes the file name, so ".../files/app-release.apk" gives
        // "app-release.apk". A URL with no '/' keeps the whole string, since lastIndexOf returns
        // -1 and substring starts at 0.
        String name = url.substring(url.lastIndexOf('/') + 1);
        if (!name.endsWith(".apk")) {
            name = "update.apk";
        }
        File dir = new File(Master.getInstance().mAppDir, "apk");
        // The mkdirs result is not checked; it returns false when the folder already exists, which
        // is the usual case after the first update.
        dir.mkdirs();
        mApkFile = new File(dir, name);
        download(url);
    }

    private void download(String url) {
        mDone = false;
        // Hiding the button during a transfer keeps a second tap from starting a parallel download
        // into the same file.
        mActionBtn.setVisibility(View.GONE);
        mProgressBar.setProgress(0);
        mProgressTv.setText(R.string.apk_down_waiting);
        mCancelable = XutilDownload.DownLoadFile(url, mApkFile.getAbsolutePath(), new Callback.ProgressCallback<File>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                if (total > 0) {
                    // total is 0 or below while the length is unknown, and the bar then stays put.
                    // The product is taken in long, so large files cannot overflow: 512000 of
                    // 2048000 bytes gives 51200000 / 2048000 = 25.
                    int percent = (int) (current * 100 / total);
                    mProgressBar.setProgress(percent);
                    mProgressTv.setText(getString(R.string.apk_down_progress, percent));
                }
            }

            @Override
            public void onSuccess(File result) {
                mApkFile = result;
                mDone = true;
                mProgressBar.setProgress(100);
                mProgressTv.setText(R.string.apk_down_done);
                mActionBtn.setText(R.string.apk_down_install);
                mActionBtn.setVisibility(View.VISIBLE);
                // The installer opens straight away; the button stays visible with the install
                // label in case the user backs out of it.
                install();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // mDone stays false, so the now visible button runs download again.
                mProgressTv.setText(R.string.apk_down_failed);
                mActionBtn.setText(R.string.apk_down_retry);
                mActionBtn.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // onFinished follows success, error and cancel alike, so clearing here makes
                // onDestroy cancel only a transfer that is still running.
                mCancelable = null;
            }
        });
    }

    /** Hands the apk to the system installer. */
    private void install() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtil.checkAndroidNUri(this, mApkFile), "application/vnd.android.package-archive");
        // The read grant lets the installer open the file behind the Uri from
        // FileUtil.checkAndroidNUri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            // startActivity throws when no app handles the apk type; that case ends in a toast
            // instead of a crash.
            ToastUtil.showToast(this, R.string.apk_down_no_installer);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.action_btn:
                if (mDone) {
                    install();
                } else {
                    download(mConfig.APK_DOWNLOAD_URL);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mCancelable != null) {
            // Stops the transfer, so its callbacks do not touch the views of a destroyed activity.
            mCancelable.cancel();
        }
        super.onDestroy();
    }
}
