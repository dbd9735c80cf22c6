package com.zenlevio.im.helper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlevio.im.Master;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.util.NSLog;

import java.io.File;
import java.io.FileNotFoundException;

import cz.msebera.android.httpclient.Header;

/** Uploads the file of a voice, image, video or file chat message before the message is sent. */
public class UploadEngine {

    /** Results of {@link #uploadImFile}; the first argument is the receiver's user id. */
    public interface ImFileUploadResponse {
        void onSuccess(String toUserId, ChatMessage message);

        void onFailure(String toUserId, ChatMessage message);
    }

    /**
     * Posts message.getFilePath() as part "file1" (with userId and accessToken) to UPLOAD_URL. On
     * success the returned file URL becomes the message content, the message is marked uploaded
     * (also in the database) and response.onSuccess runs; otherwise response.onFailure runs.
     */
    public static void uploadImFile(final String toUserId, final ChatMessage message,
                                    final ImFileUploadResponse response) {
        final String loginUserId = Master.getInstance().mLoginUser.getUserId();
        RequestParams params = new RequestParams();
        params.put("userId", loginUserId);
        params.put("accessToken", Master.getInstance().mAccessToken);
        try {
            if (TextUtils.isEmpty(message.getFilePath())) {
                throw new FileNotFoundException("no file path");
            }
            params.put("file1", new File(message.getFilePath()));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            response.onFailure(toUserId, message);
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(30 * 1000);
        client.post(Master.getInstance().getConfig().UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String url = null;
                if (responseBody != null) {
                    url = parseFileUrl(new String(responseBody));
                }
                NSLog.d(10, "UploadEngine file url: " + url);
                if (TextUtils.isEmpty(url)) {
                    response.onFailure(toUserId, message);
                    return;
                }
                message.setContent(url);
                message.setUpload(true);
                ChatMessageDao.getInstance()
                        .updateMessageUploadState(loginUserId, toUserId, message.get_id(), true, url);
                response.onSuccess(toUserId, message);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                response.onFailure(toUserId, message);
            }
        });
    }

    /**
     * Reads the plain JSON upload reply {success, total, data:{images|audios|videos|others:
     * [{oUrl}]}}: returns the oUrl of the first uploaded file, or null when the file did not upload.
     */
    private static String parseFileUrl(String body) {
        try {
            JSONObject root = JSON.parseObject(body);
            if (root == null || root.getIntValue("success") < 1
                    || root.getIntValue("success") != root.getIntValue("total")) {
                return null;
            }
            JSONObject data = root.getJSONObject("data");
            if (data == null) {
                return null;
            }
            for (Object value : data.values()) {
                if (value instanceof JSONArray && ((JSONArray) value).size() > 0) {
                    String url = ((JSONArray) value).getJSONObject(0).getString("oUrl");
                    if (!TextUtils.isEmpty(url)) {
                        return url;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
