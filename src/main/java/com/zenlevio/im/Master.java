/*
 * An Application subclass used as a process-wide singleton that many screens share through
 * getInstance. onCreate stores the instance and the application context, then sets up the crash
 * handler, database copy, external folders, image loader, map SDK, location helper, xUtils, core
 * data, Mob SDK and an activity lifecycle tracker. The rest is shared mutable state: login data,
 * refresh flags, selections, friend and group lists and chat users. Screens read and write these
 * fields directly. The location helper, config and FastVolley are created lazily on first use.
 * destory releases the helpers and then ends the process.
 */
package com.zenlevio.im;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.SparseIntArray;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.baidu.mapapi.SDKInitializer;
import com.zenlevio.im.bean.ChatUser;
import com.zenlevio.im.bean.ConfigBean;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.GroupFriend;
import com.zenlevio.im.bean.LoginResult;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.home.NotifyDetail;
import com.zenlevio.im.db.DBCoreData;
import com.zenlevio.im.db.SQLiteHelper;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.util.Constants;
import com.zenlevio.im.util.PreferenceUtils;
import com.zenlevio.im.volley.FastVolley;
import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.x;

public class Master extends MultiDexApplication{
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_KEY = "YOUR_APP_KEY";
    public static boolean isOpenLog = false;
    private AppConfig mConfig;
    public String mAppDir;
    public String mVoicesDir;
    public String mVideosDir;
    public String mPicturesDir;
    public String mFilesDir;
    public long mExpiresIn;
    public String mAndroidVersion;
    private FastVolley mFastVolley;
    /**
     * Read only when daoConfig below is built, during construction of Master, so changing it
     * afterwards does not change the xUtils database name.
     */
    public static String DB_NAME = "medical";
    private BdLocationHelper mBdLocationHelper;
    public String mAccessToken;
    public String mForce;
    public boolean mUserStatusChecked = false;
    public int mUserStatus;
    public String roomName;
    public LoginUser mLoginUser = new LoginUser();
    public LoginResult mLoginResult = new LoginResult();
    public DBCoreData dbCoreData = null;
    public String[] notifyData = new String[2];
    public ArrayList<NotifyDetail.Result> mNotifyList = new ArrayList<>();
    public final String SEARCH_STR = "500000%";
    public final String SEARCH_GROUP_STR = "100000%";
    private List<GroupFriend.Result> groupList = new ArrayList<GroupFriend.Result>();
    private List<List<Friend>> childList = new ArrayList<List<Friend>>();
    public boolean update = false;
    public boolean isRefresh = false;
    public boolean isOnScreen = true;
    public boolean homeRefresh = false;
    public boolean contactRefresh = false;
    public boolean workRefresh = false;
    public boolean isRefreshFriend = true;
    public String remarkName = "";
    public List<Integer> mList = new ArrayList<>();
    public SparseIntArray mSelectOrgList = new SparseIntArray();
    public SparseIntArray mSelectDepList = new SparseIntArray();
    public SparseIntArray mSelectSecList = new SparseIntArray();
    /**
     * Assigned in onCreate; getInstance returns null for any code that runs before that.
     */
    private static Master INSTANCE;
    private static Context mContext;
    /**
     * Filled by addAty and emptied entry by entry as activities are destroyed (see ScreenTracker).
     */
    private List<Activity> atyList = new LinkedList<Activity>();
    private NetWorkObservable mNetWorkObservable;
    public ArrayList<String> mSelectUserId = new ArrayList<>();
    public ArrayList<String> mChatUserIds = new ArrayList<>();
    List<ChatUser> chatUserList = new ArrayList<>();
    public boolean isFirstPage = true;
    public boolean isFirstMemberPage = true;

    public boolean isLoad = false;

    public static Master getInstance(){
        return INSTANCE;
    }

    public static Context getContext() {
        return mContext;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        isRefresh = true;
        // Must be set before initXutils below, which passes Master.getInstance() to xUtils.
        INSTANCE = this;
        mContext = this.getApplicationContext();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        // Resets the notification preference to false on every process start.
        PreferenceUtils.putBoolean(this, Constants.IS_NOTIFICATION, false);
        mNetWorkObservable = new NetWorkObservable(this);
        SQLiteHelper.copyDatabaseFile(this);
        // Leaves every directory path null when external storage is unavailable.
        initAppDir();
        initImageLoader();


        SDKInitializer.initialize(getApplicationContext());

        // Called for its side effect: the location helper is created once here, and later callers
        // get the same object.
        getBdLocationHelper();
        initXutils();
        dbCoreData = new DBCoreData();
        MobSDK.init(this,"YOUR_MOB_APP_KEY","YOUR_MOB_APP_SECRET");
        registerActivityLifecycleCallbacks(new ScreenTracker());
    }

