/*
 * Holds a login reply after parsing: the token, its lifetime, the user id and a nested UserInfo.
 * Only the nested UserInfo carries xUtils table annotations, so it alone maps to a table
 * (login_result_user), while the outer object is a plain holder that lives only in memory.
 */
package com.zenlevio.im.bean;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * Login reply: access token, its lifetime in seconds, the user id and the user's info.
 */
public class LoginResult {

    private String accessToken;

    /** Seconds. */
    private int expiresIn;

    private String userId;

    private UserInfo userInfo;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** The login user's info as stored by DBCoreData.saveUserInfo (one row). */
    @Table(name = "login_result_user")
    public static class UserInfo {

        /**
         * The server's user id is the primary key as given, not generated, so a UserInfo must have
         * it set before it is saved.
         */
        @Column(name = "userId", isId = true, autoGen = false)
        private String userId;

        public UserInfo() {
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }
    }
}
