package com.zenlevio.im.bean;

/**
 * Type token of the auto-login request (USER_LOGIN_AUTO). The caller reads the reply's raw
 * result JSON (userInfo, organizations, hiddenStatus, tokenExists, serialStatus) itself.
 */
public class LoginAuto {

    public LoginAuto() {
    }
}
