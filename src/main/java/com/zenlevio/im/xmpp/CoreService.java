/*
 * Runs the app's XMPP session as an Android Service, handing connection and login to an
 * XmppConnectionManager on a private background HandlerThread. onCreate starts that thread and
 * queues Smack initialisation, then onBind and onStartCommand load credentials from Master's login
 * user and queue the start of login on the same thread, so initialisation always runs first. The
 * connection listener turns connection events into connectionStatus codes, which it passes to
 * ListenerManager. After a matching authentication, init builds or resets the receipt, single-chat
 * and group-chat managers and fetches offline messages. The send and group methods act only while
 * authenticated with those managers in place; otherwise they report failure or do nothing.
 */
package com.zenlevio.im.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.OrgIdFlag;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.bean.message.NewFriendMessage;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.util.Constants;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.PreferenceUtils;

import java.util.List;

import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

public class CoreService extends Service {
    static final String TAG = "lyl";
    static final boolean DEBUG = true;
    /**
     * Extra keys written by getIntent(ctx, ...) and read back in onStartCommand.
     */
    private static final String EXTRA_LOGIN_USER_ID = "login_user_id";
    private static final String EXTRA_LOGIN_PASSWORD = "login_password";
    private static final String EXTRA_LOGIN_NICK_NAME = "login_nick_name";
    private CoreServiceBinder mBinder;
    private XmppConnectionManager mConnectionManager;
    private SmackAndroid mSmackAndroid;

    /**
     * Set true only by logout when a manager exists and reset to false in notifyConnected; while
     * true, notifyConnectionClosed skips the automatic reLogin.
     */
    private boolean isLoginOut = false;

    /* 各种XMPP协议管理器 */
    private ReceiptManager mReceiptManager;
    private XChatManager mXChatManager;
    private XMucChatManager mXMucChatManager;

    /**
     * Overwritten from Master's login user by both onBind and onStartCommand, then read on the
     * handler thread by startXMPPWork and by the listener callbacks.
     */
    private String mLoginUserId, mLoginPassword, mLoginNickName;

    public boolean isLoginOut() {
        return isLoginOut;
    }

    public void setLoginOut(boolean loginOut) {
        isLoginOut = loginOut;
    }

    public static Intent getIntent(Context ctx) {
        return new Intent(ctx, CoreService.class);
    }

    /**
     * onStartCommand replaces the user id and password from these extras with Master's login user
     * values, so only the nick name from the extras is kept.
     */
    public static Intent getIntent(Context ctx, String loginUserId, String loginPassword, String loginNickName) {
        Intent intent = new Intent(ctx, CoreService.class);
        intent.putExtra(EXTRA_LOGIN_USER_ID, loginUserId);
        intent.putExtra(EXTRA_LOGIN_PASSWORD, loginPassword);
        intent.putExtra(EXTRA_LOGIN_NICK_NAME, loginNickName);
        return intent;
    }

    private HandlerThread myHandlerThread;
    private Handler handler;
    /**
     * A single fixed id, so each posted chat notification replaces the previous one instead of
     * stacking.
     */
    private int notifyId = 1003020303;
    /**
     * Both codes go to the one looper, which handles them in the order sent; INIT_WHAT is sent in
     * onCreate, before any START_WORK_WHAT.
     */
    private final int INIT_WHAT = 0;
    private final int START_WORK_WHAT = 1;

