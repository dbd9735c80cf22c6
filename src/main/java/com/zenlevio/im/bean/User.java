package com.zenlevio.im.bean;

/**
 * A user of USER_GET_URL replies and of the user list, with the last login position.
 */
public class User {

    private String userId;

    private String nickName;

    private LoginLog loginLog;
    /** The blue coins the user holds (the wallet screen shows them and caps an exchange at them). */
    private int blueCoin;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getBlueCoin() {
        return blueCoin;
    }

    public void setBlueCoin(int blueCoin) {
        this.blueCoin = blueCoin;
    }

    public LoginLog getLoginLog() {
        return loginLog;
    }

    public void setLoginLog(LoginLog loginLog) {
        this.loginLog = loginLog;
    }

    /** Where the user last logged in. */
    public static class LoginLog {

        private double latitude;

        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
