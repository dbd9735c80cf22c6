/*
 * Gathers the action strings of the app's internal broadcasts, builds IntentFilters that group
 * them for receivers, and sends some of them. Each sender creates an Intent holding only the
 * action and passes it to Context.sendBroadcast, except broadcastMsgNumUpdate, which also adds a
 * count and an add-or-reduce code. A receiver registered with a filter gets every intent whose
 * action is in that filter, so one action can reach a receiver through several filters. No state
 * is kept: each call builds a new filter or intent.
 */
package com.zenlevio.im.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MsgBroadcast {

    /**
     * IntentFilter matching compares only the exact action text, so each constant here needs a
     * distinct string, or receivers could not tell the events apart.
     */
    public final static String ACTION_HOSPITAL = "com.zenlevio.im.user.findOrgnazationsByUserId.do";
    public final static String ACTION_REFRESH_ORG = "com.zenlevio.im.action_refresh_org";
    public final static String ACTION_REFRESH_XMPP_STATUS_CHANGE = "com.zenlevio.im.action_refresh_xmpp_status_change";
    public final static String ACTION_REFRESH_FRAGMENT = "com.zenlevio.im.ACTION_REFRESH_FRAGMENT";
    public final static String ACTION_CLOSE_PAGE = "com.zenlevio.im.ACTION_CLOSE_PAGE";
    /**
     * Sent by broadcastMsgUiUpdate and matched through GroupChatFilter.
     */
    public final static String ACTION_MSG_UI_UPDATE = "com.zenlevio.im.action.msg_ui_update";
    public final static String ACTION_REFRESH_JOIN_GROUP = "com.zenlevio.im.action_refresh_join_group";
    public final static String ACTION_FINISH = "com.zenlevio.im.action_finish";
    /**
     * Unlike the other actions, intents with this action carry the EXTRA_NUM_COUNT and
     * EXTRA_NUM_OPERATION extras.
     */
    public final static String ACTION_MSG_NUM_UPDATE = "com.zenlevio.im.intent.action.msg_num_update";
    public final static String ACTION_MSG_NUM_RESET = "com.zenlevio.im.action.msg_num_reset";
    public final static String ACTION_REFRESH_XMPP = "com.zenlevio.im.action_refresh_xmpp";
    public final static String ACTION_REFRESH_APPLY = "com.zenlevio.im.action_refresh_apply";
    public final static String ACTION_CHECK_CONTACT = "com.zenlevio.im.action_check_contact";

    public final static String ACTION_NEW_MSG = "com.zenlevio.im.action_new_msg";

    public final static String ACTION_TYPE_NOTIFY_PAY = "com.zenlevio.im.TYPE_NOTIFY_PAY";
    public final static String ACTION_USER_STATUS_CHANGE = "com.zenlevio.im.action_user_status_change";

    public final static String ACTION_ADD_ORG = "com.zenlevio.im.action_add_org";
    public final static String ACTION_DEL_USER = "com.zenlevio.im.action_del_user";
    public final static String ACTION_DEL_ORG = "com.zenlevio.im.action_del_org";
    /**
     * This action is in both getUpdateOrgAndUserFilter and msgUpdateFilter, so a receiver
     * registered with both filters is called twice for one broadcast.
     */
    public final static String ACTION_TYPE_DEL_ORG_USER = "com.zenlevio.im.ACTION_TYPE_DEL_ORG_USER";

    /**
     * Despite the TYPE_ prefix, these values are registered as actions in msgUpdateFilter, the
     * same way the ACTION_ constants are.
     */
    public final static String TYPE_ADD_ORG = "com.zenlevio.im.TYPE_ADD_ORG";
    public final static String TYPE_ORG_SORT = "com.zenlevio.im.TYPE_ORG_SORT";
    public final static String TYPE_USER_SORT = "com.zenlevio.im.TYPE_USER_SORT";
    public final static String TYPE_MODIFY_ORG = "com.zenlevio.im.TYPE_MODIFY_ORG";
    public final static String TYPE_DELETE_ORG = "com.zenlevio.im.TYPE_DELETE_ORG";
    public final static String TYPE_APPLY_NOTIFY_OTHER_USER ="com.zenlevio.im.TYPE_APPLY_NOTIFY_OTHER_USER";

    public final static String TYPE_USER_ADD = "com.zenlevio.im.TYPE_USER_ADD";
    public final static String TYPE_USER_MODIFY = "com.zenlevio.im.TYPE_USER_MODIFY";
    public final static String TYPE_USER_DELETE = "com.zenlevio.im.TYPE_USER_DELETE";

    public final static String ACTION_TYPE_UNIT_MSG = "com.zenlevio.im.TYPE_UNIT_MSG";
    public final static String ACTION_TYPE_UNIT_MSG_CANCEL = "com.zenlevio.im.TYPE_UNIT_MSG_CANCEL";

    public final static String ACTION_TYPE_NOTIFY_MSG = "com.zenlevio.im.TYPE_NOTIFY_MSG";
    public final static String ACTION_TYPE_NOTIFY_MSG_CANCEL = "com.zenlevio.im.TYPE_NOTIFY_MSG_CANCEL";

    /**
     * Each of these three is sent by its matching broadcastContact method and matched through
     * getUpdateOrgAndUserFilter.
     */
    public final static String CONTACT_USER_REFRESH = "com.zenlevio.im.CONTACT_USER_REFRESH";
    public final static String CONTACT_ORG_REFRESH = "com.zenlevio.im.CONTACT_ORG_REFRESH";
    public final static String CONTACT_ORG_MODIFY_REFRESH = "com.zenlevio.im.CONTACT_ORG_MODIFY_REFRESH";
    public final static String PROVINCE_SELECT = "com.zenlevio.im.PROVINCE_SELECT";
    public final static String CITY_SELECT = "com.zenlevio.im.CITY_SELECT";
    public final static String AREA_SELECT = "com.zenlevio.im.AREA_SELECT";
    public final static String MOVE_FRIEND = "com.zenlevio.im.MOVE_FRIEND";
    public final static String SELECT_FRIEND = "com.zenlevio.im.SELECT_FRIEND";

    /**
     * Keys read from ACTION_MSG_NUM_UPDATE intents: the count is the amount, and the operation is
     * NUM_ADD or NUM_REDUCE.
     */
    public static final String EXTRA_NUM_OPERATION = "operation";
    public static final String EXTRA_NUM_COUNT = "count";

    /**
     * The operation is an int code, not a boolean; a reader calling getIntExtra with a default of
     * 0 would treat a missing extra as NUM_ADD.
     */
    public static final int NUM_ADD = 0;
    public static final int NUM_REDUCE = 1;

    /**
     * Update OrgAndUser filter
     *
     * @return the intent filter
     */
    public static IntentFilter getUpdateOrgAndUserFilter() {
        // Receivers of this filter see four actions and must check getAction to tell an org
        // refresh, a user refresh, an org modification and a deletion apart.
        IntentFilter filter = new IntentFilter();
        filter.addAction(CONTACT_ORG_REFRESH);
        filter.addAction(CONTACT_USER_REFRESH);
        filter.addAction(CONTACT_ORG_MODIFY_REFRESH);
        filter.addAction(ACTION_TYPE_DEL_ORG_USER);
        return filter;
    }
    /**
     * 刷新联系人信息
     *
     * @return intent filter
     */
    public static IntentFilter refreshOrgFilter() {
        // Mixes page closing, org and fragment refresh and XMPP status change in one filter, so
        // the receiver must branch on getAction.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CLOSE_PAGE);
        filter.addAction(ACTION_REFRESH_ORG);
        filter.addAction(ACTION_REFRESH_FRAGMENT);
        filter.addAction(ACTION_REFRESH_XMPP_STATUS_CHANGE);
        return filter;
    }
    /**
     * finish filter
     *
     * @return the intent filter
     */
    public static IntentFilter finishFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FINISH);
        return filter;
    }

    /*选择省市区*/
    public static IntentFilter AddressFilter() {
        // One receiver handles all three address levels and tells them apart by action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PROVINCE_SELECT);
        filter.addAction(CITY_SELECT);
        filter.addAction(AREA_SELECT);
        return filter;
    }

    /*移动好友到分组*/
    public static IntentFilter GroupMemberFilter() {
        // Groups the two friend-related actions so one receiver can handle both.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MOVE_FRIEND);
        filter.addAction(SELECT_FRIEND);
        return filter;
    }

    public static IntentFilter applyFilter(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_APPLY);
        return filter;
    }


    /*
        广播刷新组聊天界面
     */
    public static IntentFilter GroupChatFilter(){
        // Pairs ACTION_MSG_UI_UPDATE from broadcastMsgUiUpdate with ACTION_REFRESH_JOIN_GROUP from
        // broadcastRefreshJoinGroup.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MSG_UI_UPDATE);
        filter.addAction(ACTION_REFRESH_JOIN_GROUP);
        filter.addAction(ACTION_REFRESH_JOIN_GROUP);
        return filter;
    }
    /**
     * Refresh XMPP filter.
     *
     * @return the intent filter
     */
    public static IntentFilter refreshXMPPFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_XMPP);
        return filter;
    }

    /**
     * Message update filter.
     *
     * @return the intent filter
     */
    public static IntentFilter msgUpdateFilter() {
        // The widest filter here, with 23 distinct actions; a receiver using it has to branch on
        // the action and read the count extras only for ACTION_MSG_NUM_UPDATE.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_MSG_NUM_UPDATE);
        filter.addAction(ACTION_MSG_NUM_RESET);
        filter.addAction(ACTION_CHECK_CONTACT);
        filter.addAction(ACTION_HOSPITAL);
        filter.addAction(ACTION_NEW_MSG);
        filter.addAction(ACTION_TYPE_NOTIFY_PAY);
        filter.addAction(ACTION_TYPE_DEL_ORG_USER);
        filter.addAction(ACTION_ADD_ORG);
        filter.addAction(ACTION_DEL_USER);
        filter.addAction(ACTION_DEL_ORG);
        filter.addAction(ACTION_USER_STATUS_CHANGE);
        filter.addAction(TYPE_ADD_ORG);
        filter.addAction(TYPE_ORG_SORT);
        filter.addAction(TYPE_USER_SORT);
        filter.addAction(TYPE_MODIFY_ORG);
        filter.addAction(TYPE_DELETE_ORG);
        filter.addAction(TYPE_USER_ADD);
        filter.addAction(TYPE_USER_MODIFY);
        filter.addAction(TYPE_USER_DELETE);
        filter.addAction(ACTION_TYPE_UNIT_MSG);
        filter.addAction(ACTION_TYPE_UNIT_MSG_CANCEL);
        filter.addAction(ACTION_TYPE_NOTIFY_MSG);
        filter.addAction(ACTION_TYPE_NOTIFY_MSG_CANCEL);
        return filter;
    }
    /**
     * Pay notification filter.
     *
     * @return the intent filter
     */
    public static IntentFilter getPayActionFilter() {
        // ACTION_TYPE_NOTIFY_PAY is also in msgUpdateFilter, so a pay notice reaches receivers of
        // either filter.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_TYPE_NOTIFY_PAY);
        return filter;
    }


    /**
     * broadcast finish
     *
     * @param context the context
     */
    public static void broadcastFinish(Context context) {
        // Reaches every receiver registered with finishFilter.
        Intent intent = new Intent(ACTION_FINISH);
        context.sendBroadcast(intent);
    }
    /**
     * broadcast update ui
     *
     * @param context the context
     */
    public static void broadcastContactOrgRefresh(Context context) {
        // Reaches receivers registered with getUpdateOrgAndUserFilter.
        Intent intent = new Intent(CONTACT_ORG_REFRESH);
        context.sendBroadcast(intent);
    }
    /**
     * broadcast update ui
     *
     * @param context the context
     */
    public static void broadcastContactOrgModifyRefresh(Context context) {
        // Also matched through getUpdateOrgAndUserFilter, as a separate action from the plain org
        // refresh.
        Intent intent = new Intent(CONTACT_ORG_MODIFY_REFRESH);
        context.sendBroadcast(intent);
    }
    /**
     * broadcast update ui
     *
     * @param context the context
     */
    public static void broadcastContactUserRefresh(Context context) {
        // Reaches receivers registered with getUpdateOrgAndUserFilter.
        Intent intent = new Intent(CONTACT_USER_REFRESH);
        context.sendBroadcast(intent);
    }

    /**
     * broadcast update ui
     *
     * @param context the context
     */
    public static void broadcastRefreshOrg(Context context) {
        // Reaches receivers registered with refreshOrgFilter, not those using
        // getUpdateOrgAndUserFilter.
        Intent intent = new Intent(ACTION_REFRESH_ORG);
        context.sendBroadcast(intent);
    }

    public static void broadcastApply(Context context){
        // Reaches receivers registered with applyFilter.
        Intent intent = new Intent(ACTION_REFRESH_APPLY);
        context.sendBroadcast(intent);
    }

    /**
     * broadcast update ui
     *
     * @param context the context
     */
    public static void broadcastRefreshXMPP(Context context) {
        // Reaches receivers registered with refreshXMPPFilter.
        Intent intent = new Intent(ACTION_REFRESH_XMPP);
        context.sendBroadcast(intent);
    }

    /**
     * broadcast update ui
     *
     * @param context the context
     */
    public static void broadcastRefreshJoinGroup(Context context) {
        // Reaches receivers registered with GroupChatFilter.
        Intent intent = new Intent(ACTION_REFRESH_JOIN_GROUP);
        context.sendBroadcast(intent);
    }

    public static void broadcastHospital(Context context) {
        // Reaches receivers registered with msgUpdateFilter, the only filter here that lists this
        // action.
        Intent intent = new Intent(ACTION_HOSPITAL);
        context.sendBroadcast(intent);
    }

    public static void broadcastMsgUiUpdate(Context context) {
        Intent intent = new Intent(ACTION_MSG_UI_UPDATE);
        context.sendBroadcast(intent);
    }

    public static void broadcastMsgNumReset(Context context) {
        // Carries no count, so receivers must act on the action alone; it is matched through
        // msgUpdateFilter.
        Intent intent = new Intent(ACTION_MSG_NUM_RESET);
        context.sendBroadcast(intent);
    }
    public static void broadcastNewMsg(Context context) {
        // Matched through msgUpdateFilter with no extras, unlike broadcastMsgNumUpdate.
        Intent intent = new Intent(ACTION_NEW_MSG);
        context.sendBroadcast(intent);
    }

    /**
     * The count is sent as given, with no check for zero or negative values; the sign of the
     * change comes only from isAdd.
     */
    public static void broadcastMsgNumUpdate(Context context, boolean isAdd, int count){
        Intent intent = new Intent(ACTION_MSG_NUM_UPDATE);
        intent.putExtra(EXTRA_NUM_COUNT, count);
        // For example, isAdd false with count 3 sends count 3 and operation NUM_REDUCE (1); isAdd
        // true sends operation NUM_ADD (0).
        if(isAdd)
            intent.putExtra(EXTRA_NUM_OPERATION, NUM_ADD);
        else
            intent.putExtra(EXTRA_NUM_OPERATION, NUM_REDUCE);

        // sendBroadcast is asynchronous, so this returns before any receiver runs, and callers
        // cannot rely on the count being applied yet.
        context.sendBroadcast(intent);
    }
}
