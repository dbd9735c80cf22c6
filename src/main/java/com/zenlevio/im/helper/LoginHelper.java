/*
 * Keeps the login session in the Master singleton, in UserSp preferences and in the core database.
 * It also tells the rest of the app about session changes by broadcasting five plain actions.
 * prepareUser computes a startup status from saved data, and the two setLoginUser overloads store
 * a fresh login and mark it validated. checkStatusForUpdate later reads that status, may verify it
 * with the server's auto-login endpoint, and ends in a login or need-update broadcast. The shared
 * Master.mUserStatus and mUserStatusChecked fields link these steps, and the checked flag makes
 * the check act only once. Org group ids are stored as a JSON array of id arrays in UserSp and
 * copied into dbCoreData.orgGroupMap by setOrgGroupId2Map.
 */
package com.zenlevio.im.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.bean.ContactOrgGroup;
import com.zenlevio.im.bean.LoginAuto;
import com.zenlevio.im.bean.LoginResult;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.util.DeviceInfoUtil;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

/**
 * All members are static; the session state itself lives in Master and UserSp, not in this class.
 */
public class LoginHelper {
    /**
     * Status codes kept in Master.mUserStatus. prepareUser yields 0, 1, 2, 3 or 5, the
     * setLoginUser overloads set 6, and the auto-login check may move 5 to 6 or 2, or any status
     * to 4.
     */
    public static final int STATUS_NO_USER = 0;
    public static final int STATUS_USER_SIMPLE_TELPHONE = 1;
    public static final int STATUS_USER_TOKEN_OVERDUE = 2;
    public static final int STATUS_USER_NO_UPDATE = 3;
    public static final int STATUS_USER_TOKEN_CHANGE = 4;
    public static final int STATUS_USER_FULL = 5;
    public static final int STATUS_USER_VALIDATION = 6;

    /**
     * Receivers tell these events apart only by action, because every broadcast below is sent
     * without extras.
     */
    public static final String ACTION_LOGIN = "com.zenlevio.im.action.login";
    public static final String ACTION_LOGOUT = "com.zenlevio.im.action.logout";
    public static final String ACTION_CONFLICT = "com.zenlevio.im.action.conflict";
    public static final String ACTION_NEED_UPDATE = "com.zenlevio.im.action.need_update";
    public static final String ACTION_LOGIN_GIVE_UP = "com.zenlevio.im.action.login_give_up";

