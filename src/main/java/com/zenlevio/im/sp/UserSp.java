/*
 * Keeps login-session data and per-user flags in the "login_user_info" preferences file, through
 * one lazily created instance per process. Each getter/setter pair maps one constant key to a
 * typed value through CommonSp. Most getters take their fallback from the caller, while a few fix
 * it in code. clearUserInfo resets only the session fields and leaves the user id, password,
 * device UUID and the other keys in place.
 */
package com.zenlevio.im.sp;

import android.content.Context;

public class UserSp extends CommonSp {

	/**
	 * Every key below lives in this file, so renaming it leaves previously saved values unread.
	 */
	private static final String SP_NAME = "login_user_info";
	private static final String KEY_ACCESS_TOKEN = "accessToken";
	private static final String KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_TELEPHONE = "telephone";
	private static final String KEY_UPDATE = "update";
	private static final String NOTIFY_ORG_ID = "notify_org_id";
	private static final String DEVICEUUID = "deviceUUID";
	private static final String ORGUPDATE = "orgUpdate";
	private static final String ORGUSERUPDATE = "orgUserUpdate";
	private static final String PASSWORD = "password";
	private static final String MANAGENOTICE = "manageNotice";
	private static final String MANAGEORG = "manageOrg";
	private static final String ADDGROUP = "addGroup";
	private static final String UNIT_MSG = "unit_msg";
	private static final String NOTIFY_MSG = "notify_msg";
	private static final String LOAD = "load";
	private static final String ISCOTACT = "isContact";
	private static final String ALL_ORG_USER = "all_org_user";
	private static final String MOB_SET = "mob_set";
	private static final String ISMAIN = "isMain";
	private static final String USERINFO = "userInfo";
	private static final String ORGNUM = "orgNum";
	private static final String HIDEENSTATUSLIST = "hiddenStatusList";
	private static final String ORGGROUPS = "orgGroups";

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static UserSp instance = null;

	/**
	 * Only the first caller's context is used to build the instance; later calls ignore their
	 * argument.
	 */
	public static final UserSp getInstance(Context context) {
		if (instance == null) {
			synchronized (UserSp.class) {
				if (instance == null) {
					instance = new UserSp(context);
				}
			}
		}
		return instance;
	}

	private UserSp(Context context) {
		super(context, SP_NAME);
	}
	
	public String getOrgGroups() {
		return super.getValue(ORGGROUPS, "");
	}
	
	public void setOrgGroups(String s) {
		super.setValue(ORGGROUPS, s);
	}
	public String getHiddenStatusList() {
		return super.getValue(HIDEENSTATUSLIST, "");
	}
	
	public void setHiddenStatusList(String time) {
		super.setValue(HIDEENSTATUSLIST, time);
	}
	/**
	 * Falls back to "1", not an empty string, when no org number has been stored.
	 */
	public String getOrgNum() {
		return super.getValue(ORGNUM, "1");
	}
	
	public void setOrgNum(String time) {
		super.setValue(ORGNUM, time);
	}
	
	public String getUserInfo() {
		return super.getValue(USERINFO, "");
	}
	
	public void setUserInfo(String time) {
		super.setValue(USERINFO, time);
	}
	/**
	 * The argument is only the fallback, returned when ISMAIN has never been written.
	 */
	public boolean isMain(boolean isMain) {
		return super.getValue(ISMAIN, isMain);
	}
	
	public void setMain(boolean isMain) {
		super.setValue(ISMAIN, isMain);
	}
	
	/**
	 * isLoadOrgUser and setOrgUser share the ALL_ORG_USER key even though their names differ.
	 */
	public boolean isLoadOrgUser(boolean isloadorguser) {
		return super.getValue(ALL_ORG_USER, isloadorguser);
	}
	
	public void setOrgUser(boolean isloadorguser) {
		super.setValue(ALL_ORG_USER, isloadorguser);
	}
	/**
	 * Reads the MOB_SET key and is false until setTagAlias(true) has been called.
	 */
	public boolean isTagAlias() {
		return super.getValue(MOB_SET, false);
	}
	
	public void setTagAlias(boolean isMob) {
		super.setValue(MOB_SET, isMob);
	}
	
	public boolean isContact(boolean isContact) {
		return super.getValue(ISCOTACT, isContact);
	}
	
	public void setContact(boolean isContact) {
		super.setValue(ISCOTACT, isContact);
	}
	
