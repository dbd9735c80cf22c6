/*
 * Builds the set of server endpoint URLs the app uses. initConfig takes base URLs and XMPP host
 * names from a ConfigBean sent by the server. For each value that is null or empty it falls back
 * to the copy saved in the "app_config" preferences, or to a built-in default, and it saves each
 * non-empty value for next time. The resolved bases go onto a new AppConfig, and then initApiUrls
 * and initOthersUrls fill every endpoint field by joining a fixed relative path onto one of those
 * bases. Both helpers read the bases from the instance, so the bases must be assigned first.
 */
package com.zenlevio.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenlevio.im.bean.ConfigBean;
import com.zenlevio.im.util.NSLog;

/**
 * Each instance holds the result of one configuration load. Its fields are public and non-final,
 * so nothing protects them once initConfig returns. An instance made with plain new keeps null in
 * every endpoint field that has no initializer.
 */
public class AppConfig {
    public String USER_DETAIL_PAGE;
    public String COMPARE_AUTH_CODE;
    public String SEND_AUTH_CODE;
    public String ACTIVATE_USER;
    public String APPLY_PARTTIME;
    public String ADD_ORG_APPLY;
    public String MY_SERVICE_ADD;
    public String MY_SERVICE_LIST;
    public String MY_SERVICE_DEL;
    /**
     * These two initializers hold only until initConfig runs, because initApiUrls replaces both
     * with paths under apiUrl.
     */
    public String SHOP_ORDER = "http://203.0.113.20:8081/shoporder/getorder.do";
    public String SHOP_GET_ORDER_BY_ID = "http://203.0.113.20:8081/shoporder/getorderbyid.do";

    public static final boolean DEBUG = false;

    /**
     * Query fragments for appending to an endpoint. The RT values begin with "?", so they must
     * come first, and the rest begin with "&" to add further parameters. For example, an endpoint
     * plus RT1 plus USERIDSTR plus an id gives an endpoint with the query rt=1 and userId set to
     * that id.
     */
    public String ORGIDSTR = "&orgId=";
    public String USERIDSTR = "&userId=";
    public String TOKENSTR = "&accessToken=";
    public String RT0 = "?rt=0";
    public String RT1 = "?rt=1";
    public String RT2 = "?rt=2";

    public static final String sPackageName="com.zenlevio.im";
    public static final int GAME_VERSION_CODE = 7;
    public static final int PAGE_SIZE = 10;
    public static final int PAGE_SIZE_FOR_ChAT = 8;
    public static final String TAG = "roamer";


    // The API server is named by the system property zenlevio.server (e.g. http://127.0.0.1:8080).
    public static final String SERVER = System.getProperty("zenlevio.server", "http://203.0.113.10:8080");
    /**
     * Both SERVER and this value are fixed when the class is first initialized, so the system
     * property must be set before that point; changing it later has no effect on either constant.
     */
    public static final String CONFIG_URL = SERVER + "/api/base/config.do";


    /**
     * Ends with a parameter name and "=", so a referee value is appended directly. initConfig
     * never rewrites this field.
     */
    public  String UPGRADE_URL = "http://invite.example/share/index.html?referee=";


    /**
     * initOthersUrls replaces this default with softDownloadUrl plus "upload/im.apk", so the
     * initializer only holds for instances not built by initConfig.
     */
    public  String APK_DOWNLOAD_URL = "http://download.example/upload/im.apk";


    /**
     * Set by initApiUrls to diskUrl unchanged, with no path added.
     */
    public String DISKURL_MAIN;

    /**
     * Fixed and never read from the ConfigBean or from preferences.
     */
    public int XMPP_PORT = 5222;
    public String URL_UPDATE_ANONYMOUS;
    public String URL_QUERY_ANONYMOUS;
    public String URL_REMOVE_ANONYMOUS;


    /**
     * help_url and MeetingHost are copied straight from the ConfigBean with no saved or default
     * fallback. Unlike the other hosts, they stay null or empty when the server omits them.
     */
    public String help_url;