    /**
     * Holds exactly the five actions above, so a new action must also be added here for receivers
     * registered with this filter to get it.
     */
    public static IntentFilter getLogInOutActionFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_LOGIN);
        intentFilter.addAction(ACTION_LOGOUT);
        intentFilter.addAction(ACTION_CONFLICT);
        intentFilter.addAction(ACTION_NEED_UPDATE);
        intentFilter.addAction(ACTION_LOGIN_GIVE_UP);
        return intentFilter;
    }

    public static void broadcastLogin(Context context) {
        Intent intent = new Intent(ACTION_LOGIN);
        context.sendBroadcast(intent);
    }

    public static void broadcastLogout(Context context) {
        Intent intent = new Intent(ACTION_LOGOUT);
        context.sendBroadcast(intent);
    }

    public static void broadcastLoginGiveUp(Context context) {
        Intent intent = new Intent(ACTION_LOGIN_GIVE_UP);
        context.sendBroadcast(intent);
    }

    public static void broadcastConflict(Context context) {
        Intent intent = new Intent(ACTION_CONFLICT);
        context.sendBroadcast(intent);
    }

    public static void broadcastNeedUpdate(Context context) {
        Intent intent = new Intent(ACTION_NEED_UPDATE);
        context.sendBroadcast(intent);
    }

    /**
     * 判断User是否合法
     */
    public static boolean isUserValidation(LoginUser loginUser) {
        if (loginUser == null) {
            return false;
        }
        // String.valueOf makes the id text. The check rejects empty text, "0", and the text
        // "null", which is what String.valueOf gives for a null object reference.
        String userId = String.valueOf(loginUser.getUserId());
        return !TextUtils.isEmpty(userId) && !"0".equals(userId) && !"null".equals(userId);
    }

    /**
     * 判断Token是否存在
     */
    public static boolean isTokenValidation() {
        // Only checks that a token string is present; the expiry time in mExpiresIn is not
        // compared with the clock here.
        return !TextUtils.isEmpty(Master.getInstance().mAccessToken);
    }

    /**
     * 将本地保存的用户数据加载到内存中，并计算用户状态
     *
     * @return 用户状态
     */
    public static int prepareUser(Context context) {
        // Example: saved user id "42" with no saved telephone gives STATUS_USER_SIMPLE_TELPHONE.
        // When neither the user nor the token is loaded into Master, the status is set without
        // them.
        int result;

        // The defaults differ ("" and null), but TextUtils.isEmpty treats both as empty, so a
        // missing key counts as empty either way.
        boolean userIdIsEmpty = TextUtils.isEmpty(UserSp.getInstance(context).getUserId(""));
        boolean telIsEmpty = TextUtils.isEmpty(UserSp.getInstance(context).getTelephone(null));
        // A missing user id wins over a missing telephone: with both missing the result is
        // STATUS_NO_USER.
        if ((userIdIsEmpty) || (telIsEmpty)) {
            result = userIdIsEmpty ? STATUS_NO_USER : STATUS_USER_SIMPLE_TELPHONE;
        } else {
            // The user and token are loaded into memory only when both the user id and the
            // telephone were saved.
            LoginUser loginUser = Master.getInstance().dbCoreData.getLoginUser();
            Master.getInstance().mLoginUser = loginUser;

            Master.getInstance().mAccessToken = UserSp.getInstance(context).getAccessToken(null);
            // The saved value is an absolute time in epoch milliseconds, as computed by
            // setLoginUser, not a duration.
            Master.getInstance().mExpiresIn = UserSp.getInstance(context).getExpiresIn(0L);

            if (isTokenValidation()) {
                // The flag defaults to true, so a device without a saved flag is treated as
                // STATUS_USER_FULL.
                boolean isUpdate = UserSp.getInstance(context).isUpdate(true);
                result = isUpdate ? STATUS_USER_FULL : STATUS_USER_NO_UPDATE;
            } else {
                result = STATUS_USER_TOKEN_OVERDUE;
            }
        }
        // Stored so that checkStatusForUpdate can later decide whether a server check is needed.
        Master.getInstance().mUserStatus = result;


        return result;
    }

    /**
     * 保存登录返回的用户信息
     *
     * @param context  context
     * @param password password
     * @param obj      obj
     */
    public static void setLoginUser(Context context, String password, JSONObject obj) {
        // A null response returns before any memory, preference or database state is changed.
        if (obj == null) {
            NSLog.d(Log.ERROR, "exception===>obj == null");
            return;
        }

        String accessToken = obj.getString("accessToken");
        int expiresIn = obj.getIntValue("expiresIn");
        // The response must contain userInfo, organizations and hiddenStatus; each is dereferenced
        // below without a null check.
        JSONObject userInfoJsonObject = obj.getJSONObject("userInfo");

        String userInfoString = userInfoJsonObject.toJSONString();

        // userInfo is turned back into text and parsed again to bind it to LoginUser.
        LoginUser mLoginUser = JSONObject.parseObject(userInfoString, LoginUser.class);
        // The password is kept on the user object and in UserSp; the auto-login path reads this
        // saved copy back.
        mLoginUser.setPassword(password);
        //保存用户密码
        UserSp.getInstance(context).setPassword(password);

        Master.getInstance().mLoginUser = mLoginUser;

        // Missing manager lists are saved as an empty string, so lists left from an earlier login
        // are replaced either way.
        List<Integer> manageOrg = mLoginUser.getOrgManager();
        if (manageOrg != null) {
            //保存管理员机构列表
            String org = JSON.toJSONString(manageOrg);
            UserSp.getInstance(context).setManageOrg(org);

        } else {
            UserSp.getInstance(context).setManageOrg("");
        }
        List<Integer> manageNotice = mLoginUser.getNoticeManager();
        if (manageNotice != null) {
            //保存公告管理列表
            String notice = JSON.toJSONString(manageNotice);
            UserSp.getInstance(context).setManageNotice(notice);

        } else {
            UserSp.getInstance(context).setManageNotice("");
        }
        JSONArray organizations = obj.getJSONArray("organizations");
        //解析机构列表
        List<Org> orgList = JSONArray.parseArray(organizations.toJSONString(), Org.class);

        // Saved as raw JSON array text, not parsed.
        String hiddenStatus = obj.getJSONArray("hiddenStatus").toJSONString();
        UserSp.getInstance(context).setHiddenStatusList(hiddenStatus);

        Master.getInstance().mAccessToken = accessToken;
        // expiresIn is in seconds. The 1000L keeps the product in long arithmetic; for example,
        // 7200 at time T gives T + 7,200,000 ms.
        long expires = System.currentTimeMillis() + expiresIn * 1000L;
        Master.getInstance().mExpiresIn = expires;

        // Persisted so that prepareUser on the next start finds user id, telephone and token, and
        // can return a full status.
        UserSp.getInstance(Master.getContext()).setUserId(String.valueOf(mLoginUser.getUserId()));
        UserSp.getInstance(Master.getContext()).setTelephone(mLoginUser.getTelephone());
        UserSp.getInstance(Master.getContext()).setAccessToken(accessToken);
        UserSp.getInstance(Master.getContext()).setExpiresIn(expires);

        // 用户验证成功
        Master.getInstance().mUserStatusChecked = true;
        // With the flag set and status 6, a later checkStatusForUpdate returns at once, so no
        // auto-login request follows a fresh login.
        Master.getInstance().mUserStatus = STATUS_USER_VALIDATION;

        Master.getInstance().dbCoreData.handlerLoginOrg(orgList);

        Master.getInstance().dbCoreData.dumpLoginOrg("登录返回的机构列表");

        Master.getInstance().dbCoreData.handlerLoginUser(mLoginUser);
    }

    /**
     * 保存LoginResult结构的登录信息
     *
     * @param context  context
     * @param tel      tel
     * @param password password
     * @param result   result
     */
    public static void setLoginUser(final Context context, final String tel, final String password, final LoginResult result) {
        //开子线程保存登陆信息
        x.task().run(new Runnable() {
            // The work runs on the xUtils task executor, so this overload returns before any state
            // is saved.
            @Override
            public void run() {
                // The null check runs inside the task, so a caller cannot tell from the return
                // whether anything was stored.
                if (result == null) {
                    Log.d("LoginHelper", "exception===>LoginResult == null");
                    return;
                }
                // Unlike the JSON overload, this saves neither the password nor the org lists, and
                // the telephone comes from the tel argument.
                Master.getInstance().mLoginResult = result;
                Master.getInstance().mAccessToken = result.getAccessToken();
                // Same seconds-to-epoch-milliseconds expiry as the JSON overload.
                long expires = System.currentTimeMillis() + result.getExpiresIn() * 1000L;
                Master.getInstance().mExpiresIn = expires;

                UserSp.getInstance(Master.getContext()).setUserId(String.valueOf(result.getUserId()));
                UserSp.getInstance(Master.getContext()).setTelephone(tel);
                UserSp.getInstance(Master.getContext()).setAccessToken(result.getAccessToken());
                UserSp.getInstance(Master.getContext()).setExpiresIn(expires);

                // 用户验证成功
                Master.getInstance().mUserStatusChecked = true;
                Master.getInstance().mUserStatus = STATUS_USER_VALIDATION;

                Master.getInstance().dbCoreData.saveUserInfo(result.getUserInfo());

                // Sent last, after the user info has been saved.
                MsgBroadcast.broadcastHospital(context);
            }
        });
    }

    /**
     * Verifies the saved session at most once per process, guarded by mUserStatusChecked; the
     * server verification is asynchronous and finishes in the callbacks.
     */
    public static void checkStatusForUpdate(final MainActivity activity, final OnCheckedFailedListener checkedFailedListener) {
        // Once any path below has set the flag, later calls do nothing.
        if (Master.getInstance().mUserStatusChecked) {
            return;
        }

        int status = Master.getInstance().mUserStatus;

        // With no usable saved user there is nothing to verify, so the check is simply marked
        // done.
        if (status == STATUS_NO_USER || status == STATUS_USER_SIMPLE_TELPHONE) {
            Master.getInstance().mUserStatusChecked = true;
        } else {
            final LoginUser user = Master.getInstance().mLoginUser;

            // An invalid user resets the status but leaves the check unmarked. A later call then
            // takes the branch above and marks it.
            if (!isUserValidation(user)) {
                //用户无效时，根据是否保存了手机号重置状态
                String tel = UserSp.getInstance(activity).getTelephone(null);
                if (TextUtils.isEmpty(tel)) {
                    Master.getInstance().mUserStatus = STATUS_NO_USER;
                } else {
                    Master.getInstance().mUserStatus = STATUS_USER_SIMPLE_TELPHONE;
                }
                return;
            }

            // Status 6 means a login already happened in this process, and status 4 was already
            // decided, so neither needs a server request.
            if (status == STATUS_USER_VALIDATION) {
                Master.getInstance().mUserStatusChecked = true;
                broadcastLogin(activity);
                return;
            } else if (status == STATUS_USER_TOKEN_CHANGE) {
                Master.getInstance().mUserStatusChecked = true;
                broadcastNeedUpdate(activity);
                return;
            }

            // The remaining statuses (2, 3 and 5) are checked by the auto-login request.
            JSONObject params = new JSONObject();
            params.put("accessToken", Master.getInstance().mAccessToken);
            params.put("userId", user.getUserId());
            params.put("serial", DeviceInfoUtil.getDeviceId(activity));
            double latitude = Master.getInstance().getBdLocationHelper().getLatitude();
            double longitude = Master.getInstance().getBdLocationHelper().getLongitude();
            // A coordinate of exactly 0 is treated as having no location fix and is left out; each
            // coordinate is checked on its own.
            if (latitude != 0) {
                params.put("latitude", String.valueOf(latitude));
            }
            if (longitude != 0) {
                params.put("longitude", String.valueOf(longitude));
            }
            StringAsyncHttpClient<LoginAuto> http = new StringAsyncHttpClient<>();
            // Asynchronous: the method returns before the response, and all status changes happen
            // in the listener.
            http.post(Master.getInstance().getConfig().USER_LOGIN_AUTO, params.toJSONString(), new StringAsyncHttpClient.Listener<LoginAuto>() {
                @Override
                public void onFailure(int code, String msg) {
                    // On failure the flag stays unset and the listener is not called, so the next
                    // call sends the request again.
                    NSLog.d(Log.ERROR, "检查token错误");
                }

                @Override
                public void onSuccess(int code, ObjectResult<LoginAuto> r, String jsonObject) {
                    // Needs both a successful parse and non-null data; otherwise only the optional
                    // failure listener is told.
                    if (Result.defaultParser(activity, r, false) && r.getData() != null) {
                        // The raw JSON is parsed again instead of using r.getData(), and userInfo,
                        // organizations and hiddenStatus are read from its top level.
                        JSONObject object = JSON.parseObject(jsonObject);
                        JSONObject userInfoJsonObject = object.getJSONObject("userInfo");
                        String userInfoString = userInfoJsonObject.toJSONString();
                        LoginUser loginUser = JSONObject.parseObject(userInfoString, LoginUser.class);

                        JSONArray organizations = object.getJSONArray("organizations");
                        List<Org> orgList = JSONArray.parseArray(organizations.toJSONString(), Org.class);

                        String hiddenStatus = object.getJSONArray("hiddenStatus").toJSONString();
                        UserSp.getInstance(activity).setHiddenStatusList(hiddenStatus);

                        // Rebuilds the group map from the groups already saved in UserSp; this
                        // response does not change them.
                        setOrgGroupId2Map(activity);
                        Master.getInstance().dbCoreData.handlerLoginOrg(orgList);

                        Master.getInstance().dbCoreData.dumpLoginOrg("自动接口接口登录返回的机构列表");

                        //更新完机构以后将密码赋值,
                        loginUser.setPassword(UserSp.getInstance(activity).getPassword(""));

                        // The response carries no password, so the saved one is attached before
                        // the user is stored.
                        Master.getInstance().dbCoreData.handlerLoginUser(loginUser);

                        MsgBroadcast.broadcastRefreshOrg(activity);

                        // Flags that other screens read to reload their data.
                        Master.getInstance().homeRefresh = true;
                        Master.getInstance().contactRefresh = true;
                        Master.getInstance().workRefresh = true;
                        MsgBroadcast.broadcastRefreshJoinGroup(activity);
                        NSLog.d(Log.ERROR, "----------自动刷新机构数据---------");

                        // Marked checked before the status is decided, so this response is the
                        // final word for this session.
                        Master.getInstance().mUserStatusChecked = true;
                        int tokenExists = object.getIntValue("tokenExists");
                        int serialStatus = object.getIntValue("serialStatus");
                        NSLog.d(Log.ERROR, "tokenExists" + tokenExists);
                        NSLog.d(Log.ERROR, "serialStatus" + serialStatus);

                        /** tokenExists: 1-存在token **/
                        /** serialStatus: 2-设备正常 **/
                        if (serialStatus != 2) {
                            // Decided from the status captured before the request. serialStatus
                            // other than 2 gives 4. With 2 and tokenExists 1, a status of 5
                            // becomes 6; with tokenExists 0 it becomes 2. Statuses 2 and 3 stay
                            // unchanged.
                            Master.getInstance().mUserStatus = STATUS_USER_TOKEN_CHANGE;
                        } else {
                            if (tokenExists == 1) {
                                if (status == STATUS_USER_FULL) {
                                    Master.getInstance().mUserStatus = STATUS_USER_VALIDATION;
                                }
                            } else {
                                if (status == STATUS_USER_FULL) {
                                    Master.getInstance().mUserStatus = STATUS_USER_TOKEN_OVERDUE;
                                }
                            }
                        }

                        // Only status 6 leads to the login broadcast; every other result, for
                        // example 5 with tokenExists 0, asks for an update.
                        if (Master.getInstance().mUserStatus != STATUS_USER_VALIDATION) {
                            LoginHelper.broadcastNeedUpdate(activity);
                        } else {
                            LoginHelper.broadcastLogin(activity);
                        }
                    } else {
                        // The listener is optional and is called only when the response fails the
                        // parse check.
                        if (checkedFailedListener != null) {
                            checkedFailedListener.onCheckFailed();
                        }
                    }
                }
            }, LoginAuto.class);
        }
    }

    /**
     * Loads the user's address-book org groups (findOrgGroupByUserId.do) into the ContactOrg table
     * and the org group map, as at login; then runs done, also when the request fails.
     */
    public static void requestContactOrgGroupByUserId(final Context context, final String accessToken, String userId,
                                                      final Runnable done) {
        // The same id is sent as both userId and toUserId.
        JSONObject params = new JSONObject();
        params.put("accessToken", accessToken);
        params.put("userId", userId);
        params.put("toUserId", userId);
        StringAsyncHttpClient<ContactOrgGroup> httpClient = new StringAsyncHttpClient();
        httpClient.post(Master.getInstance().getConfig().FIND_ORG_GROUP_BY_IDS, params.toJSONString(), new StringAsyncHttpClient.Listener<ContactOrgGroup>() {

            @Override
            public void onSuccess(int statusCode, ObjectResult<ContactOrgGroup> result, String json) {
                NSLog.d(6, "-->" + json);
                JSONObject backObj = JSON.parseObject(json);
                JSONArray resultArray = backObj.getJSONArray("result");
                // A response without a result array runs done and leaves stored groups and
                // contacts unchanged.
                if (resultArray == null) {
                    done.run();
                    return;
                }

                List<ContactOrg> contactOrgs = new ArrayList<>();
                contactOrgs.clear();

                // Built in step with the groups: result [[{id:3},{id:5}],[{id:8}]] gives ids
                // [[3,5],[8]] and three ContactOrg entries.
                List<List<Integer>> ids = new ArrayList<>();
                for (int i = 0; i < resultArray.size(); i++) {
                    JSONArray itemGroup = resultArray.getJSONArray(i);
                    List<ContactOrg> tempList = JSON.parseArray(itemGroup.toJSONString(),ContactOrg.class);
                    contactOrgs.addAll(tempList); //完整数据集合
                    List<Integer> item = new ArrayList<>(); //id
                    item.clear();
                    for (ContactOrg c : tempList) {
                        item.add(c.getId());
                    }
                    ids.add(item);
                }
                // Saved first because setOrgGroupId2Map reads the groups back from UserSp, not
                // from this list.
                UserSp.getInstance(context).setOrgGroups(JSON.toJSONString(ids));
                LoginHelper.setOrgGroupId2Map(context);
                NSLog.d(6, "***********->" + JSON.toJSONString(UserSp.getInstance(context).getOrgGroups()));

                Master.getInstance().dbCoreData.handlerContactOrg(contactOrgs);
                Master.getInstance().dbCoreData.dumpContactOrg("登录成功后，执行findOrgGroupByUserId.do接口，请求通讯录机构列表");
                Master.getInstance().dbCoreData.getOrgIdFlagList();

                // done runs on the empty-result, success and failure paths alike.
                done.run();
            }

            @Override
            public void onFailure(int i, String backStr) {
                done.run();
            }
        }, ContactOrgGroup.class);
    }

    /**
     * Each group's id array is put into orgGroupMap under its position in the saved list, starting
     * at 0.
     */
    public static void setOrgGroupId2Map(Context activity) {
        String orgGroups = UserSp.getInstance(activity).getOrgGroups();
        // An empty or missing saved value leaves the map unchanged.
        if (!TextUtils.isEmpty(orgGroups)) {
            com.alibaba.fastjson.JSONArray jsonArray = com.alibaba.fastjson.JSONArray.parseArray(orgGroups);
            for (int i = 0; i < jsonArray.size(); i++) {
                com.alibaba.fastjson.JSONArray jsonArray1 = jsonArray.getJSONArray(i);
                Master.getInstance().dbCoreData.orgGroupMap.put(i, jsonArray1.toArray());
                NSLog.d(Log.ERROR, "添加机构组到Map中-->" + com.alibaba.fastjson.JSON.toJSONString(jsonArray1.toArray()));
            }
        }
    }

    /**
     * Called by checkStatusForUpdate only when the auto-login response fails its parse check or
     * has no data.
     */
    public interface OnCheckedFailedListener {
        void onCheckFailed();
    }

}
