/*
 * Sends a JSON string to a URL as a body passed through Base64.encode, and turns the server's
 * encoded reply into an ArrayResult list for a caller's Listener. Both response callbacks decode
 * the body with StringAsyncHttpClient.decodeOrNull. A null or empty body, or a failed decode, is
 * reported as error 1. On HTTP success a returncode above zero is a failure, and 3001 also clears
 * stored user data and broadcasts logout. Otherwise the "result" field is parsed as an array of
 * the given class.
 */
package com.zenlevio.im.httpclient;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zenlevio.im.Master;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.util.Base64;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.volley.ArrayResult;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ArrayAsyncHttpClient<T> extends AsyncHttpClient{

	public static interface Listener<T> {

		public void onSuccess(int statusCode,ArrayResult<T> response);

		public void onFailure(int errno,String strMsg);

	}

	@SuppressWarnings("unchecked")
	private T castValue(Class<T> clazz,String value){
		try {
			Constructor constructor = clazz.getConstructor(String.class);
			T thead = (T) constructor.newInstance(value);
			return thead;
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


	public RequestHandle post(String url, String jsonString, final Listener<T> listener, final Class<T> mClazz) {

		NSLog.d(6,"url ="+url);
		NSLog.d(6,"paraJson ="+jsonString);

		StringEntity stringEntity = new StringEntity(Base64.encode(jsonString.getBytes()), "utf-8");

		TextHttpResponseHandler textHttpResponseHandler = new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String jsonString) {

				// The "".equals test is null-safe, so a null body and an empty body both reach
				// error 1 without a NullPointerException.
				if ("".equals(jsonString) || jsonString == null) {
					listener.onFailure(1,"responseString == null");
					return;
				}

				//解码
				JSONObject jsonObject = StringAsyncHttpClient.decodeOrNull("onSuccess", jsonString);
				if (jsonObject == null) {
					listener.onFailure(1,"responseString decode failed");
					return;
				}

				// fastjson's getIntValue yields 0 when the key is absent, so a reply without
				// returncode takes the success path.
				int resultcode = jsonObject.getIntValue("returncode");

				if (resultcode > 0) {

					if (resultcode == 3001) {
						//登录过期
						UserSp.getInstance(Master.getInstance()).clearUserInfo();
						LoginHelper.broadcastLogout(Master.getInstance());
					}

					listener.onFailure(resultcode, jsonObject.getString("returnmsg"));
					return;
				}

				ArrayResult arrayResult = new ArrayResult();
				try {
					arrayResult.setResultCode(resultcode);

					String resultStr = jsonObject.getString("result");

					// An empty or missing result leaves the data unset, yet onSuccess still runs.
					if (!TextUtils.isEmpty(resultStr))
						arrayResult.setData(JSON.parseArray(resultStr, mClazz));
					listener.onSuccess(arrayResult.getResultCode(), arrayResult);
				} catch (Exception e) {
					e.printStackTrace();
					listener.onFailure(resultcode, jsonObject.getString("returnmsg"));
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String jsonString, Throwable throwable) {

				if ("".equals(jsonString) || jsonString == null) {
					listener.onFailure(1,"responseString == null");
					return;
				}

				//解码
				JSONObject jsonObject = StringAsyncHttpClient.decodeOrNull("onFailure", jsonString);
				if (jsonObject == null) {
					listener.onFailure(1,"responseString decode failed");
					return;
				}
				// An HTTP error whose body decodes reports the server's returncode, which may be
				// 0, rather than the HTTP status.
				listener.onFailure(jsonObject.getIntValue("returncode"),jsonObject.getString("returnmsg"));
			}
		};

		return super.post(Master.getInstance(),  url, stringEntity, "application/json;charset=UTF-8", textHttpResponseHandler);

	}

}
