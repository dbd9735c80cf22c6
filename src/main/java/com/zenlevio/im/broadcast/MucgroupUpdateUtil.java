package com.zenlevio.im.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The type Muc group update util.
 */
public class MucgroupUpdateUtil {
    /**
     * The Action update.
     */
    public final static String ACTION_UPDATE = "com.zenlevio.im.action.muc_group.update";

    /**
     * Update context filter
     *
     * @return the intent filter
     */
    public static IntentFilter getUpdateActionFilter() {
        // This filter matches only ACTION_UPDATE, which is what broadcastUpdateUi sends.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE);
        return filter;
    }

    /**
     * Broadcast muc group update ui.
     *
     * @param context the context
     */
    public static void broadcastUpdateUi(Context context) {
        // The intent carries no extras, so receivers must reload group data themselves.
        Intent intent = new Intent(ACTION_UPDATE);
        context.sendBroadcast(intent);
    }

}
