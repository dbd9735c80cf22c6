package com.zenlevio.im.helper;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Map;

import cz.msebera.android.httpclient.Header;

/** Blocking multipart upload of several files; call it off the main thread. */
public class UploadService {

    private String mResponse;

    /**
     * Posts the form fields and the files as parts file1..fileN to url. Returns the reply body, or
     * "" when a file is missing or the request fails.
     */
    public String uploadFile(String url, Map<String, String> params, ArrayList<String> paths) {
        RequestParams requestParams = new RequestParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.put(entry.getKey(), entry.getValue());
            }
        }
        if (paths != null) {
            for (int i = 0; i < paths.size(); i++) {
                try {
                    requestParams.put("file" + (i + 1), new File(paths.get(i)));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }

        mResponse = "";
        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(30 * 1000);
        client.post(url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                mResponse = responseString == null ? "" : responseString;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mResponse = "";
            }
        });
        return mResponse;
    }
}
