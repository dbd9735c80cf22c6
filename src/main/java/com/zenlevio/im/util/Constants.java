package com.zenlevio.im.util;

/**
 * Preference keys and intent extra keys shared between screens.
 */
public class Constants {

    /** Preference key: true while no activity is in the foreground, so new messages notify. */
    public static final String IS_NOTIFICATION = "is_notification";

    /** Int extra of the "chat_message_delete" broadcast: position of the message to remove. */
    public static final String CHAT_REMOVE_MESSAGE_POSITION = "chat_remove_message_position";

    /** Parcelable extra: message to forward when a chat opens. */
    public static final String INSTANT_MESSAGE = "instant_message";

    /** String extra: file path to forward when a chat opens. */
    public static final String INSTANT_MESSAGE_FILE = "instant_message_file";

    /** String[] extra: user ids to announce as joined when a new group chat opens. */
    public static final String GROUP_JOIN_NOTICE = "group_join_notice";

}
