/*
 * Constants for the result and message key names and the success code 0.
 */
package com.zenlevio.im.httpclient;

public class ReturnResult {
    public static final String RESULT_CODE="resultCode";

    public static final String RESULT_MSG = "resultMsg";

    public static final int CODE_SUCCESS = 0;
}
