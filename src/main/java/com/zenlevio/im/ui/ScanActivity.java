/*
 * Opens the QR capture screen straight away. A returned result is passed as a browsable VIEW
 * intent to whatever app handles it. The activity closes itself after any result, including a
 * cancelled scan.
 */
package com.zenlevio.im.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.util.Base64;
import com.zxing.qrcode.CaptureActivity;

public class ScanActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		Master.getInstance().addAty(this);
		//这里直接进入扫描界面
		Intent zxingIntent = new Intent(getApplicationContext(),
				CaptureActivity.class);
		// Request code 0 is never checked in onActivityResult, so any result is treated as the
		// scan.
		startActivityForResult(zxingIntent, 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			// 取出返回的值，即二维码保存的信息
			String scanResult = data.getStringExtra("resultString");
			// A scanned URL (the app's own QR) opens as it is; other text is a Base64 URL.
			try {
			// Any RuntimeException from this block is logged and the activity still finishes, for
			// example a null result string or no app to handle the URI
			// (ActivityNotFoundException).
			String url = scanResult.startsWith("http") ? scanResult : new String(Base64.decode(scanResult));

			Log.i("lyl", "scanResult =" + scanResult);
			Log.i("lyl", "url =" + url);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			startActivity(intent);
			} catch (RuntimeException e) {
				Log.w("lyl", "cannot open scanResult =" + scanResult, e);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after both success and cancel, so this screen never stays visible once the scan
		// screen returns.
		finish();
	}
}