    /**
     * Keeps isOnScreen true while any activity of the app is started, so that chat notifications
     * are posted only when the app is in the background.
     */
    private class ScreenTracker implements ActivityLifecycleCallbacks {
        /**
         * Net count of started minus stopped activities. Example: A starts (1), B starts (2), A
         * stops (1), so isOnScreen stays true; B stops (0), so it becomes false.
         */
        private int started;

        @Override
        public void onActivityStarted(Activity activity) {
            isOnScreen = ++started > 0;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            isOnScreen = --started > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // removeAll with a singleton drops every copy. An activity may be added more than once
            // (FullPlayActivity calls addAty twice), and remove(Object) would leave one entry
            // behind.
            atyList.removeAll(Collections.singleton(activity));
        }
    }

    public List<ChatUser> getChatUserList() {
        return chatUserList;
    }

    /**
     * Clears the old list in place before swapping the reference, unless the same list is passed
     * back, so any other list obtained earlier from getChatUserList becomes empty.
     */
    public void setChatUserList(List<ChatUser> chatUserList) {
        if (this.chatUserList != chatUserList) {
            this.chatUserList.clear();
        }
        this.chatUserList = chatUserList;
    }

    /**
     * Activities stay referenced here until they are destroyed.
     */
    public void addAty(Activity aty) {
        atyList.add(aty);
    }

    /**
     * When this runs on the main thread, finish() only schedules destruction, so
     * onActivityDestroyed removes entries after this loop rather than during it. Any exception is
     * printed, not thrown.
     */
    public void exitAllAty() {
        try {
            for (Activity aty : atyList) {
                if (aty != null) {
                    aty.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showShare(String title, String titleUrl, String text, String url, String comment,
                          String site, String siteUrl, String imageUrl) {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        // title标题
        oks.setTitle(title);
        // titleUrl是标题的网络链接
        oks.setTitleUrl(titleUrl);
        // text是分享文本
        oks.setText(text);
        // imagePath是图片的本地路径
        oks.setImagePath(imageUrl);
        oks.setUrl(url);
        // comment是对这条分享的评论
        oks.setComment(comment);
        // site是分享此内容的网站名称
        oks.setSite(site);
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl(siteUrl);
        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Removes the push alias and all tags, then records in UserSp that no tag or alias is set.
     */
    public void clearTagAlias() {
        MobPush.deleteAlias();
        MobPush.cleanTags();
        UserSp.getInstance(getContext()).setTagAlias(false);
    }

    /**
     * Keeps the first copy of each element in its original order, with equality by equals().
     * Example: [3,1,3,2,1] gives [3,1,2]. Each contains() scans the new list, so the cost grows
     * with the square of the size.
     */
    public <T> List<T> arrayUnique(List<T> list) {
        List<T> newList = new LinkedList<T>();
        for (T t : list) {
            if(!newList.contains(t)) {
                newList.add(t);
            }
        }
        return newList;
    }

    /**
     * These accessors hand out and store the list objects themselves, not copies, so a change made
     * through one screen's reference is seen by every other screen.
     */
    public List<List<Friend>> getChildList() {
        return childList;
    }

    public void setChildList(List<List<Friend>> childList) {
        this.childList = childList;
    }

    public List<GroupFriend.Result> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<GroupFriend.Result> groupList) {
        this.groupList = groupList;
    }

    /**
     * 初始化
     */
    private void initXutils() {
        x.Ext.init(Master.getInstance());
    }

    /**
     * Built as an instance field when Master is constructed. It names the database DB_NAME at
     * version 1 and switches the database to write-ahead logging each time it is opened.
     */
    DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName(DB_NAME)               // 创建的db文件名
            .setDbVersion(1)                  //数据库版本号
            .setDbOpenListener(new DbManager.DbOpenListener() {                //开启WAL
        @Override
        public void onDbOpened(DbManager db) {
            /**
             * 开启WAL
             */
            db.getDatabase().enableWriteAheadLogging();
        }
    })
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {       //更新
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

        }
    });

    /**
     * Works only after initXutils has run in onCreate.
     */
    public DbManager getDbManager() {
        return x.getDb(daoConfig);
    }


    public BdLocationHelper getBdLocationHelper() {
        if (mBdLocationHelper == null) {
            mBdLocationHelper = new BdLocationHelper(this);
        }
        return mBdLocationHelper;
    }

    private void initImageLoader() {

        // Three loader threads at lowered priority, a 2 MB (2,097,152-byte) memory cache, and at
        // most 50 MB or 100 files on disk, named by MD5. LIFO order loads the most recently
        // requested images first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(100)
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000)) // connectTimout (5 s), readTimeout (30 s)超时时间
                .build();
        ImageLoader.getInstance().init(config);
    }

