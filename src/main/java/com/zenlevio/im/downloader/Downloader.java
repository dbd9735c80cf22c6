package com.zenlevio.im.downloader;

import java.io.File;

/** Holds the folder that chat attachments (voice files) are downloaded into. */
public class Downloader {

    private static Downloader sInstance;

    private String mDownloadDir;

    private Downloader() {
    }

    public static synchronized Downloader getInstance() {
        if (sInstance == null) {
            sInstance = new Downloader();
        }
        return sInstance;
    }

    /** Sets the download folder and creates it when missing. */
    public void init(String dir) {
        mDownloadDir = dir;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
