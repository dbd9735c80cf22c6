/*
 * Posts JSON strings, passed through Base64.encode, with AsyncHttpClient, and in the Listener form
 * decodes the reply into an ObjectResult. The Listener post checks returncode the same way as the
 * array client: above zero is a failure, and 3001 also clears stored user data and broadcasts
 * logout. On success the requested class picks the result. Four classes get the whole decoded
 * reply as text with no data set, Void gets the raw result text, String and Number subclasses are
 * built from the text by reflection, and others are parsed as JSON objects. The handler-taking
 * overloads only encode and send, leaving decoding to the caller through stringToJSONObject or
 * decodeOrNull.
 */
package com.zenlevio.im.httpclient;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zenlevio.im.Master;
import com.zenlevio.im.bean.AllOrganization;
import com.zenlevio.im.bean.ContactOrgGroup;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.util.Base64;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.volley.ObjectResult;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class StringAsyncHttpClient<T> extends AsyncHttpClient {

    public static interface Listener<T> {

        void onSuccess(int statusCode, ObjectResult<T> response, String jsonString);

        void onFailure(int errno, String strMsg);

    }

    @SuppressWarnings("unchecked")
    private T castValue(Class<T> clazz, String value) {
        try {
            Constructor constructor = clazz.getConstructor(String.class);
            return (T) constructor.newInstance(value);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    public RequestHandle post(String url, String jsonString, final Listener<T> listener, final Class<T> clazz) {

        NSLog.d(6, "post URL=" + url);
        NSLog.d(6, "post JsonString=" + jsonString);

        StringEntity stringEntity = new StringEntity(Base64.encode(jsonString.getBytes()), "utf-8");

        TextHttpResponseHandler textHttpResponseHandler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String jsonString) {

                // Null-safe equals, so both null and empty become error 1.
                if ("".equals(jsonString) || jsonString == null) {
                    listener.onFailure(1, "responseString == null");
                    return;
                }

                ObjectResult<T> objectResult = new ObjectResult<T>();
                JSONObject jsonObject = decodeOrNull("onSuccess", jsonString);
                if (jsonObject == null) {
                    listener.onFailure(1, "invalid response");
                    return;
                }

                // getIntValue gives 0 for a missing key, which counts as success.
                int returncode = jsonObject.getIntValue("returncode");

                if (returncode > 0) {

                    if (returncode == 3001) {
                        //登录过期  重新登录
                        UserSp.getInstance(Master.getInstance()).clearUserInfo();
                        LoginHelper.broadcastLogout(Master.getInstance());
                    }

                    String strMsg = jsonObject.getString("returnmsg");
                    listener.onFailure(returncode, strMsg);
                    return;
                }

                objectResult.setResultCode(returncode);

                // For these classes the data is left unset and the listener gets the entire
                // decoded reply as JSON text to read itself.
                if (clazz.equals(OrganizationUser.class)) {
                    listener.onSuccess(objectResult.getResultCode(), objectResult, jsonObject.toJSONString());
                    return;

                } else if (clazz.equals(ContactOrgGroup.class)) {
                    listener.onSuccess(objectResult.getResultCode(), objectResult, jsonObject.toJSONString());
                    return;
                } else if (clazz.equals(AllOrganization.Result.class)) {
                    listener.onSuccess(objectResult.getResultCode(), objectResult, jsonObject.toJSONString());
                    return;
                }

                // Boolean is handled the same way: the caller reads the reply text rather than a
                // parsed value.
                if (clazz.equals(Boolean.class)) {
                    listener.onSuccess(objectResult.getResultCode(), objectResult, jsonObject.toJSONString());
                    return;
                }

                String resultStr = jsonObject.getString("result");
                // Void skips parsing and hands over the result text as it is, even when it is null
                // or empty.
                if (clazz.equals(Void.class)) {
                    listener.onSuccess(objectResult.getResultCode(), objectResult, resultStr);
                } else {
                    if (!TextUtils.isEmpty(resultStr) && resultStr != null) {
                        // Integer, Long and other direct Number subclasses go through castValue;
                        // for example result "42" with Integer becomes 42. Only the immediate
                        // superclass is checked, so a class whose parent is not Number itself
                        // takes the JSON branch.
                        if (clazz.equals(String.class) || clazz.getSuperclass().equals(Number.class)) {
                            //如果返回数据是 String  Int
                            objectResult.setData(castValue(clazz, resultStr));
                        } else {
                            objectResult.setData(JSONObject.parseObject(resultStr, clazz));
                        }

                        listener.onSuccess(objectResult.getResultCode(), objectResult, resultStr);
                    } else {
                        // For other classes an empty result is reported as error 1 rather than as
                        // success.
                        listener.onFailure(1, "responseString == null");
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String jsonString, Throwable throwable) {

                if ("".equals(jsonString) || jsonString == null) {
                    listener.onFailure(1, "responseString == null");
                    return;
                }

                JSONObject jsonObject = decodeOrNull("onFailure", jsonString);
                if (jsonObject == null) {
                    listener.onFailure(1, "invalid response");
                    return;
                }
                // Passes on the server's returncode, not the HTTP status.
                listener.onFailure(jsonObject.getIntValue("returncode"), jsonObject.getString("returnmsg"));
            }
        };

        return super.post(Master.getInstance(), url, stringEntity, "application/json;charset=UTF-8", textHttpResponseHandler);

    }

    /**
     * Encodes and sends like the Listener form, but hands the raw encoded response to the given
     * handler.
     */
    public RequestHandle post(String url, String jsonString, TextHttpResponseHandler textHttpResponseHandler) {

        NSLog.d(6, "post URL=" + url);
        NSLog.d(6, "post JsonString=" + jsonString);

        StringEntity stringEntity = new StringEntity(Base64.encode(jsonString.getBytes()), "utf-8");

        return super.post(Master.getInstance(), url, stringEntity, "application/json;charset=UTF-8", textHttpResponseHandler);

    }

    /**
     * Same body as the handler-taking post; only the name differs.
     */
    public RequestHandle postJs(String url, String jsonString, TextHttpResponseHandler textHttpResponseHandler) {

        NSLog.d(6, "post URL=" + url);
        NSLog.d(6, "post JsonString=" + jsonString);

        StringEntity stringEntity = new StringEntity(Base64.encode(jsonString.getBytes()), "utf-8");

        return super.post(Master.getInstance(), url, stringEntity, "application/json;charset=UTF-8", textHttpResponseHandler);

    }

    /**
     * Logs toJSONString() but encodes the object's toString() form.
     */
    public RequestHandle post(String url, JSONObject jsonString, TextHttpResponseHandler textHttpResponseHandler) {

        NSLog.d(6, "post URL=" + url);
        NSLog.d(6, "post JsonString=" + jsonString.toJSONString());

        StringEntity stringEntity = new StringEntity(Base64.encode(jsonString.toString().getBytes()), "utf-8");

        return super.post(Master.getInstance(), url, stringEntity, "application/json;charset=UTF-8", textHttpResponseHandler);

    }

    /**
     * Decodes with Base64.decode, builds a String in the platform default charset and parses it;
     * bad input throws instead of giving null.
     */
    public static JSONObject stringToJSONObject(String responseString) {

        //解码
        return JSONObject.parseObject(new String(Base64.decode(responseString)));

    }

    /**
     * Logs and decodes a callback's reply; null when it is not Base64 JSON.
     */
    static JSONObject decodeOrNull(String callback, String responseString) {
        // The log line decodes once and stringToJSONObject decodes again; a RuntimeException from
        // either step, or from the parse, gives null.
        try {
            NSLog.d(6, callback + "  Base64.decode(responseString)= " + new String(Base64.decode(responseString)));
            return stringToJSONObject(responseString);
        } catch (RuntimeException e) {
            return null;
        }
    }

}
