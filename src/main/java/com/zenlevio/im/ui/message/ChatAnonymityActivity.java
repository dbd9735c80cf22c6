package com.zenlevio.im.ui.message;

/**
 * The chat of an anonymous conversation: ChatActivity with a friend whose id carries the anonymous
 * prefix; XChatManager maps user ids to and from that prefix with the helpers here.
 */
public class ChatAnonymityActivity extends ChatActivity {
    private static final String PREFIX = "anonymity_";

    /** The conversation id of userId; an id that already has the prefix is returned as it is. */
    public static String getUserIdWithPrefix(String userId) {
        if (userId == null || userId.startsWith(PREFIX)) {
            return userId;
        }
        return PREFIX + userId;
    }

    /** The plain user id of a conversation id; an id without the prefix is returned as it is. */
    public static String getUserIdNoPrefix(String userId) {
        if (userId != null && userId.startsWith(PREFIX)) {
            return userId.substring(PREFIX.length());
        }
        return userId;
    }
}
