package com.zenlevio.im.xmpp;

import org.jivesoftware.smack.XMPPConnection;

/**
 * Connection state callbacks that XmppConnectionManager delivers on its handler's thread.
 */
public interface NotifyConnectionListener {

    /** A connection or login attempt is starting. */
    void notifyConnectting();

    /** The TCP/XMPP stream is up, not yet authenticated. */
    void notifyConnected(XMPPConnection connection);

    /** The connection is logged in. */
    void notifyAuthenticated(XMPPConnection connection);

    /** The connection was closed normally. */
    void notifyConnectionClosed();

    /** The connection broke unexpectedly. */
    void notifyConnectionClosedOnError(Exception e);
}
