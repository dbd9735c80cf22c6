package com.zenlevio.im.bean;

/**
 * Type token of USER_DETAIL; the reply's result is read as UserDetail.Result.
 */
public class UserDetail {

    /** The saved profile returned by USER_DETAIL. */
    public static class Result {

        public Result() {
        }
    }
}