	public boolean isLoad(boolean badLoad) {
		return super.getValue(LOAD, badLoad);
	}
	
	public void setLoad(boolean badLoad) {
		super.setValue(LOAD, badLoad);
	}
	
	public boolean isHasUnit() {
		return super.getValue(UNIT_MSG, false);
	}
	
	public void setHasUnit(boolean hasUnit) {
		super.setValue(UNIT_MSG, hasUnit);
	}
	
	public boolean isHasNotify() {
		return super.getValue(NOTIFY_MSG, false);
	}
	
	public void setHasNotify(boolean hasNotify) {
		super.setValue(NOTIFY_MSG, hasNotify);
	}
	
	public boolean isAddGroup(boolean badAdd) {
		return super.getValue(ADDGROUP, badAdd);
	}
	
	public void setAddGroup(boolean badAdd) {
		super.setValue(ADDGROUP, badAdd);
	}
	
	/**
	 * As with most getters here, the argument is the default value, not part of the key.
	 */
	public String getManageOrg(String badManage) {
		return super.getValue(MANAGEORG, badManage);
	}
	
	public void setManageOrg(String badManage) {
		super.setValue(MANAGEORG, badManage);
	}
	
	public String getManageNotice(String badManage) {
		return super.getValue(MANAGENOTICE, badManage);
	}
	
	public void setManageNotice(String badManage) {
		super.setValue(MANAGENOTICE, badManage);
	}
	
	/**
	 * The argument is the fallback, not a lookup name: getPassword("x") returns "x" when no
	 * password is stored.
	 */
	public String getPassword(String name) {
		return super.getValue(PASSWORD, name);
	}
	
	public void setPassword(String password) {
		super.setValue(PASSWORD, password);
	}
	
	public String getUpdateOrg(String updateOrg) {
		return super.getValue(ORGUPDATE, updateOrg);
	}
	
	public void setUpdateOrg(String updateOrg) {
		super.setValue(ORGUPDATE, updateOrg);
	}
	/**
	 * Reads ORGUSERUPDATE; name is only returned when that key is absent.
	 */
	public String getUpdateUserOrg(String name) {
		return super.getValue(ORGUSERUPDATE, name);
	}
	
	public void setUpdateUserOrg(String name) {
		super.setValue(ORGUSERUPDATE, name);
	}
	
	public String getDeviceUUID(String deviceUUID) {
		return super.getValue(DEVICEUUID, deviceUUID);
	}

	public void setDeviceUUID(String deviceUUID) {
		super.setValue(DEVICEUUID, deviceUUID);
	}
	
	public String getAccessToken(String accessToken) {
		return super.getValue(KEY_ACCESS_TOKEN, accessToken);
	}

	public void setAccessToken(String accessToken) {
		super.setValue(KEY_ACCESS_TOKEN, accessToken);
	}

	/**
	 * Stored as a long; clearUserInfo resets it to 0.
	 */
	public long getExpiresIn(long expiresIn) {
		return super.getValue(KEY_EXPIRES_IN, expiresIn);
	}

	public void setExpiresIn(long expiresIn) {
		super.setValue(KEY_EXPIRES_IN, expiresIn);
	}

	public String getUserId(String userId) {
		return super.getValue(KEY_USER_ID, userId);
	}

	public void setUserId(String userId) {
		super.setValue(KEY_USER_ID, userId);
	}

	public String getTelephone(String telephone) {
		return super.getValue(KEY_TELEPHONE, telephone);
	}

	public void setTelephone(String telephone) {
		super.setValue(KEY_TELEPHONE, telephone);
	}
	/**
	 * Returns 0 when no notify org id has been stored.
	 */
	public int getNotifyOrgId() {
		return super.getValue(NOTIFY_ORG_ID,0);
	}
	
	public void setNotifyOrgId(int notifyorgId) {
		super.setValue(NOTIFY_ORG_ID, notifyorgId);
	}
	
	public boolean isUpdate(boolean isUpdate) {
		return super.getValue(KEY_UPDATE, isUpdate);
	}

	public void setUpdate(boolean isUpdate) {
		super.setValue(KEY_UPDATE, isUpdate);
	}

	/**
	 * Each setter commits separately, so this makes four disk writes. The update flag is set to
	 * true, while the other three fields are blanked or zeroed.
	 */
	public void clearUserInfo() {
		setTelephone("");
		setAccessToken("");
		setExpiresIn(0);
		setUpdate(true);
	}
}
