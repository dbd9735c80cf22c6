/*
 * Shows an about screen with the app name and version, and on a tap of the report_a_problem row
 * compares the installed version name with the server version held in
 * Master.getInstance().mAndroidVersion. If the local version sorts lower, a custom upgrade dialog
 * opens whose confirm button starts ApkDownActivity. When Master's mForce is "0" that dialog has
 * no cancel button and back can't dismiss it; otherwise it has both buttons. If the local version
 * is equal or higher, a toast says the app is current.
 */
package com.zenlevio.im.ui.me;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigInteger;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.downloader.ApkDownActivity;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.DeviceInfoUtil;
import com.zenlevio.im.util.ToastUtil;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Row whose click runs the upgrade check through onClick.
     */
    private RelativeLayout report_a_problem;

    TextView center_tv;
    ImageView more_btn;
    TextView back_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        Master.getInstance().addAty(this);
        hideActionBar();

        center_tv = (TextView)findViewById(R.id.center_tv);
        more_btn = (ImageView)findViewById(R.id.more_btn);
        back_btn = (TextView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);
        more_btn.setVisibility(View.GONE);

        center_tv.setText("版本检测");

        TextView tv = (TextView)findViewById(R.id.version_tv);
        // The label takes its version from DeviceInfoUtil, while checkUpgrade reads the package's
        // versionName through getVersionName below.
        tv.setText(getString(R.string.app_name) + " " + DeviceInfoUtil.getVersionName(mContext));

        report_a_problem = (RelativeLayout)findViewById(R.id.report_a_problem);
        report_a_problem.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.report_a_problem://检查版本更新

                checkUpgrade();
                break;
        }
    }


    private void checkUpgrade() {
        if (Master.getInstance().mAndroidVersion == null) {
            return;
        }
        String serverVersion = Master.getInstance().mAndroidVersion;

        // With no server version there is nothing to compare, so the check ends without a dialog
        // or a toast.
        if (TextUtils.isEmpty(serverVersion)) {
            return;
        }

        String localVersion = "" + getVersionName(this);

        // The versions are compared part by part, numeric parts by value and others as strings
        // ignoring case. A negative result means the local version sorts before the server one,
        // e.g. "1.2" against "1.3", or "1.9" against "1.10".
        if (compareVersions(localVersion, serverVersion) < 0) {//如果需要更新就提示升级
            // Only the exact string "0" selects the mandatory dialog; any other value, null
            // included, gives the optional one.
            if ("0".equals(Master.getInstance().mForce)) {//强制更新
                showUpgradeDialog(R.string.app_upgrade_title, R.string.app_force_upgrade_tip, true);
            } else {//非强制更新
                showUpgradeDialog(R.string.app_upgrade_title, R.string.app_upgrade_tip, false);

            }
        } else {
            ToastUtil.showToast(this,"当前已是最新版本");


        }
    }


    private void showUpgradeDialog(int titleId, int contentId, boolean isOk) {
        // The dialog is shown before its window content is replaced, because an AlertDialog builds
        // its own content when shown and would overwrite a layout set earlier.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // Clearing these flags lets the dialog window take focus and the soft keyboard, which
        // AlertDialog otherwise blocks when it holds no text field of its own.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        // 设置窗口的内容页面,custom_dailog.xml文件中定义view内容
        window.setContentView(R.layout.custom_dailog);
        TextView titletv = (TextView) window.findViewById(R.id.title);
        titletv.setText(titleId);
        Button cancel = (Button) window.findViewById(R.id.cancle);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        EditText content = (EditText) window.findViewById(R.id.content);
        content.setText(contentId);
        // The message sits in a disabled field so it can't be edited, with a white background set
        // on it.
        content.setClickable(false);
        content.setEnabled(false);
        content.setBackgroundResource(R.color.white);
        View spaceView = (View) window.findViewById(R.id.space);
        Button sure = (Button) window.findViewById(R.id.ok);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirming starts the download screen and then closes the dialog; in the
                // mandatory case this is the only way out.
                openActivity(ApkDownActivity.class);
                dlg.dismiss();
            }
        });
        // For a mandatory upgrade the cancel button and its spacer are removed and the dialog is
        // made non-cancelable.
        if (isOk) {
            cancel.setVisibility(View.GONE);
            spaceView.setVisibility(View.GONE);
            dlg.setCancelable(false);
        }
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    /**
     * Numeric parts go through BigInteger, so digit runs too long for a long still compare by
     * value. A part counts as numeric only if every character is a digit, so "2" against "2b"
     * falls back to a string compare, where the prefix sorts first. Example: "2.0.1" against "2.0"
     * ties on the first two parts, then the lengths 3 and 2 give 1.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            String x = pa[i];
            String y = pb[i];
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) {
                c = new BigInteger(x).compareTo(new BigInteger(y));
            } else {
                c = x.compareToIgnoreCase(y);
            }
            if (c != 0) {
                return c;
            }
        }
        // As with the string comparison, a version that extends the other sorts after it.
        return pa.length - pb.length;
    }

    /**
     * Looks up this app's own package; any exception is printed and null is returned.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }
}