    public void setConfig(AppConfig config) {
        mConfig = config;
    }

    /**
     * When setConfig has not been called, builds a default config from an empty ConfigBean and
     * keeps it.
     */
    public AppConfig getConfig() {
        if (mConfig == null) {
            mConfig = AppConfig.initConfig(getApplicationContext(), new ConfigBean());
        }
        return mConfig;
    }

    /**
     * Later calls assume that the typed subfolders are non-null once the root external folder
     * exists.
     */
    private void initAppDir() {

        File dir = getExternalFilesDir(null);
        if (dir == null) {
            return;
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mAppDir = dir.getAbsolutePath();

        dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mPicturesDir = dir.getAbsolutePath();

        dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mVoicesDir = dir.getAbsolutePath();

        dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mVideosDir = dir.getAbsolutePath();

        dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        mFilesDir = dir.getAbsolutePath();
    }

    /**
     * Reports the network as active when no observable exists, which is only the case before
     * onCreate has run.
     */
    public boolean isNetworkActive() {
        if (mNetWorkObservable != null) {
            return mNetWorkObservable.isNetworkActive();
        }
        return true;
    }

    public void registerNetWorkObserver(NetWorkObservable.NetWorkObserver observer) {
        if (mNetWorkObservable != null) {
            mNetWorkObservable.registerObserver(observer);
        }
    }

    public void unregisterNetWorkObserver(NetWorkObservable.NetWorkObserver observer) {
        if (mNetWorkObservable != null) {
            mNetWorkObservable.unregisterObserver(observer);
        }
    }

    public LoginUser getLoginUser() {

        return mLoginUser;
    }


    /**
     * Creates and starts the request queue on first use. The second check inside the class lock
     * stops two threads from each creating one.
     */
    public FastVolley getFastVolley() {
        if (mFastVolley == null) {
            synchronized (Master.class) {
                if (mFastVolley == null) {
                    mFastVolley = new FastVolley(this);
                    mFastVolley.start();
                }
            }
        }
        return mFastVolley;
    }

    private void releaseFastVolley() {
        if (mFastVolley != null) {
            mFastVolley.stop();
        }
    }

    /**
     * Releases the location helper, network observable, image loader and request queue in turn,
     * then kills the process, so no code after this call runs.
     */
    public void destory() {
        if (mBdLocationHelper != null) {
            mBdLocationHelper.release();
        }
        if (mNetWorkObservable != null) {
            mNetWorkObservable.release();
        }
        ImageLoader.getInstance().destroy();
        releaseFastVolley();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //得到包含该id的机构群，找不到时返回null
    public Object[] getGroup(int id) {
        // Treats orgGroupMap as keyed by the Integers 0 to size-1, each value an Object[] whose
        // elements print as integers. A missing key gives null, and a non-numeric element throws
        // NumberFormatException.
        Map map = getInstance().dbCoreData.orgGroupMap;
        Object[] obj = null;
        // Set on a match so that the outer loop stops too, and only the first group that contains
        // the id is returned.
        boolean is = false;
        for (int i=0;i<map.size();i++) {
            Object[] group = (Object[]) map.get(i);
            for (Object temp: group) {
                // The Integer is unboxed to compare with the int id, so values are compared, not
                // references. Example: for group {"12","15"} and id 15, that array is returned.
                if(Integer.valueOf(temp.toString()) == id) {
                    obj = group;
                    is = true;
                    break;
                }
            }
            if(is) {
                break;
            }
        }
        return obj;
    }

    /**
     * Starts the first launcher activity of the given package. If the package is not installed or
     * has no launcher activity, nothing happens.
     */
    public void openApp(String packageName, Context context) {
        try{
            PackageInfo packageinfo = getPackageManager().getPackageInfo(packageName, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageinfo.packageName);
            PackageManager pManager = getPackageManager();
            List<ResolveInfo> apps = pManager.queryIntentActivities(resolveIntent, 0);
            Iterator<ResolveInfo> iterator = apps.iterator();
            ResolveInfo ri = iterator.hasNext() ? iterator.next() : null;
            if (ri != null) {
                String packageNames = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;
                // 创建一个类名对象，并且将包名和类名传进去
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK lets the launch work when the context passed in is not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName cn = new ComponentName(packageNames,className);
                intent.setComponent(cn);
                context.startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

}
