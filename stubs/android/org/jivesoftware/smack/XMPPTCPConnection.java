// aSmack's name for Smack 4.0.7's org.jivesoftware.smack.tcp.XMPPTCPConnection, which the app imports.
package org.jivesoftware.smack;

import java.io.IOException;

public class XMPPTCPConnection extends org.jivesoftware.smack.tcp.XMPPTCPConnection {
    public XMPPTCPConnection(ConnectionConfiguration config) {
        super(config);
    }

    public void connectWithoutLogin() throws SmackException, IOException, XMPPException {
        connect();
    }
}
