package com.zenlevio.im.xmpp;

import android.content.Context;

import com.zenlevio.im.util.NSLog;

import java.util.Random;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Reconnects the connection on its own thread, with a growing delay, after it broke unexpectedly.
 */
public class XReconnectionManager {

    private final XMPPConnection mConnection;
    /** Reconnection wanted at all. */
    private final boolean mEnabled;
    private volatile boolean mNetWorkActive;
    private volatile boolean mReleased;
    /** The connection has logged in at least once, so Smack can log in again on connect(). */
    private volatile boolean mWasAuthenticated;
    /** Set when a logged-in connection broke on error; cleared by a normal close or a new login. */
    private volatile boolean mNeedReconnect;
    private Thread mReconnectThread;
    /** Random base in seconds (5-15), so many clients do not reconnect at the same moment. */
    private final int mRandomBase = new Random().nextInt(11) + 5;

    private final AbstractConnectionListener mConnectionListener = new AbstractConnectionListener() {
        @Override
        public void authenticated(XMPPConnection connection) {
            mWasAuthenticated = true;
            mNeedReconnect = false;
        }

        @Override
        public void connectionClosed() {
            // A normal close (logout, or a close that CoreService handles by logging in again).
            mNeedReconnect = false;
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            // Another login with the same resource replaced this one: reconnecting would only
            // throw that session out in turn.
            if (e instanceof XMPPException.StreamErrorException
                    && "conflict".equals(((XMPPException.StreamErrorException) e).getStreamError().getCode())) {
                NSLog.d(10, "Xmpp stream conflict, no reconnection");
                return;
            }
            // A break before the first login is left to XmppConnectionManager's login thread.
            if (mWasAuthenticated) {
                mNeedReconnect = true;
                startReconnection(false);
            }
        }
    };

    public XReconnectionManager(Context context, XMPPConnection connection, boolean enabled, boolean netWorkActive) {
        mConnection = connection;
        mEnabled = enabled;
        mNetWorkActive = netWorkActive;
        mConnection.addConnectionListener(mConnectionListener);
    }

    /**
     * Network up: a pending reconnection tries again at once. Network down: attempts pause.
     */
    public void setNetWorkState(boolean active) {
        mNetWorkActive = active;
        synchronized (this) {
            if (mReconnectThread != null && mReconnectThread.isAlive()) {
                mReconnectThread.interrupt();
                mReconnectThread = null;
            }
        }
        if (active) {
            startReconnection(true);
        }
    }

    /** Stops reconnecting for good and detaches from the connection. */
    public void release() {
        mReleased = true;
        mNeedReconnect = false;
        mConnection.removeConnectionListener(mConnectionListener);
        synchronized (this) {
            if (mReconnectThread != null && mReconnectThread.isAlive()) {
                mReconnectThread.interrupt();
            }
            mReconnectThread = null;
        }
    }

    private boolean isReconnectionAllowed() {
        return mEnabled && !mReleased && mNeedReconnect && mNetWorkActive && !mConnection.isConnected();
    }

    /** Starts the reconnection thread unless one runs; now skips the wait before the first attempt. */
    private synchronized void startReconnection(final boolean now) {
        if (!isReconnectionAllowed()) {
            return;
        }
        if (mReconnectThread != null && mReconnectThread.isAlive()) {
            return;
        }
        mReconnectThread = new Thread("Xmpp Reconnection Thread") {
            /** Failed attempts so far. */
            private int attempts = 0;

            /** Seconds to wait before the next attempt: longer the more attempts failed. */
            private int timeDelay() {
                attempts++;
                if (attempts == 1 && now) {
                    return 0;
                }
                if (attempts > 13) {
                    return mRandomBase * 6 * 5;
                } else if (attempts > 7) {
                    return mRandomBase * 6;
                }
                return mRandomBase;
            }

            @Override
            public void run() {
                while (isReconnectionAllowed() && !isInterrupted()) {
                    int remainingSeconds = timeDelay();
                    NSLog.d(10, "Xmpp reconnecting in " + remainingSeconds + "s");
                    try {
                        while (remainingSeconds > 0 && isReconnectionAllowed()) {
                            Thread.sleep(1000);
                            remainingSeconds--;
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!isReconnectionAllowed()) {
                        return;
                    }
                    try {
                        // Smack logs in again by itself on connect() of a connection that was
                        // authenticated before; the authenticated callback then reaches CoreService.
                        mConnection.connect();
                        NSLog.d(10, "Xmpp reconnected");
                    } catch (Exception e) {
                        NSLog.d(10, "Xmpp reconnection failed: " + e);
                    }
                    if (mConnection.isConnected() && !mConnection.isAuthenticated()) {
                        // Connected, but the automatic login failed. A normal close hands over to
                        // CoreService, which logs in again with the credentials (connectionClosed).
                        try {
                            mConnection.disconnect();
                        } catch (Exception e) {
                            NSLog.d(10, "Xmpp disconnect failed: " + e);
                        }
                        return;
                    }
                }
            }
        };
        mReconnectThread.setDaemon(true);
        mReconnectThread.start();
    }
}
