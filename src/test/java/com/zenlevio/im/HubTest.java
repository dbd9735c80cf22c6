/*
 * Robolectric tests drive the message hub, the notice screens and the unit news through AppDriver
 * against running servers. A class-wide setup starts the servers once, each test begins with
 * AppDriver.newProcess(), and each test ends by stopping services and closing a ChatPeer if the
 * test opened one. Data arrives in one of two ways: the API's push channel, or a second chat
 * account (ChatPeer) that sends or joins rooms. Each test waits until that data reaches the local
 * DAOs or Master, then walks the screens with AppDriver.next. It checks rows, toasts and the
 * server's own answers. Helpers at the end open the hospital hub, a notice list or a single
 * notice, read slide-list rows, find rows by id and build a chat message body.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.home.NotifyDetail;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.ui.home.NotifyContentActivity;
import com.zenlevio.im.ui.home.SendNotifyActivity;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import java.util.UUID;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The message hub, notices and unit news, from the main screen's 消息 tab, with pushes from the server's account 10000. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
    /**
     * Credential passed with each ChatPeer login in this class, for both 100006 and 100002.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
    /**
     * Second chat account for the current test; it stays null in tests that never open one, which
     * is why tearDown checks it before closing.
     */
    private ChatPeer peer;

    /**
     * Runs once for the class, so every test shares the same started servers.
     */
    @BeforeClass
    public static void servers() {
        AppDriver.servers();
    }

    /**
     * Each test starts from a new app process set up by AppDriver.
     */
    @Before
    public void newProcess() {
        AppDriver.newProcess();
    }

    /**
     * Services are stopped first, and the peer is closed only when the test created one.
     */
    @After
    public void tearDown() throws Exception {
        AppDriver.endServices();
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * The peer's message is sent with orgId 2 and room 50000000000002, so it belongs to that org's
     * directory.
     */
    @Test
    public void rightAfterLoginTheHubCountsAColleaguesMessageAndListsTheOrgRooms() throws Exception {
        Activity main = AppDriver.logIn("13800000001", "123456");
        peer = new ChatPeer("100006", MD5_123456);
        peer.send("100001", text(2, "50000000000002", "查房改到九点"));
        // Waiting for the local friend record means the hub is opened after the message is stored,
        // so its badge can already count it.
        AppDriver.waitFor(() -> FriendDao.getInstance().getFriend("100001", "100006") != null);

        Activity hub = openHospital(main);
        // The badge is polled as text and must read "1", the single message sent above.
        AppDriver.waitFor(() -> "1".equals(((TextView) hub.findViewById(R.id.msg_num)).getText().toString()));
        hub.findViewById(R.id.msg_btn).performClick();
        // The friend list and the room list both sit in the same slide-list view, so rows() serves
        // both screens.
        ListView friends = rows(AppDriver.next(hub));
        AppDriver.waitFor(() -> find(friends, "100006") >= 0);

        hub.findViewById(R.id.group_msg_btn).performClick();
        ListView rooms = rows(AppDriver.next(hub));
        // Rooms 01 and 04 are never created by this test, so they must come from the server for
        // this login.
        AppDriver.waitFor(() -> find(rooms, "50000000000001") >= 0 && find(rooms, "50000000000004") >= 0);
    }

    @Test
    public void anOrgRoomsInfoOpensWithoutAnExitAndTheRoomStillStoresAColleaguesPostAfterItsChatIsClosed() throws Exception {
        Activity main = AppDriver.logIn("13800000001", "123456");
        peer = new ChatPeer("100006", MD5_123456);
        // The peer joins the room before the user posts, so it is in the room to receive the
        // user's 收到.
        MultiUserChat room = new MultiUserChat(peer.connection, "50000000000002@conference.localhost");
        room.join("孙医生");
        Activity hub = openHospital(main);
        hub.findViewById(R.id.group_msg_btn).performClick();
        Activity groups = AppDriver.next(hub);
        ListView rooms = rows(groups);
        AppDriver.waitFor(() -> find(rooms, "50000000000002") >= 0);
        // A null view and id 0 are passed because only the position is used to pick the room.
        rooms.performItemClick(null, find(rooms, "50000000000002"), 0);
        Activity chat = AppDriver.next(groups);
        ((EditText) chat.findViewById(R.id.chat_edit)).setText("收到");
        chat.findViewById(R.id.chat_send_btn).performClick();
        // Reads the user's post off the room from the peer's side before the test moves on.
        GroupChatTest.nextBody(room);
        chat.findViewById(R.id.more_btn).performClick();
        Activity info = AppDriver.next(chat);
        // The creator text is polled until the room info has loaded, and only then is the exit
        // button checked as hidden.
        AppDriver.waitFor(() -> "系统消息".equals(((TextView) info.findViewById(R.id.creator)).getText().toString()));
        assertEquals(View.GONE, info.findViewById(R.id.exit).getVisibility());
        // 群成员 lists every member but the owner, the system member, and the count says as many
        info.findViewById(R.id.group_numbers).performClick();
        Activity memberList = AppDriver.next(info);
        ListView members = memberList.findViewById(R.id.list);
        AppDriver.waitFor(() -> members.getAdapter().getCount() > 0);
        // Lays out the list's rows so that describe() can read their text.
        shadowOf(members).populateItems();
        assertFalse(AppDriver.describe(members, "").contains("系统消息"));
        // The 群成员 label must equal the adapter count with 个 appended, for example 5 rows giving
        // "5个".
        assertEquals(members.getAdapter().getCount() + "个", ((TextView) info.findViewById(R.id.group_numbers)).getText().toString());
        // Member list, info and chat are all closed so that the next post arrives while the room's
        // chat is not open.
        memberList.finish();
        info.finish();
        chat.onBackPressed();

        room.sendMessage(text(2, "50000000000002", "交班改到八点"));
        // Even with the chat closed, the post must still land in the Friend row kept under the
        // room id for user 100001.
        AppDriver.waitFor(() -> "交班改到八点".equals(FriendDao.getInstance().getFriend("100001", "50000000000002").getContent()));
        groups.onBackPressed();
        hub.findViewById(R.id.group_msg_btn).performClick();
        ListView again = rows(AppDriver.next(hub));
        // The row view is built straight from the adapter, so the check does not depend on which
        // children are laid out.
        View row = again.getAdapter().getView(find(again, "50000000000002"), null, again);
        assertEquals("交班改到八点", ((TextView) row.findViewById(R.id.content_tv)).getText().toString());
    }

    @Test
    public void systemCardsOpenFromTheSystemListAndNoticeRowsAreMarkedReadAndDeleted() {
        Activity main = AppDriver.logIn("13800000001", "123456");
        // a card whose text is not JSON is passed over
        AppDriver.api().pushes().send(100001, 1, "{系统维护", 0, null);
        AppDriver.api().pushes().send(100001, 1, "{\"title\":\"系统维护\",\"desc\":\"今晚升级\",\"content\":\"\",\"publishTime\":\"2026-12-01\",\"type\":1}", 0, null);
        AppDriver.api().pushes().send(100001, 6108, "{\"orgId\":1}", 1, null);
        AppDriver.waitFor(() -> FriendDao.getInstance().getSysMsg("100001").size() == 2
                && ChatMessageDao.getInstance().getSingleChatMessages("100001", "10000", 0, 10).size() == 2);

        ListView entries = main.findViewById(R.id.message_entry_list);
        // The system account's entry is taken as the last row of the message entry list.
        entries.performItemClick(null, entries.getCount() - 1, 0);
        Activity system = AppDriver.next(main);
        ListView rows = rows(system);
        AppDriver.waitFor(() -> rows.getAdapter().getCount() > 0 && find(rows, "10000") >= 0);

        // Both indexes start at -1. The loop sorts each Friend row by type: 6108 is the notice,
        // and any other type is the card. If several rows share a kind, the last one wins.
        int card = -1;
        int notice = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof Friend) {
                Friend friend = (Friend) rows.getItemAtPosition(i);
                if (friend.getType() == 6108) {
                    notice = i;
                } else {
                    card = i;
                }
            }
        }
        rows.performItemClick(null, card, 0);
        Activity cards = AppDriver.next(system);
        assertTrue(cards instanceof SystemMsgActivity);
        ListView list = cards.findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertEquals("系统维护", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        rows.performItemClick(null, notice, 0);
        // Tapping the notice must set its unread count to 0; notices() reads it again from the
        // DAO.
        assertEquals(0, notices().get(0).getUnReadNum());
        // Delete is tapped on a freshly built row view, and afterwards no 6108 row is left.
        rows.getAdapter().getView(notice, null, rows).findViewById(R.id.delete_tv).performClick();
        assertTrue(notices().isEmpty());
    }

    @Test
    public void aMemberReadsANoticeAndTheServerCountsTheRead() throws Exception {
        // This login manages no notices, unlike 13800000001 in the tests below.
        Activity main = AppDriver.logIn("13800000002", "123456");
        Activity notices = openNotices(main);
        assertFalse("a member who manages no notices has no send/manage menu", notices.findViewById(R.id.more_btn).isShown());
        Activity content = openNotice(notices, "停电通知");
        assertEquals("停电通知", ((TextView) content.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) content.findViewById(R.id.content)).getText().toString().contains("门诊楼停电检修"));
        // After the notice is opened, the server's own list must carry two reader names, showing
        // that the read was reported.
        AppDriver.waitFor(() -> noticeList().contains("\"readnames\":\"张伟,李娜\""));

        // The list is opened again so the notice screen shows the read count as fresh from the
        // server.
        Activity again = openNotice(openNotices(main), "停电通知");
        assertTrue(((TextView) again.findViewById(R.id.readState)).getText().toString().startsWith("2人已阅读"));
    }

    @Test
    public void aManagerSendsANoticeThatReachesTheMembers() throws Exception {
        Activity main = AppDriver.logIn("13800000001", "123456");
        // The peer logs in as member 100002 so it can receive the push that the send produces.
        peer = new ChatPeer("100002", MD5_123456);
        Activity notices = openNotices(main);
        notices.findViewById(R.id.more_btn).performClick();
        // Item 0 of the manager's menu opens the send screen, and item 1 opens notice management.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity send = AppDriver.next(notices);
        assertTrue(send instanceof SendNotifyActivity);
        ((EditText) send.findViewById(R.id.input_title)).setText("设备检修");
        // A title with no content is refused with a toast, and no screen follows.
        send.findViewById(R.id.line_web_btn).performClick();
        assertEquals("内容不可为空", ShadowToast.getTextOfLatestToast());

        ((EditText) send.findViewById(R.id.input_content)).setText("CT室周五停机");
        send.findViewById(R.id.line_web_btn).performClick();
        Activity hospitals = AppDriver.next(send);
        hospitals.findViewById(R.id.sure_btn).performClick();
        // Confirming with nothing picked is refused as well.
        assertEquals("请选择要发送的医院", ShadowToast.getTextOfLatestToast());
        RecyclerView list = hospitals.findViewById(R.id.organization_recycle_view);
        // a level's picks are dropped when a department is opened from it, so sending asks again
        AppDriver.row(list, 0).performClick();
        Activity departs = AppDriver.next(hospitals);
        RecyclerView departList = departs.findViewById(R.id.depart_view);
        AppDriver.waitFor(() -> departList.getAdapter() != null && departList.getAdapter().getItemCount() >= 2);
        // Department row 1 is checked, and then row 0 is opened as a level of its own; the test
        // backs out of that level.
        AppDriver.row(departList, 1).findViewById(R.id.check_btn).performClick();
        AppDriver.row(departList, 0).performClick();
        AppDriver.next(departs).onBackPressed();
        AppDriver.backTo(departs);
        departs.findViewById(R.id.sure_btn).performClick();
        // The earlier check was dropped when row 0 was opened, so confirming still asks for a
        // pick.
        assertEquals("请选择需要发送的部门或用户", ShadowToast.getTextOfLatestToast());
        departs.onBackPressed();
        AppDriver.backTo(hospitals);
        // This time the hospital is picked at the top level, which is enough to send.
        AppDriver.row(list, 0).findViewById(R.id.check_btn).performClick();
        hospitals.findViewById(R.id.sure_btn).performClick();
        // The confirm dialog is polled until its yes button exists, since it may appear only after
        // a call to the server.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.self_dialog_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.self_dialog_yes).performClick();
        // A completed send finishes both the hospital picker and the send screen.
        AppDriver.waitFor(() -> hospitals.isFinishing() && send.isFinishing());

        // The member receives a type 6108 push whose content is JSON holding orgId 1, and the
        // server's list now holds the new title.
        ChatMessage push = new ChatMessage(peer.next().getBody());
        assertEquals(6108, push.getType());
        assertEquals(1, JSON.parseObject(push.getContent()).getIntValue("orgId"));
        assertTrue(noticeList().contains("设备检修"));
    }

    @Test
    public void aManagerDeletesANoticeOnlyAfterConfirming() {
        Activity main = AppDriver.logIn("13800000001", "123456");
        Activity notices = openNotices(main);
        // At least two notices must be loaded before management opens, so the target row is among
        // them.
        AppDriver.waitFor(() -> Master.getInstance().mNotifyList.size() >= 2);
        notices.findViewById(R.id.more_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Activity manage = AppDriver.next(notices);
        RecyclerView list = manage.findViewById(R.id.notify_manage_recycle_view);
        int row = -1;
        // Scans rows from 0 upward until the title matches; row stays -1, and the loop continues,
        // until a match is found.
        for (int i = 0; row < 0; i++) {
            row = ((TextView) AppDriver.row(list, i).findViewById(R.id.title)).getText().toString().equals("过期通知") ? i : -1;
        }
        AppDriver.row(list, row).findViewById(R.id.del_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Choosing no keeps the notice on the server.
        confirm.findViewById(R.id.self_dialog_no).performClick();
        assertTrue(noticeList().contains("过期通知"));

        AppDriver.row(list, row).findViewById(R.id.del_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.self_dialog_yes).performClick();
        // Choosing yes finishes the management screen, and the server no longer lists the title.
        AppDriver.waitFor(manage::isFinishing);
        assertFalse(noticeList().contains("过期通知"));
    }

    @Test
    public void unitNewsArePushedListedAndOpenTheirPage() throws Exception {
        Activity main = AppDriver.logIn("13800000001", "123456");
        // A 6107 push for org 1 must leave exactly one unit item in dbCoreData before the hub is
        // opened.
        AppDriver.api().pushes().send(100001, 6107, "{\"orgId\":1}", 1, null);
        AppDriver.waitFor(() -> Master.getInstance().dbCoreData.unitNotifyListByType(6107).size() == 1);
        Activity hub = openHospital(main);
        // The pending item shows the unit badge on the hub.
        assertTrue(hub.findViewById(R.id.unit_tips).isShown());

        hub.findViewById(R.id.unit_btn).performClick();
        Activity news = AppDriver.next(hub);
        // Opening the news screen alone empties the stored 6107 items.
        assertTrue(Master.getInstance().dbCoreData.unitNotifyListByType(6107).isEmpty());
        View item = AppDriver.row(news.findViewById(R.id.unit_dynamics_view), 0);
        assertEquals("新院区启用", ((TextView) item.findViewById(R.id.content)).getText().toString());
        item.performClick();
        Activity detail = AppDriver.next(news);
        // The detail page is fetched again from the test over HTTP, so the check covers what the
        // server actually serves at that URL.
        String url = shadowOf((WebView) detail.findViewById(R.id.detail)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/api/org/getAnnouncementPageById.do?id=1"));
        try (java.io.InputStream page = new java.net.URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("东院区"));
        }
    }

    /** Taps the first hospital on the 消息 tab. */
    static Activity openHospital(Activity main) {
        ListView entries = main.findViewById(R.id.message_entry_list);
        entries.performItemClick(null, 0, 0);
        return AppDriver.next(main);
    }

    /** 消息 -> the hospital -> 通知, once the list has loaded. */
    private static Activity openNotices(Activity main) {
        Activity hub = openHospital(main);
        hub.findViewById(R.id.notice_btn).performClick();
        Activity notices = AppDriver.next(hub);
        ListView list = notices.findViewById(R.id.notify_list);
        // Waits until at least one notice is listed, so callers can look rows up by title.
        AppDriver.waitFor(() -> list.getAdapter().getCount() > 0);
        return notices;
    }

    private static Activity openNotice(Activity notices, String title) {
        ListView list = notices.findViewById(R.id.notify_list);
        // Every row is cast to NotifyDetail.Result, and each row whose title matches is clicked.
        // The next screen must then be the notice content; if nothing matched, that assertion
        // fails.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((NotifyDetail.Result) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(null, i, 0);
            }
        }
        Activity content = AppDriver.next(notices);
        assertTrue(content instanceof NotifyContentActivity);
        return content;
    }

    /** Hospital 1's notices as the server answers them to the logged-in user. */
    private static String noticeList() {
        try {
            // The body is built by string concatenation with the current access token; the
            // IOException is rethrown unchecked so that waitFor lambdas can call this method.
            return AppDriver.post("/api/org/findNoticeByOrgId.do", "{\"accessToken\":\"" + Master.getInstance().mAccessToken
                    + "\",\"orgId\":1}");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.util.List<Friend> notices() {
        // The DAO's system rows for 100001 are narrowed to type 6108 by removing the rest from the
        // returned list.
        java.util.List<Friend> rows = FriendDao.getInstance().getSysMsg("100001");
        rows.removeIf(f -> f.getType() != 6108);
        return rows;
    }

    static ListView rows(Activity screen) {
        // The list is unwrapped from the pull-to-refresh view, so positions match the ListView's
        // own.
        return ((PullToRefreshSlideListView) screen.findViewById(R.id.friendMsgRecycler)).getRefreshableView();
    }

    /** The position of the row of user (or room) id, or -1. */
    static int find(ListView rows, String userId) {
        // Only Friend items are compared, so header rows or other item types are skipped.
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItemAtPosition(i);
            if (row instanceof Friend && userId.equals(((Friend) row).getUserId())) {
                return i;
            }
        }
        return -1;
    }

    /** A text from 100006 sent in the directory of org orgId of hospital 1 and that org's room. */
    static String text(int orgId, String roomId, String content) {
        ChatMessage message = new ChatMessage();
        // Type 1 is used as a plain text message; the send time is in whole seconds, cast to int.
        message.setType(1);
        message.setContent(content);
        message.setFromUserId("100006");
        message.setFromUserName("孙医生");
        message.setTimeSend((int) (System.currentTimeMillis() / 1000));
        message.setOrgId(orgId);
        message.setRoomId(roomId);
        // A random UUID with its dashes removed gives a 32-character hex id, so each message built
        // here has its own packet id.
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        return message.toJsonString(false);
    }
}