    public String MeetingHost;
    /**
     * XMPPHost and XMPPDomain hold bare host names rather than URLs. Each is saved under a
     * preference key spelled the same as its field.
     */
    public String XMPPHost;
    public String XMPPDomain;
    /**
     * Base URLs. Every derived endpoint is a base plus a relative path with no separator added, so
     * each base must end with "/". With apiUrl at SERVER plus "/api/", USER_LOGIN becomes SERVER
     * plus "/api/userLogin.do"; a saved base without the trailing slash would run the two parts
     * together.
     */
    public String apiUrl;
    public String blogUrl;
    public String diskUrl;
    public String uploadUrl;
    public String wapUrl;
    public String FIND_USER_DETAIL;
    public String downloadAvatarUrl;
    public String downloadUrl;
    public String softDownloadUrl;


    public String FIND_ORGANIZATION;
    public String FIND_USERBYORGID;
    public String FIND_ORGBYUSERNAME;
    public String FIND_ACTIVATEUSER;
    public String FIND_ALLORG;
    public String FIND_ORG_CHANGE;
    public String FIND_MEM_CHANGE;
    public String FIND_ALLORGS_BY_IDS;
    public String FIND_ORG_GROUP_BY_IDS;
    public String FIND_ORG_USER_BY_USERID;
    public String FIND_ORG_BY_PARENT_ID;

    public String FIND_NOTIFYBYORGID;
    public String FIND_NOTIFY_MANAGER_LIST;
    public String FIND_UNITDYNAMICES;
    public String FIND_UNITDYNAMICESDETAIL;

    public String ORG_SORT;
    public String USER_SORT;
    public String FIND_SENDNOTIFY;
    public String FIND_DELETENOTIFY;
    public String ORG_APPLY_LIST;
    public String ORG_APPLY_DETAIL;
    public String FIND_QUERYOERGANIZATION;
    public String FIND_QUERYPERSON;
    public String FIND_ORGCHANGE;
    public String READ_NOTICE;

    public String FIND_TOPORGLIST;
    public String FIND_SIGN;
    public String FRIEND_DETAIL;
    public String DOWNLOAD_CIRCLE_MESSAGE;

    public String USER_REGISTER;
    public String VERIFY_TELEPHONE;
    public String USER_LOGIN;
    public String USER_LOGIN_AUTO;
    public String USER_PASSWORD_RESET;
    public String ORDERPAY;
    public String GET_ORDER_BY_ID;
    public String GET_ORDER_LIST;

    public String ORGMANAGE_PAGE;
    public String USER_CENTER;
    public String MICRO_WEBSITE;
    public String HOSPITAL_NOTICE;
    public String MY_ARTICLE;
    public String MY_VIDEO;
    public String NEWS;
    public String sendNotice;

    public String ADD_ORG_INFO;
    public String ADD_USER_INFO;

    public String NAVIGATION_PAGE;
    public String ROOM_ADD;
    public String ROOM_DELETE;
    public String ROOM_UPDATE;
    public String ROOM_GET;
    public String ROOM_LIST;
    public String ROOM_MEMBER_UPDATE;
    public String ROOM_MEMBER_ADD;
    public String ROOM_MEMBER_DELETE;
    public String ROOM_MEMBER_GET;
    public String ROOM_MEMBER_LIST;
    public String ROOM_LIST_HIS;
    public String ROOM_JOIN;
    public String MSG_ADD_URL;
    public String MSG_LIST;
    public String MSG_USER_LIST;
    public String MSG_GETS;
    public String MSG_GET;
    public String CIRCLE_MSG_DELETE;
    public String MSG_PRAISE_ADD;
    public String MSG_PRAISE_DELETE;
    public String CIRCLE_MSG_LATEST;
    public String CIRCLE_MSG_HOT;
    public String MSG_COMMENT_ADD;
    public String MSG_COMMENT_DELETE;
    public String MSG_COMMENT_LIST;

    public String LIST_NEWS;
    public String LIST_ACTIVITY;

    public String USER_CIRCLE_MESSAGE;
    public String USER_UPDATE;
    public String USER_GET_URL;
    public String USER_PHOTO_LIST;

