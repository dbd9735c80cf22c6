/*
 * Starts an xUtils HTTP GET that writes the response to a file at the given path with resume
 * enabled, and returns a handle the caller can use to cancel the transfer.
 */
package com.zenlevio.im.downloader;

import android.os.Environment;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class XutilDownload {
    //文件夹路径
    public static  final  String FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/sk/";

    /**
     * Success, failure and cancel results reach the caller only through callBack; path is used
     * exactly as given and is not joined with FILE_PATH here.
     */
    public static <T> Callback.Cancelable DownLoadFile(String url, String path, Callback.CommonCallback<T> callBack){
        RequestParams requestParams = new RequestParams(url);
        requestParams.setAutoResume(true);//支持断点下载
        requestParams.setSaveFilePath(path);//设置文件保存路径
        return x.http().get(requestParams, callBack);
    }

}
