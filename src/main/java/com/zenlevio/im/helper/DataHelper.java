/*
 * Defines broadcast action strings and the helpers that send and receive them within the app. Each
 * sender builds an Intent for one action, attaches extras under fixed keys and calls
 * Context.sendBroadcast; each filter method returns an IntentFilter that a receiver registers in
 * order to hear a group of actions. The extra key names and types are the only contract between
 * sender and receiver, so both sides must use the same keys. One filter can cover several actions,
 * so a receiver has to check getAction to tell them apart.
 */
package com.zenlevio.im.helper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class DataHelper {
    public static final String ACTION_SELECT_LOCATION = "com.zenlevio.im.ACTION_SELECT_LOCATION";
    public static final String ACTION_SELECT_VIDEO = "com.zenlevio.im.ACTION_SELECT_VIDEO";
    public static final String ACTION_SELECT_FILE = "com.zenlevio.im.ACTION_SELECT_FILE";
    public static final String ACTION_SELECT_MEMBER_NUM = "com.zenlevio.im.ACTION_SELECT_MEMBER_NUM";
    public static final String ACTION_UPDATE_ORG_USER_NOTIFY = "com.zenlevio.im.ACTION_UPDATE_ORG_USER_NOTIFY";
    public static final String ACTION_UPDATE_IMG = "com.zenlevio.im.ACTION_UPDATE_IMG";
    public static final String ACTION_UPDATE_ALL_ORG = "com.zenlevio.im.ACTION_UPDATE_ALL_ORG";
    public static final String ACTION_DELETE_NOTIFY = "com.zenlevio.im.ACTION_DELETE_NOTIFY";
    /**
     * This action is used only by getHospitalActionFilter; no sender for it appears in this class.
     */
    public static final String ACTION_HOSPITAL = "com.zenlevio.im.ACTION_HOSPITAL";
    public static final String ACTION_DELETE_ROOM = "com.zenlevio.im.ACTION_DELETE_ROOM";

    /**
     * Besides five constants, the filter lists two literal action strings that have no constant
     * here, so broadcasts carrying those exact strings also reach chat receivers.
     */
    public static IntentFilter getChatFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SELECT_LOCATION);
        filter.addAction(ACTION_SELECT_VIDEO);
        filter.addAction(ACTION_SELECT_FILE);
        filter.addAction(ACTION_UPDATE_IMG);
        filter.addAction("chat_message_delete");
        filter.addAction("com.zenlevio.im.action.msg_ui_update");
        filter.addAction(ACTION_DELETE_ROOM);
        return filter;
    }

    /**
     * Latitude and longitude are sent as doubles, so receivers must read them as doubles under the
     * same keys.
     */
    public static void broadLocation(Context context, double latitude, double longitude, String name, String addr) {
        Intent intent = new Intent(ACTION_SELECT_LOCATION);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("name", name);
        intent.putExtra("addr", addr);
        context.sendBroadcast(intent);
    }

    public static void broadVedio(Context context, String filePath) {
        Intent intent = new Intent(ACTION_SELECT_VIDEO);
        intent.putExtra("result_file_path", filePath);
        context.sendBroadcast(intent);
    }

    /**
     * The path is stored under the key file_name, so receivers must read that key, not
     * result_file_path.
     */
    public static void broadFile(Context context, String filePath) {
        Intent intent = new Intent(ACTION_SELECT_FILE);
        intent.putExtra("file_name", filePath);
        context.sendBroadcast(intent);
    }

    /**
     * Carries no extras; the action itself is the whole signal.
     */
    public static void broadDelRoom(Context context) {
        Intent intent = new Intent(ACTION_DELETE_ROOM);
        context.sendBroadcast(intent);
    }

    public static void broadUpdateImg(Context context) {
        Intent intent = new Intent(ACTION_UPDATE_IMG);
        context.sendBroadcast(intent);
    }

    public static IntentFilter getGroupMemberFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SELECT_MEMBER_NUM);
        return filter;
    }

    /**
     * The list is sent under the key SelectUserId as a string ArrayList.
     */
    public static void broadcastGroupMember(Context context, ArrayList<String> selectUserIds) {
        Intent intent = new Intent(ACTION_SELECT_MEMBER_NUM);
        intent.putStringArrayListExtra("SelectUserId", selectUserIds);
        context.sendBroadcast(intent);
    }

    /**
     * Both organisation actions share this filter, so a receiver registered with it gets either
     * one.
     */
    public static IntentFilter getUpdateOrgUserFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_ORG_USER_NOTIFY);
        filter.addAction(ACTION_UPDATE_ALL_ORG);
        return filter;
    }

    public static void broadcastUpdateOrgUser(Context context) {
        Intent intent = new Intent(ACTION_UPDATE_ORG_USER_NOTIFY);
        context.sendBroadcast(intent);
    }

    /**
     * Only this overload sets orgList; after the no-argument overload, getStringExtra on orgList
     * returns null.
     */
    public static void broadcastUpdateAllOrg(Context context, String orgListStr) {
        Intent intent = new Intent(ACTION_UPDATE_ALL_ORG);
        intent.putExtra("orgList", orgListStr);
        context.sendBroadcast(intent);
    }

    public static void broadcastUpdateAllOrg(Context context) {
        Intent intent = new Intent(ACTION_UPDATE_ALL_ORG);
        context.sendBroadcast(intent);
    }

    public static IntentFilter getDeleteNotifyFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DELETE_NOTIFY);
        return filter;
    }

    /**
     * Carries no extras; the action itself is the whole signal.
     */
    public static void broadcastDeteleNotify(Context context) {
        Intent intent = new Intent(ACTION_DELETE_NOTIFY);
        context.sendBroadcast(intent);
    }

    public static IntentFilter getHospitalActionFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_HOSPITAL);
        return intentFilter;
    }
}
