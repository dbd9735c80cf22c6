/*
 * Robolectric tests of the main screen's contacts tab: organization lists, colleagues, friend
 * groups and friend profiles. Every test logs in through contactsTab, which also starts the chat
 * service and keeps it in the static chat field. Changes are made either through the UI or by
 * posting straight to the server with AppDriver.post. The tests then poll with waitFor until
 * screens that update from server pushes catch up. Results are checked on screen, in the local
 * FriendDao database and through groupsOnServer. One test also opens a ChatPeer as the other side
 * of a chat, which tearDown closes.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.ui.circle.BasicInfoActivity;
import com.zenlevio.im.ui.contact.FriendCircleActivity;
import com.zenlevio.im.ui.contact.FriendGroupManageActivity;
import com.zenlevio.im.ui.contact.FriendGroupMoveActivity;
import com.zenlevio.im.ui.contact.OrgActivity;
import com.zenlevio.im.ui.contact.SingleOrgActivity;
import com.zenlevio.im.ui.find.FindActivity;
import com.zenlevio.im.ui.message.FriendInfoActivity;
import com.zenlevio.im.ui.search.SearchActivity;
import com.zenlevio.im.view.BottomDialog;
import com.zenlevio.im.xmpp.CoreService;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

/** The main screen's 通讯录 tab against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * Static because the static contactsTab sets it; tests wait for it to be authenticated before
     * actions that send chat messages.
     */
    private static CoreService chat;
    /**
     * Only the friend-deletion test creates a peer, so the others leave it null.
     */
    private ChatPeer peer;

    @Before
    public void newProcess() {
        AppDriver.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.endServices();
        // The peer's connection is closed so the next test does not inherit it.
        if (peer != null) {
            peer.close();
        }
    }

    @BeforeClass
    public static void servers() {
        AppDriver.servers();
    }

    @Test
    public void contactsTabShowsTheHospitalsMembersWithoutTheUserAndItsMenus() {
        Activity main = contactsTab("13800000001");
        View root = main.findViewById(R.id.pager);
        AppDriver.waitFor(() -> AppDriver.find(root, "李娜") != null);
        assertTrue(AppDriver.find(root, "内科") != null && AppDriver.find(root, "外科") != null);
        assertTrue(AppDriver.find(root, "王强") != null);
        // The logged-in user must not appear in their own hospital's list.
        assertNull(AppDriver.find(root, "张伟"));

        AppDriver.tap(root, "李娜");
        Activity colleague = AppDriver.next(main);
        // The colleague screen receives the tapped member's user id, 100002.
        assertEquals("100002", colleague.getIntent().getStringExtra("userId"));
        colleague.findViewById(R.id.video_rl).performClick();
        // The video row opens a screen whose url starts with the configured MY_VIDEO address.
        assertTrue(AppDriver.next(colleague).getIntent().getStringExtra("url").startsWith(Master.getInstance().getConfig().MY_VIDEO));

        main.findViewById(R.id.msg_add_btn).performClick();
        // The "+" button opens a popup window, which Robolectric records as the application's
        // latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.add_friend).performClick();
        assertTrue(AppDriver.next(main) instanceof FindActivity);
        main.findViewById(R.id.msg_search_btn).performClick();
        assertTrue(AppDriver.next(main) instanceof SearchActivity);

        // The friendCircle tab lists hospitals; tapping one opens the friend circle screen.
        main.findViewById(R.id.friendCircle).performClick();
        AppDriver.waitFor(() -> AppDriver.find(root, "示例第一医院") != null);
        AppDriver.tap(root, "示例第一医院");
        assertTrue(AppDriver.next(main) instanceof FriendCircleActivity);
    }

    @Test
    public void aDepartmentListsItsMembersWhoCanBeCalledOrChattedWithThenItsSection() throws Exception {
        Activity main = contactsTab("13800000001");
        View root = main.findViewById(R.id.pager);
        AppDriver.waitFor(() -> AppDriver.find(root, "内科") != null);
        AppDriver.tap(root, "内科");
        Activity dept = AppDriver.next(main);
        assertTrue(dept instanceof SingleOrgActivity);
        View page = dept.getWindow().getDecorView();
        AppDriver.waitFor(() -> AppDriver.find(page, "李娜") != null && AppDriver.find(page, "孙悦") != null);
        assertNull(AppDriver.find(page, "张伟"));

        // 李娜 saves a new 职称 on her own phone: the list on screen takes it from the server's push
        String token = JSON.parseObject(AppDriver.post("/api/userLogin.do", "{\"key\":\"13800000002\",\"password\":"
                + "\"e14fcd72fc01736928c70c08a0328de5\",\"serial\":\"li-phone\"}")).getJSONObject("result").getString("accessToken");
        AppDriver.post("/api/user/binduserdetail.do", "{\"accessToken\":\"" + token + "\",\"title\":\"护师\"}");
        // The row's position field updates only after the server pushes the new title to this
        // client.
        AppDriver.waitFor(() -> ((TextView) AppDriver.inRow(page, "李娜", R.id.position)).getText().toString().equals("护师"));
        // the row keeps its department's room, which a chat opened from it is filed under
        assertEquals("50000000000002", Master.getInstance().dbCoreData.getOrganizationUserList(2).stream()
                .filter(member -> member.getUserId() == 100002).findFirst().get().getRoomId());
        // 张伟, a manager, adds an office under 内科, then a member: the screen stays on 内科 and lists both
        String manager = "{\"accessToken\":\"" + Master.getInstance().mAccessToken + "\",";
        // The new office is added under H001-D01, and the open department screen must show it
        // alongside the 心内科 entry without being reopened.
        AppDriver.post("/api/org/syncOrgInfofromim.do", manager + "\"parentUniqueId\":\"H001-D01\",\"name\":\"心脏康复室\",\"category\":2}");
        AppDriver.waitFor(() -> AppDriver.find(page, "心脏康复室") != null && AppDriver.find(page, "心内科") != null);
        AppDriver.post("/api/user/syncUserInfofromim.do", manager + "\"name\":\"林雨桐\",\"telephone\":\"13800000061\",\"orgUniqueId\":[\"H001-D01\"]}");
        AppDriver.waitFor(() -> AppDriver.find(page, "林雨桐") != null);

        // A member who is not activated gets only a toast from the message button, and no screen
        // starts.
        AppDriver.inRow(page, "孙悦", R.id.friend_msg_btn).performClick();
        assertEquals("孙悦尚未激活", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(dept).getNextStartedActivity());

        // The phone button lists the member's numbers; choosing the first and confirming the
        // custom dialog starts ACTION_DIAL with a tel: URI.
        AppDriver.inRow(page, "李娜", R.id.friend_phone_btn).performClick();
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(numbers).clickOnItem(0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.self_dialog_yes).performClick();
        Intent dial = shadowOf(dept).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());

        AppDriver.tap(page, "心内科");
        // Tapping a sub-department reloads the same activity, so the next activity is still the
        // department screen.
        assertTrue(AppDriver.next(dept) == dept);
        // After the reload the list shows only the sub-department's members.
        AppDriver.waitFor(() -> AppDriver.find(page, "孙悦") == null && AppDriver.find(page, "李娜") != null);
    }

    @Test
    public void aUserOfTwoHospitalsPicksOneAndSeesItsDepartmentsAndMembers() {
        Activity main = contactsTab("13800000005");
        View root = main.findViewById(R.id.pager);
        AppDriver.waitFor(() -> AppDriver.find(root, "示例第二医院") != null);
        AppDriver.tap(root, "示例第二医院");
        Activity hospital = AppDriver.next(main);
        // The class name is the failure message, to show which screen opened instead.
        assertTrue(hospital.getClass().getName(), hospital instanceof OrgActivity);
        View page = hospital.getWindow().getDecorView();
        AppDriver.waitFor(() -> AppDriver.find(page, "周杰") != null);
        assertTrue(AppDriver.find(page, "儿科") != null && AppDriver.find(page, "眼科") != null);
        assertNull(AppDriver.find(page, "陈晨"));
    }

    @Test
    public void friendGroupsAreAddedWithTheirOwnIdsAndAFriendMovesToOne() throws Exception {
        Activity main = contactsTab("13800000005");
        main.findViewById(R.id.friend).performClick();
        ExpandableListView groups = main.findViewById(R.id.friendExpandableListView);
        AppDriver.waitFor(() -> groups.getAdapter() != null && groups.getExpandableListAdapter().getGroupCount() > 0);
        // The long-click listener is called directly with a null view at position 0, which shows
        // the bottom dialog.
        groups.getOnItemLongClickListener().onItemLongClick(groups, null, 0, 0);
        // Several dialogs may be showing, so the bottom dialog is chosen by type.
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof BottomDialog).findFirst().get()
                .findViewById(R.id.group_manager_btn).performClick();
        Activity manage = AppDriver.next(main);
        assertTrue(manage instanceof FriendGroupManageActivity);

        manage.findViewById(R.id.addGroupBtn).performClick();
        // An empty group name is rejected with a toast and nothing is sent.
        answer("");
        assertEquals("组名不可为空", ShadowToast.getTextOfLatestToast());
        for (String name : new String[] {"家人", "同学"}) {
            manage.findViewById(R.id.addGroupBtn).performClick();
            answer(name);
            // Each add is awaited on the server before the next, so the two requests do not
            // overlap.
            AppDriver.waitFor(() -> groupsOnServer().toJSONString().contains(name));
        }
        JSONArray saved = groupsOnServer();
        // The existing group plus the two new ones make 3, and each must have its own groupId.
        assertEquals(3, saved.size());
        assertEquals(3, saved.stream().map(g -> ((JSONObject) g).getIntValue("groupId")).distinct().count());

        View root = main.findViewById(R.id.pager);
        AppDriver.waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 3);
        groups.expandGroup(0);
        AppDriver.waitFor(() -> AppDriver.find(root, "李护士") != null);
        AppDriver.tap(root, "李护士");
        Activity profile = AppDriver.next(main);
        assertTrue(profile instanceof FriendInfoActivity);
        profile.findViewById(R.id.group_rl).performClick();
        Activity move = AppDriver.next(profile);
        assertTrue(move instanceof FriendGroupMoveActivity);
        // The list view sits inside the pull-to-refresh wrapper.
        ListView rows = ((PullToRefreshSlideListView) move.findViewById(R.id.moveGroupRecycler)).getRefreshableView();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row's item is turned into JSON to read its groupName without depending on its
            // class; rows with no item are skipped.
            if (rows.getItemAtPosition(i) != null && "家人".equals(JSON.parseObject(JSON.toJSONString(rows.getItemAtPosition(i))).getString("groupName"))) {
                rows.performItemClick(null, i, 0);
            }
        }
        AppDriver.waitFor(() -> "家人".equals(((TextView) profile.findViewById(R.id.divide_group_tv)).getText().toString()));
        JSONObject family = (JSONObject) groupsOnServer().stream()
                .filter(g -> "家人".equals(((JSONObject) g).getString("groupName"))).findFirst().get();
        // After the move, the server lists friend 100002 in the new group.
        assertEquals("100002", family.getJSONArray("friends").getJSONObject(0).getString("toUserId"));
    }

    @Test
    public void aFriendsProfileShowsTheirPlaceAndDeletingThemEndsTheFriendshipOnBothSides() throws Exception {
        Activity main = contactsTab("13800000005");
        // The peer logs in as 100007 so it can receive the notice that the friendship ended.
        peer = new ChatPeer("100007", "e14fcd72fc01736928c70c08a0328de5");
        main.findViewById(R.id.friend).performClick();
        ExpandableListView groups = main.findViewById(R.id.friendExpandableListView);
        AppDriver.waitFor(() -> groups.getAdapter() != null && groups.getExpandableListAdapter().getGroupCount() > 0);
        groups.expandGroup(0);
        View root = main.findViewById(R.id.pager);
        AppDriver.waitFor(() -> AppDriver.find(root, "周医生") != null);
        AppDriver.tap(root, "周医生");
        Activity profile = AppDriver.next(main);
        AppDriver.waitFor(() -> "示例第二医院/儿科".contentEquals(((TextView) profile.findViewById(R.id.zc_tv)).getText()));
        assertEquals("主治医师", ((TextView) profile.findViewById(R.id.title_tv)).getText().toString());
        profile.findViewById(R.id.video_rl).performClick();
        assertTrue(AppDriver.next(profile).getIntent().getStringExtra("url").startsWith(Master.getInstance().getConfig().MY_VIDEO));

        profile.findViewById(R.id.del_friend_btn).performClick();
        // The chat service must be authenticated before deletion is confirmed, or the notice to
        // the friend could not be sent.
        AppDriver.waitFor(chat::isAuthenticated);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm click.
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.waitFor(profile::isFinishing);
        // The first message the peer receives has type 505, the ending of the friendship.
        assertEquals(505, JSON.parseObject(peer.next().getBody()).getIntValue("type"));
        // The friendship row is gone from the local database and from the server's groups.
        assertNull(FriendDao.getInstance().getFriend("100005", "100007"));
        assertTrue(!groupsOnServer().toJSONString().contains("100007"));
    }

    @Test
    public void aFriendFoundByNumberOffersChatDeleteAndARemarkThatIsKeptAndTheMenuKeysChoicesReachTheFriendList() {
        Activity main = contactsTab("13800000005");
        main.findViewById(R.id.friend).performClick();
        View root = main.findViewById(R.id.pager);
        ExpandableListView groups = main.findViewById(R.id.friendExpandableListView);
        AppDriver.waitFor(() -> groups.getAdapter() != null && groups.getExpandableListAdapter().getGroupCount() > 0);
        groups.expandGroup(0);
        AppDriver.waitFor(() -> AppDriver.find(root, "小周") != null && AppDriver.find(root, "吴先生") != null);
        Activity card = findByNumber(main, "13800000008");
        assertTrue(card.getClass().getName(), card instanceof BasicInfoActivity);
        // The remark row becomes visible once the profile has loaded as a friend's; only then are
        // the delete button and the send-message label checked.
        AppDriver.waitFor(() -> card.findViewById(R.id.remark_rl).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, card.findViewById(R.id.delete_friend).getVisibility());
        assertEquals(card.getString(R.string.send_msg), ((TextView) card.findViewById(R.id.add_friend)).getText().toString());
        assertEquals(card.getString(R.string.sex_man), ((TextView) card.findViewById(R.id.sex_tv)).getText().toString());
        assertEquals("1992-11-02", ((TextView) card.findViewById(R.id.birthday_tv)).getText().toString());

        card.findViewById(R.id.remark_tv).performClick();
        answer("老吴");
        // The remark is awaited in the local database and then checked on the server.
        AppDriver.waitFor(() -> "老吴".equals(FriendDao.getInstance().getFriend("100005", "100008").getRemarkName()));
        assertTrue(groupsOnServer().toJSONString().contains("\"remarkName\":\"老吴\""));

        AppDriver.waitFor(chat::isAuthenticated);
        // The menu item's id is the string resource, and its title toggles between add and remove
        // blacklist.
        Menu menu = menuKey(card);
        assertEquals(card.getString(R.string.add_blacklist), menu.findItem(R.string.add_blacklist).getTitle().toString());
        menu.performIdentifierAction(R.string.add_blacklist, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Blacklisting sets the friend's status to -1 on the server and locally; removing it
        // restores status 2.
        AppDriver.waitFor(() -> groupsOnServer().toJSONString().contains("\"status\":-1"));
        AppDriver.waitFor(() -> FriendDao.getInstance().getFriendStatus("100005", "100008") == -1);
        menu = menuKey(card);
        assertEquals(card.getString(R.string.remove_blacklist), menu.findItem(R.string.add_blacklist).getTitle().toString());
        menu.performIdentifierAction(R.string.add_blacklist, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> !groupsOnServer().toJSONString().contains("\"status\":-1"));
        AppDriver.waitFor(() -> FriendDao.getInstance().getFriendStatus("100005", "100008") == 2);

        // Cancelling attention hides the delete button and drops the friend from the server and,
        // after going back, from the friend list.
        menuKey(card).performIdentifierAction(R.string.cancel_attention, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> card.getString(R.string.cancel_attention_succ).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, card.findViewById(R.id.delete_friend).getVisibility());
        assertTrue(!groupsOnServer().toJSONString().contains("100008"));
        AppDriver.backTo(main);
        AppDriver.waitFor(() -> AppDriver.find(root, "老吴") == null);

        // A second friend is removed with the menu's delete item, and disappears from the list in
        // the same way.
        Activity second = findByNumber(main, "13800000052");
        AppDriver.waitFor(() -> second.findViewById(R.id.remark_rl).getVisibility() == View.VISIBLE);
        menuKey(second).performIdentifierAction(R.string.delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(() -> second.getString(R.string.delete_all_succ).equals(ShadowToast.getTextOfLatestToast()));
        AppDriver.backTo(main);
        AppDriver.waitFor(() -> AppDriver.find(root, "小周") == null);
    }

    /** 通讯录 "+" -> 添加好友 -> 按号码查找 with this number: the profile it opens. */
    private static Activity findByNumber(Activity main, String number) {
        // Goes through the "+" popup, the find screen, then the search-by-key screen, and returns
        // whatever screen the search opens.
        main.findViewById(R.id.msg_add_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.add_friend).performClick();
        Activity find = AppDriver.next(main);
        find.findViewById(R.id.key).performClick();
        Activity byKey = AppDriver.next(find);
        ((EditText) byKey.findViewById(R.id.key)).setText(number);
        byKey.findViewById(R.id.find).performClick();
        return AppDriver.next(byKey);
    }

    /** Presses the menu key of a phone that has one: the options menu that the key opened. */
    private static Menu menuKey(Activity screen) {
        // With a permanent menu key reported, the key press opens the options menu instead of an
        // overflow.
        ShadowViewConfiguration.setHasPermanentMenuKey(true);
        // Both the down and the up event are sent, as a real key press would send them.
        screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        return shadowOf(screen).getOptionsMenu();
    }

    /** Logs in on the login screen and opens the 通讯录 tab. */
    private static Activity contactsTab(String phone) {
        Activity login = AppDriver.choose(R.id.select_login_btn);
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(phone);
        ((EditText) login.findViewById(R.id.password_edit)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        Activity main = AppDriver.next(login);
        // The chat service is started after login, and its future is waited on so chat holds the
        // running service.
        chat = AppDriver.startService().get();
        main.findViewById(R.id.main_tab_three).performClick();
        // The pager is awaited because the contacts tab builds its content asynchronously.
        AppDriver.waitFor(() -> main.findViewById(R.id.pager) != null);
        return main;
    }

    /** Types the answer into the input dialog on screen and confirms it. */
    private static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the confirm handler's posted work run before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search for the dialog's first EditText; returns null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The logged-in user's friend groups as the stand-in holds them. */
    private static JSONArray groupsOnServer() {
        // The IOException is rethrown unchecked so this can be called inside waitFor lambdas.
        try {
            return JSON.parseObject(AppDriver.post("/api/friends/list.do", "{\"accessToken\":\""
                    + Master.getInstance().mAccessToken + "\"}")).getJSONArray("result");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
