package com.zenlevio.im.xmpp.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * JID helpers: checking a "node@domain[/resource]" address and building room JIDs.
 */
public class XmppStringUtil {

    /** node@domain with an optional /resource; node and domain contain no '@', '/' or spaces. */
    private static final Pattern JID = Pattern.compile("^[^@/\\s]+@[^@/\\s]+(/.*)?$");

    /**
     * True for a full or bare JID with a node part (user@domain or user@domain/resource).
     */
    public static boolean isJID(String jid) {
        return !TextUtils.isEmpty(jid) && JID.matcher(jid).matches();
    }

    /**
     * The bare JID of a room: roomId@mucService. A roomId that already is a JID is returned as is.
     */
    public static String getRoomJID(String roomId, String mucService) {
        if (isJID(roomId)) {
            return roomId;
        }
        return roomId + "@" + mucService;
    }
}