    public String USER_QUERY;
    public String USER_NEAR;
    public String NEARBY_USER;
    public String USER_DETAIL;
    public String USER_CERTIFICATION;
    public String USER_FIND_BY_KEY;
    public String USER_COINLIST;
    public String USER_COIN_EXCHANGE;
    public String USER_FEEDBACK;

    public String URL_QCODE;

    public String FRIENDS_GROUP_UPDATE;
    public String FRIENDS_LIST;
    public String FRIENDS_ATTENTION_LIST;
    public String FRIENDS_GROUP_MEMBER_MOVE;
    public String FRIENDS_REMARK;
    public String FRIENDS_BLACKLIST_ADD;
    public String FRIENDS_BLACKLIST_DELETE;
    public String FRIENDS_ATTENTION_ADD;
    public String FRIENDS_ATTENTION_DELETE;
    public String FRIENDS_DELETE;
    public String FRIENDS_ADD;
    public String FRIENDS_INVITE;

    public String UPLOAD_URL;
    public String AVATAR_UPLOAD_URL;
    public String UPlOADIDCARD;
    public String AVATAR_UPLOAD_BG_URL;
    public String AVATAR_ORIGINAL_PREFIX;
    public String AVATAR_THUMB_PREFIX;
    public String ROOM_UPLOAD_URL;
    public String ROOM_UPLOAD_BG_URL;
    public String ROOM_ORIGINAL_PREFIX;
    public String ROOM_THUMB_PREFIX;

