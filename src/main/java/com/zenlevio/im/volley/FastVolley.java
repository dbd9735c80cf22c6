package com.zenlevio.im.volley;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The app's Volley RequestQueue. Every request is added under its owner's tag (an activity's
 * hash text), so all of an owner's requests, or those that also carry a given request tag, can be
 * cancelled together.
 */
public class FastVolley {

    private static final int DEFAULT_TIMEOUT_MS = 10000;
    private static final int SHORT_TIMEOUT_MS = 5000;

    private final Context mContext;
    private RequestQueue mRequestQueue;

    public FastVolley(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Creates and starts the queue on first use, or restarts it after stop().
     */
    public synchronized void start() {
        if (mRequestQueue == null) {
            // newRequestQueue also starts the queue
            mRequestQueue = Volley.newRequestQueue(mContext, new HurlStack());
        } else {
            mRequestQueue.start();
        }
    }

    public synchronized void stop() {
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
    }

    /**
     * Adds the request with a 10 s timeout and no retry.
     */
    public void addDefaultRequest(String hashCode, Request<?> request) {
        addRequest(hashCode, request, new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Adds the request with a 5 s timeout and no retry.
     */
    public void addShortRequest(String hashCode, Request<?> request) {
        addRequest(hashCode, request, new DefaultRetryPolicy(SHORT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * Adds the request under hashCode; a tag the request already has is kept for
     * cancelAll(hashCode, tag).
     */
    public void addRequest(String hashCode, Request<?> request, RetryPolicy retryPolicy) {
        if (retryPolicy != null) {
            request.setRetryPolicy(retryPolicy);
        }
        request.setTag(new OwnerTag(hashCode, request.getTag()));
        getQueue().add(request);
    }

    /**
     * Cancels every request added under hashCode.
     */
    public void cancelAll(final String hashCode) {
        if (mRequestQueue == null) {
            return;
        }
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                Object tag = request.getTag();
                return tag instanceof OwnerTag && equal(((OwnerTag) tag).owner, hashCode);
            }
        });
    }

    /**
     * Cancels the requests added under hashCode whose own tag equals tag.
     */
    public void cancelAll(final String hashCode, final Object tag) {
        if (mRequestQueue == null) {
            return;
        }
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                Object requestTag = request.getTag();
                if (!(requestTag instanceof OwnerTag)) {
                    return false;
                }
                OwnerTag ownerTag = (OwnerTag) requestTag;
                return equal(ownerTag.owner, hashCode) && equal(ownerTag.tag, tag);
            }
        });
    }

    private synchronized RequestQueue getQueue() {
        if (mRequestQueue == null) {
            start();
        }
        return mRequestQueue;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The owner's hash text plus the request's own tag.
     */
    private static class OwnerTag {
        final String owner;
        final Object tag;

        OwnerTag(String owner, Object tag) {
            this.owner = owner;
            this.tag = tag;
        }
    }

}
