package com.zenlevio.im.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Senders and receivers match on the exact ACTION_UPDATE_UI string, so renaming it silently
 * disconnects them.
 */
public class CardcastUiUpdateUtil {

    public final static String ACTION_UPDATE_UI = "com.zenlevio.im.action.cardcast.update_ui";

    /**
     * Update context filter
     *
     * @return the intent filter
     */
    public static IntentFilter getUpdateActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_UI);
        return filter;
    }

    /**
     * Broadcast cardcast update ui.
     *
     * @param context the context
     */
    public static void broadcastUpdateUi(Context context) {
        // The intent carries no extras, so receivers must reload whatever they display.
        Intent intent = new Intent(ACTION_UPDATE_UI);
        context.sendBroadcast(intent);
    }

}