    // Empty values from the server fall back to the ones saved last time; new ones are saved.
    public  static  AppConfig initConfig(Context context, ConfigBean config){
        if (config == null){
            config = new ConfigBean();
        }
        SharedPreferences setting = context.getSharedPreferences("app_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        String blogUrl = config.getBlogUrl();
        NSLog.d(6, "blogUrl" + blogUrl);
        // TextUtils.isEmpty is true for both null and "". On a first launch with an empty blogUrl,
        // the result is SERVER plus "/mblog-web/". Once a launch receives a value it is saved, and
        // a later launch with an empty value reuses the saved one instead of the default.
        if (TextUtils.isEmpty(blogUrl)) {
            blogUrl = setting.getString("blogUrl",SERVER + "/mblog-web/");
        } else {
            editor.putString("blogUrl",blogUrl);
        }

        String diskUrl = config.getDiskUrl();
        NSLog.d(6, "diskUrl" + diskUrl);
        if (TextUtils.isEmpty(diskUrl)) {
            // Same pattern as blogUrl. The default here is SERVER plus "/disk/", and it becomes
            // DISKURL_MAIN.
            diskUrl = setting.getString("diskUrl",SERVER + "/disk/");
        } else {
            editor.putString("diskUrl",diskUrl);
        }

        String apiUrl = config.getApiUrl();
        NSLog.d(6, "apiUrl" + apiUrl);
        if (TextUtils.isEmpty(apiUrl)) {
            // apiUrl is the base for most endpoints in initApiUrls, so its fallback decides where
            // nearly every request goes when the server sends none.
            apiUrl = setting.getString("apiUrl",SERVER + "/api/");
        } else {
            editor.putString("apiUrl",apiUrl);
        }

        String uploadUrl = config.getUploadUrl();
        if (TextUtils.isEmpty(uploadUrl)) {
            // The default is the SERVER root with a trailing slash, so upload endpoints become
            // SERVER plus "/upload/...".
            uploadUrl = setting.getString("uploadUrl",SERVER + "/");
        } else {
            editor.putString("uploadUrl", uploadUrl);
        }
        String downloadAvatarUrl = config.getDownloadAvatarUrl();
        if (TextUtils.isEmpty(downloadAvatarUrl)) {
            // The three download bases share one fixed default that does not depend on SERVER, so
            // setting the system property does not move them.
            downloadAvatarUrl = setting.getString("downloadAvatarUrl","http://203.0.113.10/");
        } else {
            editor.putString("downloadAvatarUrl", downloadAvatarUrl);
        }
        String downloadUrl = config.getDownloadUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            downloadUrl = setting.getString("downloadUrl","http://203.0.113.10/");
        } else {
            editor.putString("downloadUrl", downloadUrl);
        }
        String softDownloadUrl = config.getSoftDownloadUrl();
        if (TextUtils.isEmpty(softDownloadUrl)) {
            softDownloadUrl = setting.getString("softDownloadUrl","http://203.0.113.10/");
        } else {
            editor.putString("softDownloadUrl", softDownloadUrl);
        }
        String wapUrl = config.getWapUrl();
        if(TextUtils.isEmpty(wapUrl)){
            // wapUrl is the base for the web page endpoints set in initApiUrls, such as
            // USER_CENTER and NAVIGATION_PAGE.
            wapUrl = setting.getString("wapUrl","http://203.0.113.10:8099/");
        }else{
            editor.putString("wapUrl",wapUrl);
        }
        String xmpphost = config.getXMPPHost();
        if(TextUtils.isEmpty(xmpphost)){
            // Host and domain default to the same value but are saved under separate keys, so the
            // server can override either one alone.
            xmpphost = setting.getString("XMPPHost","203.0.113.10");
        }else{
            editor.putString("XMPPHost",xmpphost);
        }
        String xmppdomain = config.getXMPPDomain();
        if(TextUtils.isEmpty(xmppdomain)){
            xmppdomain = setting.getString("XMPPDomain","203.0.113.10");
        }else{
            editor.putString("XMPPDomain",xmppdomain);
        }
        // commit writes all collected values at once on the calling thread, and its boolean result
        // is not checked. When every value was empty, the editor holds no changes.
        editor.commit();
        // A new instance is built on every call, and nothing caches it, so each call reads
        // preferences again and rebuilds all endpoints.
        AppConfig ac = new AppConfig();
        ac.apiUrl = apiUrl;
        ac.blogUrl = blogUrl;
        ac.diskUrl = diskUrl;
        ac.uploadUrl = uploadUrl;
        ac.downloadAvatarUrl = downloadAvatarUrl;
        ac.downloadAvatarUrl = downloadAvatarUrl;
        ac.softDownloadUrl = softDownloadUrl;
        ac.wapUrl = wapUrl;
        ac.downloadUrl = downloadUrl;
        ac.XMPPHost = xmpphost;
        ac.XMPPDomain = xmppdomain;
        ac.help_url = config.getHelpURL();
        ac.MeetingHost = config.getMeetingHost();

        // Both helpers read the base fields from ac, so they must run after the assignments above.
        // They write disjoint sets of fields and neither reads what the other writes, so their
        // order relative to each other does not change the result.
        initApiUrls(ac);
        initOthersUrls(ac);
        return ac;
    }