    /**
     * Posts a notification only when the IS_NOTIFICATION preference is on; the message type picks
     * the text. Types 1, 6105 and 6106 show the message content, and other known types show a
     * fixed phrase. For example, type 2 gives the image phrase, while type 7 falls to default and
     * returns with no notification.
     */
    public void notificationMesage(ChatMessage message) {
        int msgType = message.getType();
        String messageStr = "";
        if (PreferenceUtils.getBoolean(this, Constants.IS_NOTIFICATION)) {

            switch (msgType) {
                case 1:
                    messageStr = message.getContent();
                    break;
                case 2:
                    messageStr = "收到一张新图片";
                    break;
                case 3:
                    messageStr = "收到一断新的语音";
                    break;
                case 4:
                    messageStr = "收到一个地址";
                    break;
                case 5:
                    messageStr = "收到一个动画表情";
                    break;
                case 6:
                    messageStr = "收到新录像";
                    break;
                case 8:
                    messageStr = "收到一张名片";
                    break;
                case 9:
                    messageStr = "收到新文件";
                    break;
                case 10:
                    messageStr = "系统消息";
                    break;
                case 6105:
                case 6106:
                    messageStr = message.getContent();
                    break;
                default:
                    return;
            }
            NotificationManager notifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(this);

            message.getFromUserId();
            Intent localIntent = new Intent(getApplicationContext(), MainActivity.class);

            // Tapping the notification opens MainActivity; request code 0 and flags 0 give every
            // notification the same PendingIntent.
            PendingIntent localPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, localIntent, 0);

            localBuilder.setContentIntent(localPendingIntent);

            localBuilder
                    .setContentTitle(
                            (message == null ? "新消息" : message
                                    .getFromUserName()))
                    .setContentText(messageStr)
                    .setTicker("您有一条新的信息..")
                    .setWhen(System.currentTimeMillis())
                    .setPriority(0)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
                    .setSmallIcon(R.drawable.app_icon);
            // The notification is built in every case but shown only when Master says the app is
            // not on screen.
            if (!Master.getInstance().isOnScreen) {
                notifyManager.notify(notifyId, localBuilder.build());
            }
        }
    }

    public CoreService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All Smack setup and login run on this one worker thread, so they never block the main
        // thread and never run at the same time as each other.
        myHandlerThread = new HandlerThread("handler-thread");
        myHandlerThread.start();
        handler = new Handler(myHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                NSLog.d(10, "消息： " + msg.what + "  线程： " + Thread.currentThread().getName());
                switch (msg.what) {
                    case INIT_WHAT:
                        // Kept so onDestroy can call its onDestroy.
                        mSmackAndroid = SmackAndroid.init(CoreService.this);
                        break;
                    case START_WORK_WHAT:

                        startXMPPWork(mLoginUserId, mLoginPassword);


                        break;
                }
            }
        };
        handler.sendEmptyMessage(INIT_WHAT);


        mBinder = new CoreServiceBinder();
        NSLog.d(10, "----------------------------------------");
        NSLog.d(10, "CoreService OnCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        NSLog.d(10, "CoreService onBind");
        // Expects Master's login user to be set already; binding without it would throw here.
        LoginUser user = Master.getInstance().mLoginUser;
        mLoginUserId = user.getUserId();
        mLoginPassword = user.getPassword();

        NSLog.d(10, "XMPP start work ............userId=" + mLoginUserId);

        // A bind and a start can each queue this, so startXMPPWork may run twice; the second run
        // reuses the manager and calls login again.
        handler.sendEmptyMessage(START_WORK_WHAT);
        return mBinder;
    }

    private void initConnection() {
        // Passing the listener lets connection events update connectionStatus and drive reLogin
        // and init.
        mConnectionManager = new XmppConnectionManager(this, mNotifyConnectionListener);
        NSLog.d(10, "初始化 ConnectionManager");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the connection before Smack is torn down. Quitting the thread afterwards drops
        // any queued START_WORK_WHAT that has not run yet.
        release();

        if (mSmackAndroid != null) {
            mSmackAndroid.onDestroy();
            mSmackAndroid = null;
        }

        myHandlerThread.quit();

        NSLog.d(10, "CoreService onDestroy");
    }

    private void release() {
        if (mConnectionManager != null) {
            // Cleared before the release: the close that the release causes is handled on the
            // handler thread, and its reLogin must not log the released manager in again.
            XmppConnectionManager released = mConnectionManager;
            mConnectionManager = null;
            released.release();
        }

        // Dropping the managers makes the next init build new ones on the new connection, not
        // reset ones tied to the old connection.
        mReceiptManager = null;
        mXChatManager = null;
        mXMucChatManager = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NSLog.d(10, "CoreService onStartCommand:" + flags);

        if (intent != null) {
            mLoginUserId = intent.getStringExtra(EXTRA_LOGIN_USER_ID);
            mLoginPassword = intent.getStringExtra(EXTRA_LOGIN_PASSWORD);
            mLoginNickName = intent.getStringExtra(EXTRA_LOGIN_NICK_NAME);
        }

        // Master's values always win over the intent extras.
        LoginUser users = Master.getInstance().mLoginUser;
        mLoginUserId = users.getUserId();
        mLoginPassword = users.getPassword();

        NSLog.d(10, "登陆Xmpp账户为   mLoginUserId：" + mLoginUserId);
        handler.sendEmptyMessage(START_WORK_WHAT);
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until something starts it again.
        return START_NOT_STICKY;
    }


    /**
     * Reuses the manager only while its host and port match the current config. For example, if
     * the manager holds port A and the config now gives B, release() clears it and initConnection
     * builds a new one. A null host or a zero port also forces a rebuild.
     */
    public void startXMPPWork(String username, String password) {
        if (mConnectionManager != null) {
            String host = Master.getInstance().getConfig().XMPPHost;
            int port = Master.getInstance().getConfig().XMPP_PORT;
            if (mConnectionManager.getHost() == null || mConnectionManager.getPort() == 0 ||
                    !mConnectionManager.getHost().equals(host) || mConnectionManager.getPort() != port) {
                release();
                NSLog.d(10, "重新创建ConnectionManager");
            }
        }
        if (mConnectionManager == null) {

            initConnection();
        }

        // With an empty user id or password the manager is created but not logged in.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            NSLog.d(10, "开始登陆---" + username);
            mConnectionManager.login(username, password);
        }
    }

    /**
     * Codes passed unchanged to ListenerManager.notifyAuthStateChange: 1 not authenticated, 2
     * connecting, 3 connected or authenticated.
     */
    private int connectionStatus = 1;//1,未认证,2.认证中,3,认证完毕

    private NotifyConnectionListener mNotifyConnectionListener = new NotifyConnectionListener() {

        @Override
        public void notifyConnectionClosedOnError(Exception e) {
            NSLog.d(10, "连接断开");
            connectionStatus = 1;
            ListenerManager.getInstance().notifyAuthStateChange(1);
        }

        @Override
        public void notifyConnectionClosed() {
            NSLog.d(10, "连接断开");
            // A normal close triggers one guarded reLogin unless the user logged out, in which
            // case no status change is reported either.
            if (!isLoginOut) {
                NSLog.d(10, "isLoginOutisLoginOutisLoginOut");
                reLogin();
                connectionStatus = 1;
                ListenerManager.getInstance().notifyAuthStateChange(1);
            }
        }

        @Override
        public void notifyConnected(XMPPConnection connection) {
            //连接成功
            connectionStatus = 3;
            NSLog.d(10, "Xmpp已经连接,connectionStatus=" + connectionStatus);
            ListenerManager.getInstance().notifyAuthStateChange(3);

            reLoginCount = 0;
            isLoginOut = false;
        }

        @Override
        public void notifyAuthenticated(XMPPConnection connection) {

            String connectionUserName = StringUtils.parseName(connection.getUser());
            NSLog.d(10, "Xmpp已经认证,connectionUserName=" + connectionUserName);

            //判断认证的用户名和自己账户名是否一样
            if (!TextUtils.isEmpty(connectionUserName) && !connectionUserName.equals(mLoginUserId)) {
                NSLog.d(10, "Xmpp登陆账号不匹配，重新登陆");
                mConnectionManager.login(mLoginUserId, mLoginPassword);
                return;
            }

            // The managers are ready before status 3 is announced, so listeners can send as soon
            // as they see it.
            init();
            //认证完毕
            connectionStatus = 3;
            NSLog.d(10, "初始化,connectionStatus=" + connectionStatus);
            ListenerManager.getInstance().notifyAuthStateChange(3);
        }

        @Override
        public void notifyConnectting() {
            //连接中
            connectionStatus = 2;
            ListenerManager.getInstance().notifyAuthStateChange(2);
        }

    };

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * 检测是否已经经过登录认证
     */
    public boolean isAuthenticated() {
        // With no manager, the session counts as not authenticated.
        if (mConnectionManager != null) {
            return mConnectionManager.isAuthenticated();
        }
        return false;
    }

    /**
     * Counts reLogin calls since the last notifyConnected.
     */
    int reLoginCount = 0;

    /**
     * Only the first call after a connect logs in. For example, if the count goes from 0 to 1,
     * login runs; if a second close comes before the next connect, the count goes to 2 and nothing
     * happens.
     */
    public void reLogin() {
        reLoginCount++;

        if (!TextUtils.isEmpty(mLoginUserId)
                && !TextUtils.isEmpty(mLoginPassword)) {
            // 连接成功前只自动重登一次
            if (reLoginCount <= 1) {
                if (mConnectionManager != null) {
                    mConnectionManager.login(mLoginUserId, mLoginPassword);
                }
            }
        }
    }

    /**
     * Unlike reLogin, this has no counter and logs in every time the credentials and manager are
     * present.
     */
    public void Login() {
        if (!TextUtils.isEmpty(mLoginUserId)
                && !TextUtils.isEmpty(mLoginPassword)) {
            if (mConnectionManager != null) {
                mConnectionManager.login(mLoginUserId, mLoginPassword);
            }
        }
    }


    /**
     * stopSelf only ends the started state; the service stays alive while clients remain bound.
     */
    public void logout() {
        NSLog.d(10, "Xmpp登出");
        if (mConnectionManager != null) {//断开连接
            mConnectionManager.logout();
            isLoginOut = true;
        }
        stopSelf();
    }

    /**
     * Gives in-process clients the service instance itself.
     */
    public class CoreServiceBinder extends Binder {
        public CoreService getService() {
            return CoreService.this;
        }
    }

    /**
     * Does nothing unless authenticated. Each manager is created on first use and reset
     * afterwards; an existing group manager instead rejoins all rooms. Offline messages are
     * requested last, so the managers exist before those messages arrive.
     */
    private void init() {
        NSLog.d(10, "这里会初始化消息各种");
        if (!isAuthenticated()) {
            return;
        }

        if (mReceiptManager == null) {
            mReceiptManager = new ReceiptManager(mConnectionManager.getConnection());
        } else {
            mReceiptManager.reset();
        }
        if (mXChatManager == null) {
            mXChatManager = new XChatManager(this, mConnectionManager.getConnection());
            NSLog.d(10, "初始化--->mXChatManager=" + mXChatManager);
        } else {
            mXChatManager.reset();
        }
        if (mXMucChatManager == null) {
            mXMucChatManager = new XMucChatManager(this, mConnectionManager.getConnection());
            NSLog.d(10, "初始化--->mXMucChatManager=" + mXMucChatManager);
        } else {
            joinAllGroupToXMPP();
        }
        NSLog.d(10, "获取离线消息去了");
        // 开始获取离线消息
        mConnectionManager.handOfflineMessage();
    }

    // ===========================单聊消息==================================

    /**
     * 发送聊天消息
     */
    public void sendChatMessage(String toJid, ChatMessage chatmsg) {
        if (mXChatManager == null) {

            NSLog.d(10, "mXChatManager==null");
        }
        if (!isAuthenticated()) {
            NSLog.d(10, "isAuthenticated==false");
        }
        if (mReceiptManager == null) {
            NSLog.d(10, "mReceiptManager==null");
        }
        if (mXChatManager != null && isAuthenticated() && mReceiptManager != null) {
            mReceiptManager.addWillSendMessage(toJid, chatmsg, ReceiptManager.SendType.NORMAL);
            mXChatManager.sendMessage(toJid, chatmsg);
        } else {
            ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, toJid, chatmsg.get_id(), 2);
        }
    }

    /**
     * 发送新朋友消息
     *
     * @param toJid
     * @param msg
     */
    public void sendNewFriendMessage(String toJid, NewFriendMessage msg) {
        if (mXChatManager != null && isAuthenticated() && mReceiptManager != null) {
            mReceiptManager.addWillSendMessage(toJid, msg, ReceiptManager.SendType.PUSH_NEW_FRIEND);
            mXChatManager.sendMessage(toJid, msg);
        } else {
            ListenerManager.getInstance().notifyNewFriendSendStateChange(toJid, msg, 2);
        }
    }

    // ================================群聊===================================

    public boolean isMucEnable() {
        return isAuthenticated() && mXMucChatManager != null;
    }


    public String createMucRoom(String sourceMucId, String roomId, String subject, String ownerId) {
        if (isMucEnable()) {
            return mXMucChatManager.createMucRoom(sourceMucId, roomId, subject, ownerId);
        }
        return null;
    }

    public String createMucRoom(String sourceMucId, String roomId, String subject, String ownerId, String desc) {
        if (isMucEnable()) {
            return mXMucChatManager.createMucRoom(sourceMucId, roomId, subject, ownerId, desc);
        }
        return null;
    }

    public void invite(String sourceMucId, String roomId, String password) {
        if (isMucEnable()) {
            NSLog.d(10, "********invite*******");
            mXMucChatManager.invite(sourceMucId, roomId, password);
        }
    }

    public boolean kickParticipant(String sourceMucId, String userId) {
        if (isMucEnable()) {
            return mXMucChatManager.kickParticipant(sourceMucId, userId);
        }
        return false;
    }

    /**
     * Same pattern as sendChatMessage, with the room id as the target.
     */
    public void sendMucChatMessage(String sourceMucId, ChatMessage chatmsg) {
        if (mXMucChatManager == null) {

            NSLog.d(10, "mXMucChatManager==null");
        }
        if (!isAuthenticated()) {
            NSLog.d(10, "isAuthenticated==false");
        }
        if (mReceiptManager == null) {
            NSLog.d(10, "mReceiptManager==null");
        }
        if (mXMucChatManager != null && isAuthenticated() && mReceiptManager != null) {
            mReceiptManager.addWillSendMessage(sourceMucId, chatmsg, ReceiptManager.SendType.NORMAL);
            mXMucChatManager.sendMessage(sourceMucId, chatmsg);
        } else {
            ListenerManager.getInstance().notifyMessageSendStateChange(mLoginUserId, sourceMucId, chatmsg.get_id(), 2);
        }
    }

    /**
     * Does nothing when group chat is not available.
     */
    public void joinMucChat(String sourceMucId, String nickName, int historyCount) {
        if (isMucEnable()) {
            mXMucChatManager.joinMucChat(sourceMucId, nickName, historyCount);
        }
    }

    /**
     * Group chat rejoin through resetMucChatRoom; init also calls this on each authentication
     * after the first.
     */
    public void joinAllGroupToXMPP() {
        if (isMucEnable()) {
            mXMucChatManager.resetMucChatRoom();
        }
    }

    public void joinGroup2XMPP(List<OrgIdFlag> meetingGroupIdList) {
        if (isMucEnable()) {
            mXMucChatManager.joinGroup2Room(meetingGroupIdList);
            NSLog.d(10, "xmpp can user......");
        }
    }

    /**
     * Does nothing when group chat is not available.
     */
    public void exitMucChat(String sourceMucId) {
        if (isMucEnable()) {
            mXMucChatManager.exitMucChat(sourceMucId);
        }
    }

}
