/*
 * Adds a get method that only creates a binary response handler whose success and failure
 * callbacks leave their status, headers and bytes unused.
 */
package com.zenlevio.im.httpclient;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class FileAsyncHttpClient<T> extends AsyncHttpClient {

    public void get(){

        BinaryHttpResponseHandler binaryHttpResponseHandler = new BinaryHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

            }
        };

    }

}
