/*
 * Keeps one XMPP TCP connection and logs it in on a background thread, passing connection events
 * to a listener through a Handler. A connectivity broadcast receiver tracks whether mobile or
 * Wi-Fi is up. When the network drops, it interrupts the login thread; when the network returns,
 * it starts login again. login stores the credentials and sets doLogining, and LoginThread retries
 * with growing delays while isLoginAllowed holds. logout and release clear the flag, stop the
 * thread, release the reconnection manager and disconnect; release also unregisters the receiver
 * that the constructor registered.
 */
package com.zenlevio.im.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

import com.zenlevio.im.Master;
import com.zenlevio.im.util.NSLog;

import java.io.IOException;
import java.util.Random;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.XMPPTCPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.xutils.x;

public class XmppConnectionManager {

	/**
	 * Handler message codes; handleMessage dispatches on msg.what, so the five values must stay
	 * distinct.
	 */
	private static final int MSG_CONNECTTING = 0;

	private static final int MSG_CONNECTED = 1;

	private static final int MSG_AUTHENTICATED = 2;

	private static final int MSG_CONNECTION_CLOSED = 3;

	private static final int MSG_CONNECTION_CLOSED_ON_ERROR = 4;

	private Context mContext;

	private XMPPConnection mConnection;

	/** 重连管理器 */
	private XReconnectionManager mReconnectionManager;

	/** 通知连接状态的回调接口 */
	private NotifyConnectionListener mNotifyConnectionListener;

	/** 连接管理器 */
	private ConnectivityManager mConnectivityManager;

	private String mXmppHost;

	private int    mXmppPort;

	/** 当前wifi或gprs是否已连接*/
	private volatile boolean mIsNetWorkActive;

	/** 登录用户名*/
	private String mLoginUserId;

	/** 登录密码 */
	private String mLoginPassword;

	/** 登录线程*/
	private LoginThread mLoginThread;

	/** 是否正在登陆 */
	private volatile boolean doLogining = false;

	private final PingFailedListener mPingFailedListener = new pingFailListener();

