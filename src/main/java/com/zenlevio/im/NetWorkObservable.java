/*
 * Answers whether the device currently has a connected network and keeps a duplicate-free list of
 * observers. isNetworkActive asks the connectivity service on every call and caches nothing. The
 * observer list is only added to, removed from and cleared here.
 */
package com.zenlevio.im;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells whether the device has a connected network, and keeps the observers registered with it.
 */
public class NetWorkObservable {
    public interface NetWorkObserver {
    }

    private Context mContext;
    private List<NetWorkObserver> mObservers = new ArrayList<>();

    public NetWorkObservable(Context context) {
        mContext = context;
    }

    public boolean isNetworkActive() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity service and no active network both give false.
        return info != null && info.isConnected();
    }

    public void registerObserver(NetWorkObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(NetWorkObserver observer) {
        mObservers.remove(observer);
    }

    public void release() {
        mObservers.clear();
    }
}
