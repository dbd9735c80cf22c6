/*
 * Presents a native grid of seven tiles and routes each tap to its action: scanning, news and
 * activity pages in WebViewActivity, a friend lookup, or the game. The game tile starts the
 * separately installed game app when its version is high enough. Otherwise, a worker thread copies
 * an APK bundled in assets to external storage and posts the path to a handler that opens the
 * system installer. isCopying and isMakingFriendsPost stop a repeat tap from starting a second
 * copy or request.
 */
package com.zenlevio.im.ui.me;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.AppConfig;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.FriendInfo;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.anonymity.AnonymityActivity;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.tool.WebViewActivity;
import com.zenlevio.im.util.FileUtil;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.ui.ScanActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NavigationFragment_backup extends EasyFragment implements
		View.OnClickListener {

    TextView center_tv;

    TextView back_btn;

    ImageView more_btn;

    /**
     * Cast from the host activity in initView, so this fragment must live in a BaseActivity; its
     * mConfig supplies the news, activity and lookup URLs.
     */
    BaseActivity activity;

	boolean isMakingFriendsPost = false;
	boolean isCopying = false;

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onCreateView(Bundle savedInstanceState, boolean fromCreate) {
		if (fromCreate) {
			initView();
		}
	}

	private void initView() {
        center_tv = (TextView)findViewById(R.id.center_tv);
        center_tv.setText(R.string.nav);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView)findViewById(R.id.back_btn);

        more_btn.setVisibility(View.GONE);
        back_btn.setVisibility(View.GONE);
		activity = (BaseActivity) getActivity();

		// The returned layouts are not kept; each call only wires a tile to onClick, so each id
		// must exist in fragment_app as a RelativeLayout.
		findRelativeLayoutById(R.id.scanner);
		findRelativeLayoutById(R.id.making_friends);
		findRelativeLayoutById(R.id.news);
		findRelativeLayoutById(R.id.activity);
		findRelativeLayoutById(R.id.game);
		findRelativeLayoutById(R.id.shopping);
		findRelativeLayoutById(R.id.distributor);

	}

	private RelativeLayout findRelativeLayoutById(int id) {
		RelativeLayout rl = (RelativeLayout) findViewById(id);
		rl.setClickable(true);
		rl.setOnClickListener(this);
		return rl;
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.scanner:
			intent = new Intent(getActivity(),ScanActivity.class);
			startActivity(intent);
			break;
		case R.id.making_friends:
			if (!isMakingFriendsPost) {
				makingFriends();
			}
			break;
		case R.id.news:
			intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra("url", activity.mConfig.LIST_NEWS);
			intent.putExtra("title", getString(R.string.news));
			startActivity(intent);
			break;
		case R.id.activity:
			intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra("url", activity.mConfig.LIST_ACTIVITY);
			intent.putExtra("title", getString(R.string.activity));
			startActivity(intent);
			break;
		case R.id.game:
			if (isApkInstall()) {
				Intent i = new Intent();
				ComponentName cn = new ComponentName("com.zenlevio.game",
						"com.zenlevio.game.GameActivity");
				i.setComponent(cn);
				// The game app receives the current access token and user id as extras.
				i.putExtra("accessToken",Master.getInstance().mAccessToken);
				i.putExtra("userId", Master.getInstance().mLoginUser.getUserId());
				startActivity(i);
			}
			else {
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/7sGame.apk";
				// The flag is raised here on the UI thread before the thread starts, so a tap made
				// before the worker runs is also ignored.
				if (!isCopying) {
					Toast.makeText(getActivity(), "正在安装，请稍后",
							Toast.LENGTH_LONG).show();
					isCopying = true;
					new CopyApkThread(path).start();
				}

			}
			break;
		}
	}

	/**
	 * The data URI is set and the installer started only while the fragment is attached. The
	 * installer intent carries only the APK.
	 */
	private void startInstallApp(String path) {
		Log.i("lyl", "path2 =" + path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (getActivity()!=null){
			intent.setDataAndType(FileUtil.checkAndroidNUri(getActivity(), new File(path)),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}
	}

    /**
     * 判断游戏是否安装
     */
    private boolean isApkInstall() {
        PackageInfo packageInfo = null;
        int versionCode;

        try {
            // getPackageInfo throws NameNotFoundException when the game is absent, and the catch
            // turns that into false.
            packageInfo = getActivity().getPackageManager().getPackageInfo("com.zenlevio.game", 0);
            if (packageInfo == null) {
                return false;
            }

            // The bundled archive's info is only logged and does not affect the result.
            PackageInfo info = getActivity().getPackageManager().getPackageArchiveInfo("file:///android_asset/7sGame.apk", PackageManager.GET_ACTIVITIES);
            if (info != null) {
                Log.i("lyl", "versionCode =" + info.versionCode);
            } else {
                Log.i("lyl", "info == null");
            }
            // Example: with GAME_VERSION_CODE at 5, an installed versionCode of 4 returns false
            // and leads to the copy path, while 5 or more starts the game directly.
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 游戏没有安装的时候
            return false;
        }
        // 已安装版本不低于7才可直接启动
        return AppConfig.GAME_VERSION_CODE <= versionCode;
    }

	/**
	 * isCopying is cleared after copyApkFromAssets returns, whether or not the copy succeeded, so
	 * a later tap can try again.
	 */
	class CopyApkThread extends Thread {
		String path;

		public CopyApkThread(String path) {
			this.path = path;
		}

		@Override
		public void run() {
			super.run();
			isCopying = true;
			copyApkFromAssets(path);
			isCopying = false;
		}
	}

    /**
     * Streams the asset in 1024-byte chunks until read reports end of stream. It returns true only
     * after the whole asset is written and both streams are closed. On success, the path goes to
     * handler, so the installer is started off the worker thread.
     */
    public boolean copyApkFromAssets(String path) {
        boolean copyIsFinish = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = getActivity().getAssets().open("7sGame.apk");
            File file = new File(path);
            // createNewFile keeps an existing file, but FileOutputStream then truncates it, so an
            // older copy is fully replaced.
            file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();
            copyIsFinish = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // These close the streams when an IOException skipped the explicit closes; closing an
            // already closed stream is harmless.
            closeQuietly(fos);
            closeQuietly(is);
        }
        if (copyIsFinish) {
            Message msg = handler.obtainMessage();
            Log.i("lyl", "path1 =" + path);
            msg.obj = path;
            handler.sendMessage(msg);
        }
        return copyIsFinish;
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj is the path string set in copyApkFromAssets.
            String path = String.valueOf(msg.obj);
            startInstallApp(path);

        }
    };

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo("com.zenlevio.game",
                    PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return null;
    }

	/**
	 * 交友
	 */
	private void makingFriends() {
		// The flag is cleared in both callbacks, so taps are ignored until a response or failure
		// arrives.
		isMakingFriendsPost = true;
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("accessToken", Master.getInstance().mAccessToken);
		jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
		// The lookup key is the user's own telephone number.
		jsonObject.put("key", Master.getInstance().mLoginUser.getTelephone());
		StringAsyncHttpClient<FriendInfo> myHttpClient = new StringAsyncHttpClient<FriendInfo>();
		myHttpClient.setTimeout(3000);
		myHttpClient.post(activity.mConfig.USER_FIND_BY_KEY, jsonObject.toJSONString(),
				new StringAsyncHttpClient.Listener<FriendInfo>() {

					@Override
					public void onFailure(int statusCode, String errMsg) {
						// A failed request still opens AnonymityActivity.
						isMakingFriendsPost = false;
						openActivity(AnonymityActivity.class);
					}

					@Override
					public void onSuccess(int code,
							ObjectResult<FriendInfo> result,String resultCode) {
						isMakingFriendsPost = false;
						// On success, the screen opens only for code 0 with anonymous other than
						// 1; in every other case, the tap has no visible effect.
						if (code == 0) {
							FriendInfo friendInfo = result.getData();
							int anonymous = friendInfo.getAnonymous();
							if (anonymous != 1) {
								openActivity(AnonymityActivity.class);// 进入匿名墙
							}
						}
					}
				}, FriendInfo.class);
	}

	@Override
	protected int inflateLayoutId() {
		return R.layout.fragment_app;
	}

}
