/*
 * Sends a POST whose body and content type come from StringJsonObjectRequest's shared helpers, and
 * parses the decoded reply into an ArrayResult of T. Parsing runs in parseNetworkResponse on
 * Volley's network thread; any failure there, such as an empty body or bad Base64 or JSON, becomes
 * a ParseError for the error listener. Delivery first checks for the session-expired code and then
 * hands the result to the listener.
 */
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

import java.util.Map;

/**
 * Volley POST in the app's wire format (see StringJsonObjectRequest); "result" is parsed as a
 * JSON array of T.
 */
public class StringJsonArrayRequest<T> extends Request<ArrayResult<T>> {

    public interface Listener<T> {
        void onResponse(ArrayResult<T> result);
    }

    private final Listener<T> mListener;
    private final Class<T> mClazz;
    private final Map<String, String> mParams;

    public StringJsonArrayRequest(String url, Response.ErrorListener errorListener, Listener<T> listener,
                                  Class<T> clazz, Map<String, String> params) {
        super(Method.POST, url, errorListener);
        mListener = listener;
        mClazz = clazz;
        mParams = params;
        // Caching is off, so every send reaches the server.
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return StringJsonObjectRequest.CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return StringJsonObjectRequest.encodeBody(getUrl(), mParams);
    }

    /**
     * A positive returncode still gives a result, carrying that code and returnmsg and no data.
     * A missing or empty "result" leaves the data null.
     */
    @Override
    protected Response<ArrayResult<T>> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONObject jsonObject = StringJsonObjectRequest.decodeReply(response);
            ArrayResult<T> result = new ArrayResult<T>();
            // getIntValue gives 0 for a missing returncode, which the check below treats as
            // success.
            int returncode = jsonObject.getIntValue("returncode");
            result.setResultCode(returncode);
            result.setResultMsg(jsonObject.getString("returnmsg"));
            if (returncode <= 0) {
                String resultStr = jsonObject.getString("result");
                if (!TextUtils.isEmpty(resultStr)) {
                    // Each array element is parsed as mClazz; unlike the object request, there is
                    // no special case for Void, String or Number.
                    result.setData(JSON.parseArray(resultStr, mClazz));
                }
            }
            // parseCacheHeaders only fills the cache entry, which goes unused because caching is
            // off.
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            e.printStackTrace();
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(ArrayResult<T> response) {
        // Runs before the listener, so on code 3001 the listener receives the result after the
        // stored user has already been cleared.
        StringJsonObjectRequest.checkSessionExpired(response);
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

}