	/**
	 * Created without an explicit Looper, so it binds to the looper of the thread that builds this
	 * manager; Smack callbacks from other threads reach the listener on that thread.
	 */
	private Handler mNotifyConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CONNECTTING) {
				if (mNotifyConnectionListener != null) {
					mNotifyConnectionListener.notifyConnectting();
				}
			} else if (msg.what == MSG_CONNECTED) {
				XMPPConnection connection = (XMPPConnection) msg.obj;
				if (mNotifyConnectionListener != null) {
					mNotifyConnectionListener.notifyConnected(connection);
				}
			} else if (msg.what == MSG_AUTHENTICATED) {
				XMPPConnection connection = (XMPPConnection) msg.obj;
				if (mNotifyConnectionListener != null) {
					mNotifyConnectionListener.notifyAuthenticated(connection);
				}
			} else if (msg.what == MSG_CONNECTION_CLOSED) {
				if (mNotifyConnectionListener != null) {
					mNotifyConnectionListener.notifyConnectionClosed();
				}
			} else if (msg.what == MSG_CONNECTION_CLOSED_ON_ERROR) {
				if (mNotifyConnectionListener != null) {
					// msg.obj carries the exception passed to connectionClosedOnError.
					Exception e = (Exception) msg.obj;
					mNotifyConnectionListener.notifyConnectionClosedOnError(e);
				}
			}
		}
	};


	private BroadcastReceiver mNetWorkChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				return;
			}
			boolean isActive = isGprsOrWifiConnected();
			// Only a change in the combined mobile-or-Wi-Fi state counts; going from Wi-Fi to
			// mobile while both report connected leaves isActive true and is ignored.
			if (mIsNetWorkActive == isActive) {
				return;
			}

			NSLog.d(10, "网络状态改变了");

			mIsNetWorkActive = isActive;
			if (!mIsNetWorkActive) {
				// Once mIsNetWorkActive is false, isLoginAllowed fails, so the interrupted thread
				// leaves its retry loop instead of sleeping on.
				if (mLoginThread != null && mLoginThread.isAlive()) {
					mLoginThread.interrupt();
				}
			} else {
				// Login restarts only if a login is still requested and the connection is not
				// authenticated, and it reuses the stored credentials.
				if (isLoginAllowed()) {
					login(mLoginUserId, mLoginPassword);
				}
			}
			mReconnectionManager.setNetWorkState(mIsNetWorkActive);
		}
	};

	/**
	 * Runs on Smack's threads, so each event is posted to the handler, with the connection or the
	 * exception in msg.obj.
	 */
	private AbstractConnectionListener mAbstractConnectionListener = new AbstractConnectionListener() {
		@Override
		public void connected(XMPPConnection connection) {
			NSLog.d(10, "Xmpp connected");
			Message msg = mNotifyConnectionHandler
					.obtainMessage(MSG_CONNECTED);
			msg.obj = connection;
			msg.sendToTarget();
		}

		@Override
		public void authenticated(XMPPConnection connection) {
			NSLog.d(10, "Xmpp authenticated");
			Message msg = mNotifyConnectionHandler
					.obtainMessage(MSG_AUTHENTICATED);
			msg.obj = connection;
			msg.sendToTarget();
		}

		@Override
		public void connectionClosed() {
			NSLog.d(10, "Xmpp connectionClosed");
			mNotifyConnectionHandler.sendEmptyMessage(MSG_CONNECTION_CLOSED);
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			NSLog.d(10, "Xmpp connectionClosedOnError");
			Message msg = mNotifyConnectionHandler
					.obtainMessage(MSG_CONNECTION_CLOSED_ON_ERROR);
			msg.obj = e;
			msg.sendToTarget();
		}
	};

	public XmppConnectionManager(Context mContext, NotifyConnectionListener statusListener) {
		this.mContext = mContext;
		mNotifyConnectionListener = statusListener;
		// One connection object serves every login; switching users disconnects it rather than
		// building a new one.
		mConnection = new XMPPTCPConnection(getConnectionConfiguration());
		mConnection.addConnectionListener(mAbstractConnectionListener);
		// Must come before the reconnection manager is built, because it sets the mIsNetWorkActive
		// value passed in as the initial state.
		initNetWorkStatusReceiver();
		mReconnectionManager=new XReconnectionManager(mContext,mConnection,true,mIsNetWorkActive);
	}

	public XMPPConnection getConnection() {
		return mConnection;
	}

	public boolean isAuthenticated() {
		return mConnection != null && mConnection.isConnected() && mConnection.isAuthenticated();
	}

	private void initNetWorkStatusReceiver() {
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mIsNetWorkActive = isGprsOrWifiConnected();

		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mNetWorkChangeReceiver, intentFilter);
	}

	/**
	 * Only the mobile and Wi-Fi types are checked; a null NetworkInfo counts as disconnected.
	 */
	private boolean isGprsOrWifiConnected() {
		NetworkInfo gprs = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		boolean isGprsConnected = gprs != null && gprs.isConnected();
		boolean isWifiConnected = wifi != null && wifi.isConnected();
		return isGprsConnected || isWifiConnected;
	}

	String getHost() {
		return mXmppHost;
	}

	int getPort() {
		return mXmppPort;
	}

	/**
	 * Also stores the host and port read back by getHost and getPort. Smack's own reconnection and
	 * presence-on-login are turned off; presence is sent later by presenceOnline.
	 */
	private ConnectionConfiguration getConnectionConfiguration() {

		mXmppHost = Master.getInstance().getConfig().XMPPHost;

		mXmppPort = Master.getInstance().getConfig().XMPP_PORT;


		ConnectionConfiguration connConfig = new ConnectionConfiguration(mXmppHost, mXmppPort,
				Master.getInstance().getConfig().XMPPDomain);
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		connConfig.setCompressionEnabled(false);
		connConfig.setSendPresence(false);
		connConfig.setReconnectionAllowed(false);
		connConfig.setDebuggerEnabled(false);

		return connConfig;
	}

	private class LoginThread extends Thread {
		/* 本次登录失败的次数*/
		private int attempts;
		/* 随机基数，通过随机基数来计算每次重连的时间*/
		private int randomBase = new Random().nextInt(11) + 5;

		private String loginUserId;
		private String loginPassword;

		public LoginThread(String loginUserId, String loginPassword) {
			this.loginUserId = loginUserId;
			this.loginPassword = loginPassword;
			NSLog.d(10, "loginUserId:" + loginUserId);
			this.setName("Xmpp Login Thread" + loginUserId);
		}

		public boolean isSameUser(String loginUserId, String loginPassword) {
			return this.loginUserId.equals(loginUserId)
					&& this.loginPassword.equals(loginPassword);
		}

		public int getAttempts() {
			return attempts;
		}

		/** 失败次数越多，重试前等待的秒数越长 */
		private int timeDelay() {
			// Counts this failure before choosing the delay. With a base of 10: attempts 1 to 7
			// wait 10 s, attempts 8 to 13 wait 60 s, and attempt 14 onward waits 300 s.
			attempts++;
			if (attempts > 13)
				return randomBase * 6 * 5;
			else if (attempts > 7)
				return randomBase * 6;
			else
				return randomBase;
		}

		@Override
		public void run() {
			while (isLoginAllowed()) {
				mNotifyConnectionHandler.sendEmptyMessage(MSG_CONNECTTING);
				NSLog.d(10,"login try");
				try {
					// Connects only when needed, then registers a 5-second ping on the live
					// connection before logging in with the fixed resource.
					if(!mConnection.isConnected()) {
						((XMPPTCPConnection) mConnection).connectWithoutLogin();
						NSLog.d(10, "disConnect,now try to connect without login");
					}
					if(mConnection.isConnected()) {
						PingManager pm = PingManager.getInstanceFor(mConnection);
						pm.setPingInterval(5);
						pm.registerPingFailedListener(mPingFailedListener);
						mConnection.login(loginUserId, loginPassword, "youjob");
						NSLog.d(10,"has connect,now try to login with " + loginUserId);
					}
				} catch (SaslException e) {
					e.printStackTrace();
				} catch (SmackException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XMPPException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
				if (mConnection.isAuthenticated()) {
					//如果在登录期间切换账号，则登录过程会登录a成功,切换后用b成功，防止a的覆盖b
					//当然，如果先登录a成功，又切换到b，b会失败
					if (!StringUtils.parseName(mConnection.getUser()).equals(loginUserId)) {
						disconnect();
						// continue skips the delay, so the next pass reconnects and logs in as
						// loginUserId at once.
						continue;
					}

					// Clearing the flag ends this loop and stops network-change re-logins until
					// login is called again.
					doLogining = false;
					continue;
				}

				int remainingSeconds = timeDelay();
				NSLog.d(10, "try login xmpp delay：remainingSeconds："+ remainingSeconds);
				// Sleeps one second at a time so that a logout or network loss ends the wait
				// within about a second. An interrupt is caught without counting down, and the
				// condition is checked again.
				while (isLoginAllowed() && remainingSeconds > 0) {
					NSLog.d(10, "try login xmpp delay");
					try {
						Thread.sleep(1000);
						remainingSeconds--;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	class pingFailListener implements PingFailedListener {
		@Override
		public void pingFailed() {
			 NSLog.d(10, "ping fail................");
		}
	}

	private boolean isLoginAllowed() {
		// All three must hold: a login was requested, the network is up, and the connection is not
		// both connected and authenticated.
		return doLogining && mIsNetWorkActive && (!mConnection.isConnected() || !mConnection.isAuthenticated());
	}

	public void logout() {
		// Cleared first so that the login loop and the network receiver stop starting new attempts
		// before the connection is torn down.
		doLogining = false;

		if (mLoginThread != null && mLoginThread.isAlive()) {
			mLoginThread.interrupt();
		}
		mReconnectionManager.release();
		if (mConnection == null) {
			return;
		}
		if (mConnection.isConnected() && mConnection.isAuthenticated()){
			// Offline presence is sent only when authenticated; after that, any open connection is
			// closed.
			presenceOffline();
		}
		if (mConnection.isConnected()) {
			disconnect();
		}
	}

	//如果连接上了服务器，则选择该用户的登录状态是否切换
	public void login(String userId, String password) {
		// Serializes concurrent login calls, since they read and replace mLoginThread and the
		// stored credentials.
		synchronized(this) {
			NSLog.d(10, "login start");
			if (mConnection.isAuthenticated()) {
				NSLog.d(10, "isAuthenticated true");
				// Already logged in as the same user, so nothing is done; a different user forces
				// a disconnect first.
				if (StringUtils.parseName(mConnection.getUser()).equals(userId)) {
					return;
				}
				disconnect();
			}
			if (mLoginThread != null && mLoginThread.isAlive()) {
				NSLog.d(10, "mLoginThread isAlive");
				if (mLoginThread.isSameUser(userId, password)) {
					// A live thread for the same credentials is kept while it has made 13 attempts
					// or fewer. Past that, it is replaced, so the new thread's delay starts again
					// from its base rather than 300 s.
					if (mLoginThread.getAttempts() <= 13) return;
					else {
						mLoginThread.interrupt();
						doLogining = false;
					}
				} else {
					mLoginThread.interrupt();
					doLogining = false;
				}
			}

			long start = System.currentTimeMillis();
			// Busy-waits up to 3000 ms for the interrupted thread to end, then continues whether
			// or not it has.
			while (mLoginThread != null && mLoginThread.isAlive()
					&& System.currentTimeMillis() - start <= 3000) {
			}

			// Set before the network check, so that with no network the credentials are kept and
			// the receiver starts the login when connectivity returns.
			doLogining = true;

			mLoginUserId = userId;
			mLoginPassword = password;

			if (!mIsNetWorkActive) { 
				return; 
			}

			mLoginThread = new LoginThread(userId, password);
			mLoginThread.start();
		}
	}

	/**
	 * Unlike logout, also unregisters the receiver and sends offline presence whenever connected,
	 * even if not authenticated.
	 */
	void release() {
		if(mContext != null && mNetWorkChangeReceiver != null)
			mContext.unregisterReceiver(mNetWorkChangeReceiver);
		doLogining = false;
		if (mLoginThread != null && mLoginThread.isAlive())
			mLoginThread.interrupt();
		mReconnectionManager.release();
		if (mConnection != null && mConnection.isConnected()) {
			presenceOffline();
			disconnect();
		}
	}

	/**
	 * Sends the available presence on the xUtils task executor instead of the caller's thread.
	 * XMPP servers usually hold offline messages until that presence arrives.
	 */
	public void handOfflineMessage(){
		NSLog.d(10,"这里是去获取离线消息handofflineMessage");
		x.task().run(new Runnable(){
			@Override
			public void run() {
				presenceOnline();
			}
		});
	}

	public void presenceOnline(){
		Presence AvailablePresence = new Presence(Presence.Type.available);
		try {
			mConnection.sendPacket(AvailablePresence);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	public void presenceOffline(){
		Presence UnAvailablePresence = new Presence(Presence.Type.unavailable);
		try {
			mConnection.sendPacket(UnAvailablePresence);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	private void disconnect() {
		// NotConnectedException is swallowed, so calling this on a closed connection is harmless.
		try {
			mConnection.disconnect();
		} catch (SmackException.NotConnectedException e) {
			// already closed
		}
	}
}