    /**
     * Copies the bases into locals and sets each endpoint as base plus path. Most endpoints use
     * apiUrl, the web pages use wapUrl, FIND_USER_DETAIL uses blogUrl, FRIEND_DETAIL uses
     * uploadUrl, and DISKURL_MAIN is diskUrl itself. Paths that end in "/", such as URL_QCODE and
     * the web pages, make anything appended become a new path segment.
     */
    private static void initApiUrls(AppConfig ac){
        String apiUrl = ac.apiUrl;
        String blogUrl = ac.blogUrl;
        String diskUrl = ac.diskUrl;
        String uploadUrl = ac.uploadUrl;
        String wapUrl = ac.wapUrl;
        ac.FIND_ORGANIZATION=apiUrl+"user/findOrgnazationsByUserId.do";
        ac.FIND_USERBYORGID=apiUrl+"user/findUsersByOrgId.do";
        ac.FIND_ORGBYUSERNAME=apiUrl+"user/findOrgByUserName.do";
        ac.FIND_ACTIVATEUSER=apiUrl+"user/activateAccount.do";
        ac.FIND_ALLORG=apiUrl+"org/getTreeById.do";
        ac.ADD_ORG_APPLY = apiUrl+"org/addOrgApply.do";
        ac.FIND_TOPORGLIST = apiUrl+"org/getTopOrgList.do";
        ac.FIND_SIGN = apiUrl+"user/signed.do";
        ac.FIND_ALLORGS_BY_IDS = apiUrl+"org/findAllOrgsByIds.do";
        ac.FIND_ORG_GROUP_BY_IDS = apiUrl+"findOrgGroupByUserId.do";
        ac.FIND_ORG_USER_BY_USERID = apiUrl+"findOrgMembersByLoginUserId.do";
        ac.FIND_ORG_CHANGE = apiUrl+"org/findOrgChange.do";
        ac.FIND_MEM_CHANGE = apiUrl+"user/findMemChange.do";
        ac.FIND_NOTIFYBYORGID = apiUrl+"org/findNoticeByOrgId.do";
        ac.FIND_NOTIFY_MANAGER_LIST = apiUrl+"org/findNoticeManageList.do";
        ac.FIND_UNITDYNAMICES = apiUrl+"org/findAnnouncementByOrgId.do";
        ac.FIND_UNITDYNAMICESDETAIL = apiUrl+"org/getAnnouncementPageById.do";
        ac.FIND_ORG_BY_PARENT_ID = apiUrl+"org/getOrgByParentId.do";
        ac.ORG_SORT=apiUrl+"org/orgsort.do";
        ac.USER_SORT=apiUrl+"user/usersort.do";
        ac.FIND_SENDNOTIFY = apiUrl+"org/sendNotice.do";
        ac.FIND_DELETENOTIFY = apiUrl+"org/deleteNoticeById.do";
        ac.ORG_APPLY_LIST = apiUrl+"web/wap/applylist.do";
        ac.ORG_APPLY_DETAIL = apiUrl+"web/wap/approved.do";

        ac.FIND_QUERYOERGANIZATION = apiUrl+"org/query.do";
        ac.FIND_QUERYPERSON = apiUrl+"user/query.do";
        ac.FIND_ORGCHANGE = apiUrl+"user/findOrgChange.do";
        ac.READ_NOTICE = apiUrl+"org/readNotice.do";

        // The only use of diskUrl, which is stored without a path.
        ac.DISKURL_MAIN=diskUrl;
        ac.USER_REGISTER = apiUrl + "user/register.do";
        ac.VERIFY_TELEPHONE = apiUrl + "verify/telephone";
        ac.USER_LOGIN = apiUrl + "userLogin.do";
        ac.SEND_AUTH_CODE = apiUrl+"user/phonecode.do";
        ac.ACTIVATE_USER = apiUrl+"user/phonecodebyuserid.do";
        ac.COMPARE_AUTH_CODE = apiUrl+"user/verifycode.do";
        ac.USER_LOGIN_AUTO = apiUrl + "autoLogin.do";
        ac.USER_PASSWORD_RESET = apiUrl + "user/resetpassword.do";
        ac.MY_SERVICE_LIST =apiUrl + "findUserServiceByUserId.do";
        ac.MY_SERVICE_ADD =apiUrl + "addUserService.do";
        ac.MY_SERVICE_DEL =apiUrl + "delUserServiceById.do";
        ac.ORDERPAY =apiUrl+"orderpay/getorder.do";
        ac.GET_ORDER_BY_ID =apiUrl+"orderpay/getorderbyid.do";
        ac.GET_ORDER_LIST = apiUrl+"orderpay/findorderbyuserid.do";
        // Overwrites the field initializers, moving the shop order endpoints onto apiUrl.
        ac.SHOP_ORDER = apiUrl+"shoporder/getorder.do";
        ac.SHOP_GET_ORDER_BY_ID = apiUrl+"shoporder/getorderbyid.do";
        // These page URLs are built on wapUrl, not apiUrl, so they follow the wapUrl fallback
        // rather than the API base.
        ac.ORGMANAGE_PAGE = wapUrl+"admin/list/";
        ac.APPLY_PARTTIME = wapUrl+"apply/index";
        ac.USER_CENTER = wapUrl+"website/membercenter/";
        ac.USER_DETAIL_PAGE = wapUrl+"website/memberdetail/";
        ac.MICRO_WEBSITE = wapUrl+"website/";
        ac.HOSPITAL_NOTICE = wapUrl+"website/noticelist/";
        ac.MY_ARTICLE = wapUrl+"website/member/articles/";
        ac.MY_VIDEO = wapUrl+"website/member/videos/";
        ac.NEWS = wapUrl+"website/newslist/";
        ac.sendNotice = wapUrl+"notice/send/";
        ac.ADD_ORG_INFO = apiUrl+"org/syncOrgInfofromim.do";
        ac.ADD_USER_INFO = apiUrl+"user/syncUserInfofromim.do";

        ac.NAVIGATION_PAGE = wapUrl+"navigation/";

        ac.USER_UPDATE = apiUrl + "user/update.do";
        ac.USER_GET_URL = apiUrl+"user/get.do";
        ac.USER_PHOTO_LIST = apiUrl+"user/photo/list.do";

        ac.USER_QUERY = apiUrl+"user/query.do";
        ac.USER_NEAR = apiUrl+"nearby/user";
        ac.USER_DETAIL = apiUrl+"user/binduserdetail.do";
        ac.USER_CERTIFICATION = apiUrl+"user/certification.do";
        ac.USER_FIND_BY_KEY = apiUrl+"user/finduserbykey.do";
        ac.USER_COINLIST = apiUrl+"user/coinlist.do";
        ac.USER_COIN_EXCHANGE = apiUrl+"user/coinexchange.do";
        ac.USER_FEEDBACK = apiUrl + "terminal/feedback.do";
        // The only endpoint derived from blogUrl. The next one is the only one in this method
        // derived from uploadUrl.
        ac.FIND_USER_DETAIL = blogUrl + "users/";
        ac.FRIEND_DETAIL =uploadUrl+"upload/web/wap/usercenter.html";
        ac.LIST_NEWS = apiUrl + "news/listnews.do";
        ac.LIST_ACTIVITY = apiUrl +  "activity/listactivity.do";
        ac.NEARBY_USER =apiUrl+"nearby/user";
        ac.USER_CIRCLE_MESSAGE =  apiUrl + "b/circle/msg/user/ids";
        ac.DOWNLOAD_CIRCLE_MESSAGE = apiUrl + "b/circle/msg/ids";
        // Ends in "/", so a code or id appended by a caller forms the final path segment.
        ac.URL_QCODE = apiUrl + "qrcode/";
        ac.URL_UPDATE_ANONYMOUS = apiUrl+"anonymous/updateanonymous.do";
        ac.URL_QUERY_ANONYMOUS = apiUrl+"anonymous/query.do";
        ac.URL_REMOVE_ANONYMOUS = apiUrl+"anonymous/removeanonymous.do";

        // The friend endpoints mix paths with and without ".do", so each must be kept exactly as
        // the server expects.
        ac.FRIENDS_GROUP_UPDATE = apiUrl+"user/group/update.do";
        ac.FRIENDS_GROUP_MEMBER_MOVE = apiUrl+"friends/updateFriendsGroup.do";
        ac.FRIENDS_LIST = apiUrl+"friends/list.do";
        ac.FRIENDS_ATTENTION_LIST = apiUrl+"friends/list.do";
        ac.FRIENDS_REMARK = apiUrl+"friends/remark.do";
        ac.FRIENDS_BLACKLIST_ADD = apiUrl + "friends/blacklist/add";
        ac.FRIENDS_ATTENTION_DELETE = apiUrl + "friends/attention/delete";
        ac.FRIENDS_DELETE = apiUrl+"friends/delete.do";
        ac.FRIENDS_ADD = apiUrl+"friends/add.do";
        ac.FRIENDS_ATTENTION_ADD = apiUrl + "friends/attention/add";
        ac.FRIENDS_BLACKLIST_DELETE = apiUrl + "friends/blacklist/delete";
        ac.FRIENDS_INVITE = apiUrl+"user/comparefriendlist.do";

        // Room and circle message endpoints all hang off apiUrl, so a changed apiUrl moves them
        // together.
        ac.ROOM_ADD = apiUrl + "room/add.do";
        ac.ROOM_DELETE = apiUrl + "room/delete.do";
        ac.ROOM_UPDATE = apiUrl + "room/update.do";
        ac.ROOM_GET = apiUrl + "room/get.do";
        ac.ROOM_LIST = apiUrl + "room/list.do";
        ac.ROOM_MEMBER_UPDATE = apiUrl + "room/member/update.do";
        ac.ROOM_MEMBER_ADD = apiUrl + "room/member/list/update.do";
        ac.ROOM_MEMBER_DELETE = apiUrl + "room/member/delete.do";
        ac.ROOM_MEMBER_GET = apiUrl + "room/member/get";
        ac.ROOM_MEMBER_LIST = apiUrl + "room/member/list";
        ac.ROOM_LIST_HIS = apiUrl + "room/list/his.do";
        ac.ROOM_JOIN = apiUrl + "room/join.do";

        ac.MSG_ADD_URL = apiUrl + "b/circle/msg/add.do";
        ac.MSG_LIST = apiUrl+"b/circle/msg/list.do";
        ac.MSG_USER_LIST = apiUrl+"b/circle/msg/user.do";
        ac.MSG_GETS = apiUrl+"b/circle/msg/gets";
        ac.MSG_GET = apiUrl + "b/circle/msg/get";
        ac.CIRCLE_MSG_DELETE =  apiUrl + "b/circle/msg/delete.do";
        ac.MSG_PRAISE_ADD = apiUrl+"b/circle/msg/praise/add.do";
        ac.MSG_PRAISE_DELETE =  apiUrl + "b/circle/msg/praise/delete.do";
        ac.CIRCLE_MSG_LATEST = apiUrl + "b/circle/msg/latest";
        ac.CIRCLE_MSG_HOT =  apiUrl + "b/circle/msg/hot";
        ac.MSG_COMMENT_ADD =  apiUrl + "b/circle/msg/comment/add.do";
        ac.MSG_COMMENT_DELETE = apiUrl +"b/circle/msg/comment/delete";
        ac.MSG_COMMENT_LIST =  apiUrl+"b/circle/msg/comment/list";
    }
    /**
     * Derives upload endpoints from uploadUrl, the APK link from softDownloadUrl, and image
     * prefixes from downloadAvatarUrl. The prefixes end in "o" or "t" with no trailing slash, so
     * an appended name continues that segment: AVATAR_THUMB_PREFIX plus a name gives
     * downloadAvatarUrl plus "avatar/t" plus the name.
     */
    private static void initOthersUrls(AppConfig ac){
        ac.UPLOAD_URL = ac.uploadUrl+"upload/UploadServlet";
        ac.AVATAR_UPLOAD_URL= ac.uploadUrl+"upload/UploadAvatarServlet";
        ac.APK_DOWNLOAD_URL = ac.softDownloadUrl + "upload/im.apk";
        ac.UPlOADIDCARD=ac.uploadUrl+"upload/UploadIDcard";
        ac.ROOM_UPLOAD_URL= ac.uploadUrl+"upload/UploadRoomImgServlet";
        ac.ROOM_UPLOAD_BG_URL= ac.uploadUrl+"upload/UploadRoomBackgroundImgServlet";
        ac.AVATAR_UPLOAD_BG_URL= ac.uploadUrl+"upload/UploadAvatarBackgroundServlet";
        // Avatar and room images share downloadAvatarUrl and differ only in the "avatar" or "room"
        // path.
        ac.AVATAR_ORIGINAL_PREFIX= ac.downloadAvatarUrl+"avatar/o";
        ac.AVATAR_THUMB_PREFIX= ac.downloadAvatarUrl+"avatar/t";
        ac.ROOM_ORIGINAL_PREFIX= ac.downloadAvatarUrl+"room/o";
        ac.ROOM_THUMB_PREFIX= ac.downloadAvatarUrl+"room/t";
    }


}
