/*
 * The startup screen. It fetches remote configuration, or uses an empty one when offline, and
 * installs it in Master. It then waits until at least two seconds have passed since launch and
 * routes by the stored login state. Control runs initConfig → setConfig → ready → jump, which ends
 * in one of four places: login history, the main screen, the first-run guide, or revealing the
 * login/register buttons in place.
 */
package com.zenlevio.im.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.AppConfig;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ConfigBean;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.account.LoginHistoryActivity;
import com.zenlevio.im.ui.account.RegisterActivity;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.welcome.GuideActivity;
import com.zenlevio.im.util.DeviceInfoUtil;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.volley.ObjectResult;

public class SplashActivity extends BaseActivity {

	private Button mSelectLoginBtn;

	private Button mSelectRegBtn;

	private RelativeLayout mSelectLv;
	/**
	 * Set only in setConfig; ready() does nothing until it is true.
	 */
	private boolean mConfigReady = false;

	/**
	 * Launch time, used by ready() to pad the splash to 2000 ms.
	 */
	private long mStartTimeMs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		setContentView(R.layout.activity_splash);
		Master.getInstance().addAty(this);
		mStartTimeMs = System.currentTimeMillis();

		mSelectLv = (RelativeLayout)findViewById(R.id.select_lv);
		mSelectLoginBtn = (Button)findViewById(R.id.select_login_btn);
		mSelectRegBtn = (Button)findViewById(R.id.select_register_btn);

		Master.getInstance().dbCoreData.getOrgIdFlagList();

		mSelectLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, LoginActivity.class));
				SplashActivity.this.finish();
			}
		});
		mSelectRegBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, RegisterActivity.class));
				SplashActivity.this.finish();
			}
		});

		// Hidden until stay() fades it in, so the buttons cannot be tapped during routing.
		mSelectLv.setVisibility(View.INVISIBLE);

		initConfig();
	}

	private void initConfig() {
		// Offline, the app uses an empty ConfigBean, while the network-failure path passes null;
		// both go through AppConfig.initConfig.
		if (!Master.getInstance().isNetworkActive()) {
			setConfig(new ConfigBean());
			return;
		}
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("serial", DeviceInfoUtil.getDeviceId(mContext));
		jsonObject.put("type", "1");

		StringAsyncHttpClient<ConfigBean> client = new StringAsyncHttpClient<>();
		// The 4000 ms timeout caps how long the splash waits for the network before onFailure
		// routes on with a null config.
		client.setTimeout(4000);
		String url = AppConfig.CONFIG_URL;
		client.post(url, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<ConfigBean>() {
			@Override
			public void onSuccess(int requestId, ObjectResult<ConfigBean> result, String action) {
				setConfig(result.getData());
			}

			@Override
			public void onFailure(int requestId, String action) {
				showLongMessage(R.string.net_exception);
				setConfig(null);
			}
		}, ConfigBean.class);
	}

	private void setConfig(ConfigBean configBean) {
		NSLog.d(6,"升级数据-->"+JSON.toJSONString(configBean));
		AppConfig config = AppConfig.initConfig(this, configBean);
		Master.getInstance().setConfig(config);
		// Only non-null values overwrite Master's version fields, so values set earlier in the
		// process are kept otherwise.
		if (configBean != null && configBean.getAndroidVersion() != null)
			Master.getInstance().mAndroidVersion = configBean.getAndroidVersion();
		if (configBean != null && configBean.getForce() != null)
			Master.getInstance().mForce = configBean.getForce();
		mConfigReady = true;
		ready();
	}

	private void ready() {
		if (!mConfigReady) return;
		// Example: config arrives 700 ms after launch, so the delay is 2000 - 700 = 1300 ms; at
		// 2500 ms it is clamped to 0 and jump runs at once.
		int timeWast = (int) (System.currentTimeMillis() - mStartTimeMs);
		if (timeWast > 2000) {
			timeWast = 0;
		} else {
			timeWast = 2000 - timeWast;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				jump();
			}
		}, timeWast);
	}

	@SuppressLint("NewApi")
	private void jump() {
		// The user may leave during the delay, and starting activities from a destroyed one is
		// skipped. isDestroyed needs API 17, hence the SuppressLint.
		if (isDestroyed()) {
			return;
		}
		// status code returned by LoginHelper.prepareUser
		int status = LoginHelper.prepareUser(mContext);
		Intent intent = new Intent();
		// The token-overdue, no-update and full statuses all open MainActivity, a simple-telephone
		// status opens login history, and any other status falls to go().
		switch (status) {
			case LoginHelper.STATUS_USER_SIMPLE_TELPHONE:
				intent.setClass(mContext, LoginHistoryActivity.class);
				startActivity(intent);
				finish();
				break;
			case LoginHelper.STATUS_USER_TOKEN_OVERDUE:
			case LoginHelper.STATUS_USER_NO_UPDATE:
			case LoginHelper.STATUS_USER_FULL: {
				intent.setClass(mContext, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			default:
				go();
				break;
		}

	}

	private void go() {
		SharedPreferences preferences = getSharedPreferences("data",MODE_PRIVATE);
		// A missing key reads as true. The flag is committed as false before the guide opens, so
		// the guide appears only on the first launch with no stored session.
		boolean isFirst = preferences.getBoolean("isFirst",true);
		if (isFirst) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("isFirst", false);
			editor.commit();
			openActivity(GuideActivity.class);
			finish();
		}else {
			stay();
		}
	}

	private void stay() {
		// Keeps the splash open and fades in the login/register choice; the two button listeners
		// take over from here.
		mSelectLv.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.alpha_in);
		mSelectLv.startAnimation(animation);
	}
}
