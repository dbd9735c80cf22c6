package com.zenlevio.im.volley;

import android.content.Context;
import android.text.TextUtils;

import com.zenlevio.im.util.ToastUtil;

/**
 * A server reply's code and message. A positive code is a failure, as in the HTTP clients; the
 * wire keys are returncode and returnmsg, while upload replies parsed straight into this class use
 * resultCode and resultMsg.
 */
public class Result {

    private int resultCode;
    private String resultMsg;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    /**
     * True when result is there and its code is not positive (0 is success). Otherwise, when showToast is set, the server
     * message is shown, or the data error toast when there is no message.
     */
    public static boolean defaultParser(Context context, Result result, boolean showToast) {
        if (result == null) {
            if (showToast) {
                ToastUtil.showErrorData(context);
            }
            return false;
        }
        if (result.getResultCode() <= 0) {
            return true;
        }
        if (showToast) {
            if (!TextUtils.isEmpty(result.getResultMsg())) {
                ToastUtil.showToast(context, result.getResultMsg());
            } else {
                ToastUtil.showErrorData(context);
            }
        }
        return false;
    }

}
