package com.zenlevio.im.volley;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenlevio.im.Master;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.util.Base64;
import com.zenlevio.im.util.NSLog;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Volley POST in the app's wire format: the body is the Base64 text of the params as JSON, the
 * reply is the Base64 text of {"returncode", "returnmsg", "result"}. "result" is parsed into T.
 */
public class StringJsonObjectRequest<T> extends Request<ObjectResult<T>> {

    public interface Listener<T> {
        void onResponse(ObjectResult<T> result);
    }

    static final String CONTENT_TYPE = "application/json;charset=UTF-8";
    static final int CODE_SESSION_EXPIRED = 3001;

    private final Listener<T> mListener;
    private final Class<T> mClazz;
    private final Map<String, String> mParams;

    public StringJsonObjectRequest(String url, Response.ErrorListener errorListener, Listener<T> listener,
                                   Class<T> clazz, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mClazz = clazz;
        mParams = params;
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return encodeBody(getUrl(), mParams);
    }

    /**
     * A positive returncode still gives a result, carrying that code and returnmsg and no data,
     * so Result.defaultParser reports it. For Void no data is set; String and Number subclasses
     * are built from the text of "result"; any other class is parsed from it as JSON.
     */
    @Override
    protected Response<ObjectResult<T>> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject jsonObject = decodeReply(response);
            ObjectResult<T> result = new ObjectResult<T>();
            int returncode = jsonObject.getIntValue("returncode");
            result.setResultCode(returncode);
            result.setResultMsg(jsonObject.getString("returnmsg"));
            if (returncode <= 0 && mClazz != null && !mClazz.equals(Void.class)) {
                String resultStr = jsonObject.getString("result");
                if (!TextUtils.isEmpty(resultStr)) {
                    if (mClazz.equals(String.class) || Number.class.equals(mClazz.getSuperclass())) {
                        result.setData(castValue(mClazz, resultStr));
                    } else {
                        result.setData(JSON.parseObject(resultStr, mClazz));
                    }
                }
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ObjectResult<T> response) {
        checkSessionExpired(response);
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    /**
     * Builds a String or Number subclass from its String constructor; null when that fails.
     */
    private static <T> T castValue(Class<T> clazz, String value) {
        try {
            Constructor<T> constructor = clazz.getConstructor(String.class);
            return constructor.newInstance(value);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The request body: the Base64 text of the params as a JSON object.
     */
    static byte[] encodeBody(String url, Map<String, String> params) {
        String json = JSON.toJSONString(params);
        NSLog.d(6, "post URL=" + url);
        NSLog.d(6, "post JsonString=" + json);
        try {
            return Base64.encode(json.getBytes("UTF-8")).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes the Base64 reply body into its JSON object. An empty body throws.
     */
    static JSONObject decodeReply(NetworkResponse response) throws UnsupportedEncodingException {
        String body = response.data == null ? "" : new String(response.data, "UTF-8");
        if (TextUtils.isEmpty(body)) {
            throw new IllegalStateException("responseString == null");
        }
        String decoded = new String(Base64.decode(body), "UTF-8");
        NSLog.d(6, "onSuccess  Base64.decode(responseString)= " + decoded);
        JSONObject jsonObject = JSON.parseObject(decoded);
        if (jsonObject == null) {
            throw new IllegalStateException("empty reply");
        }
        return jsonObject;
    }

    /**
     * Code 3001 means the session has expired: the stored user is cleared and a logout is
     * broadcast, as the HTTP clients do.
     */
    static void checkSessionExpired(Result result) {
        if (result != null && result.getResultCode() == CODE_SESSION_EXPIRED) {
            UserSp.getInstance(Master.getInstance()).clearUserInfo();
            LoginHelper.broadcastLogout(Master.getInstance());
        }
    }

}
