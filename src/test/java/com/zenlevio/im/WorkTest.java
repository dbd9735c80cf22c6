/*
 * Runs the work tab's end-to-end flows through the real screens. Each test logs the app in with
 * AppDriver, walks from screen to screen with AppDriver.next and checks what the server and a
 * second chat account see. The peer field holds that second account, a ChatPeer opened only by the
 * tests that expect a push or send room messages; peer.next() hands over the next message it
 * receives, whose body is parsed as a ChatMessage. Servers start once for the class, each test
 * begins with AppDriver.newProcess, and tearDown ends the app's services and closes any peer.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.bean.OrgArchitecture;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.ui.work.ApplyJobOrgActivity;
import com.zenlevio.im.ui.work.MemberActivity;
import com.zenlevio.im.ui.work.OrgArchitectureActivity;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import java.util.ArrayList;
import java.util.List;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The work tab's tiles, applications, the org structure and my services, with the server's 6105/6106 pushes. */
@RunWith(RobolectricTestRunner.class)
public class WorkTest {
    /**
     * Given to ChatPeer as the password of each peer account, while the app itself logs in with
     * the plain 123456.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
    /**
     * JUnit 4 makes a new instance for each test, so this starts null and is set only by tests
     * that need a second account.
     */
    private ChatPeer peer;

    @BeforeClass
    public static void servers() {
        AppDriver.servers();
    }

    @Before
    public void newProcess() {
        AppDriver.newProcess();
    }

    @After
    public void tearDown() throws Exception {
        AppDriver.endServices();
        // The null check covers the tests that never open a peer.
        if (peer != null) {
            peer.close();
        }
    }

    @Test
    public void aManagersWorkTabOpensThePagesOfTheConfiguredServer() {
        Activity main = AppDriver.logIn("13800000001", "123456");
        RecyclerView tiles = workTab(main);
        // The title bar shows the organisation of the logged-in manager.
        assertEquals("示例第一医院", ((TextView) main.findViewById(R.id.center_tv)).getText().toString());
        // A manager sees 8 tiles, two more than the 6 of the user with no organisation in
        // aUserWithoutAnOrgAppliesToADepartmentAndTheManagerIsTold.
        assertEquals(8, tiles.getAdapter().getItemCount());

        tile(tiles, "公告").performClick();
        Activity page = AppDriver.next(main);
        assertTrue(page instanceof WebActivity);
        // The page URL is the configured wap base, the tile's path and this query; with a token of
        // abc it ends in website/noticelist/1?rt=2&accessToken=abc&userId=100001.
        String query = "?rt=2&accessToken=" + Master.getInstance().mAccessToken + "&userId=100001";
        assertEquals(Master.getInstance().getConfig().wapUrl + "website/noticelist/1" + query, page.getIntent().getStringExtra("url"));

        tile(tiles, "一卡通").performClick();
        String card = AppDriver.next(main).getIntent().getStringExtra("url");
        // This tile's page comes from the API base rather than the wap base; only the prefix is
        // checked, so the query's contents are left open.
        assertTrue(card, card.startsWith(Master.getInstance().getConfig().apiUrl + "web/wap/paycard.do?"));
    }

    @Test
    public void aManagerRefusesAnApplicationWithAReasonAndTheApplicantIsTold() throws Exception {
        // The applicant's account is connected before the app acts, so the refusal push sent later
        // reaches it.
        peer = new ChatPeer("100004", MD5_123456);
        Activity main = AppDriver.logIn("13800000001", "123456");
        Activity console = openConsole(main);
        console.findViewById(R.id.apply_manage_btn).performClick();
        Activity applications = AppDriver.next(console);
        RecyclerView list = applications.findViewById(R.id.notify_manage_recycle_view);
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // The last row is the application the test expects from the server's seed data, checked by
        // name and state next.
        int seeded = list.getAdapter().getItemCount() - 1;
        View row = AppDriver.row(list, seeded);
        assertEquals("赵敏", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("未审批", ((TextView) row.findViewById(R.id.applyState)).getText().toString());
        row.performClick();
        Activity detail = AppDriver.next(applications);

        // Agreeing is opened and then cancelled; peer.next() below expects the refusal as the
        // first message, so the cancelled agreement must send nothing.
        detail.findViewById(R.id.agree_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.self_dialog_no).performClick();
        detail.findViewById(R.id.refuse_btn).performClick();
        Dialog refuse = ShadowDialog.getLatestDialog();
        ((EditText) refuse.findViewById(R.id.self_dialog_reason)).setText("名额已满");
        refuse.findViewById(R.id.self_dialog_yes).performClick();
        // The detail screen closes once the refusal has gone through.
        AppDriver.waitFor(detail::isFinishing);

        ChatMessage result = new ChatMessage(peer.next().getBody());
        assertEquals(6106, result.getType());
        // Status 2 goes with the state 未通过 that the list shows afterwards.
        assertEquals(2, JSON.parseObject(result.getContent()).getIntValue("status"));
        assertEquals("名额已满", JSON.parseObject(result.getContent()).getString("resultMessage"));
        // The row is fetched again on each poll, since the list may rebind its rows after the
        // change.
        AppDriver.waitFor(() -> "未通过".equals(((TextView) AppDriver.row(list, seeded).findViewById(R.id.applyState)).getText().toString()));
    }

    @Test
    public void theConsoleShowsTheStructureAndAddsAMemberToAnOffice() {
        Activity main = AppDriver.logIn("13800000001", "123456");
        Activity console = openConsole(main);
        console.findViewById(R.id.org_btn).performClick();
        Activity structure = AppDriver.next(console);
        assertTrue(structure instanceof OrgArchitectureActivity);
        ListView departs = list(structure);
        // The departments arrive from the server after the screen opens, so the test waits until
        // both are listed.
        AppDriver.waitFor(() -> names(departs).contains("内科") && names(departs).contains("外科"));
        // names() skips header rows while performItemClick counts them, so the header count is
        // added back: with one header, 内科 at index 0 is clicked at position 1.
        departs.performItemClick(null, names(departs).indexOf("内科") + departs.getHeaderViewsCount(), 0);
        Activity offices = AppDriver.next(structure);
        ListView sections = list(offices);
        AppDriver.waitFor(() -> names(sections).contains("心内科"));
        // The position is kept so the same office can be opened again after a member is added.
        int office = names(sections).indexOf("心内科") + sections.getHeaderViewsCount();
        sections.performItemClick(null, office, 0);
        Activity members = AppDriver.next(offices);
        assertTrue(members instanceof MemberActivity);
        AppDriver.waitFor(() -> list(members).getAdapter().getCount() >= 2);
        // the office's room lists its owner, the system member, whom the member list leaves out
        shadowOf(list(members)).populateItems();
        assertFalse(AppDriver.describe(list(members), "").contains("系统消息"));

        members.findViewById(R.id.add_member).performClick();
        Activity add = AppDriver.next(members);
        add.findViewById(R.id.sure_btn).performClick();
        // An empty name is refused with a toast and the add screen stays open.
        assertEquals("成员名不可为空", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.memberName_edit)).setText("王五");
        ((EditText) add.findViewById(R.id.phone_num_edit)).setText("13900000000");
        add.findViewById(R.id.sure_btn).performClick();
        AppDriver.waitFor(add::isFinishing);

        sections.performItemClick(null, office, 0);
        ListView again = list(AppDriver.next(offices));
        // The reopened list must hold one more member than the first list, whose count is taken as
        // the count before the add; the first condition keeps an empty list that has not loaded
        // yet from being judged.
        AppDriver.waitFor(() -> again.getAdapter().getCount() > 0 && again.getAdapter().getCount() == list(members).getAdapter().getCount() + 1);
    }

    @Test
    public void aDepartmentAddedFromTheStructureShowsWhenTheStructureIsOpenedAgainAndGetsItsRoomInTheGroupMessages() throws Exception {
        Activity main = AppDriver.logIn("13800000001", "123456");
        Activity console = openConsole(main);
        console.findViewById(R.id.org_btn).performClick();
        Activity structure = AppDriver.next(console);
        AppDriver.waitFor(() -> names(list(structure)).contains("内科"));
        structure.findViewById(R.id.add_depart).performClick();
        Activity add = AppDriver.next(structure);
        ((EditText) add.findViewById(R.id.departName_edit)).setText("康复科");
        add.findViewById(R.id.sure_btn).performClick();
        AppDriver.waitFor(add::isFinishing);
        // Leaving the structure screen comes before the check on the local database, which then
        // waits until the new department is stored under the hospital named by the screen's
        // level0Id extra.
        structure.onBackPressed();
        int hospital = structure.getIntent().getIntExtra("level0Id", 0);
        AppDriver.waitFor(() -> Master.getInstance().dbCoreData.getLoginOrgList(hospital).stream().anyMatch(o -> "康复科".equals(o.getName())));

        console.findViewById(R.id.org_btn).performClick();
        // The structure reopened from the console lists the new department straight away, with no
        // wait.
        assertTrue(names(list(AppDriver.next(console))).contains("康复科"));

        Org depart = Master.getInstance().dbCoreData.getLoginOrgList(hospital).stream().filter(o -> "康复科".equals(o.getName())).findFirst().get();
        peer = new ChatPeer("100006", MD5_123456);
        // The room's address is its room id on the conference service of the localhost chat
        // server; the peer 100006 joins under the nickname 孙医生.
        MultiUserChat room = new MultiUserChat(peer.connection, depart.getRoomId() + "@conference.localhost");
        room.join("孙医生");
        room.sendMessage(HubTest.text(depart.getId(), depart.getRoomId(), "康复科明早开会"));
        // The app stores each room as a friend record of the logged-in user 100001 keyed by room
        // id, and the wait lasts until that record holds the sent text.
        AppDriver.waitFor(() -> FriendDao.getInstance().getFriend("100001", depart.getRoomId()) != null
                && "康复科明早开会".equals(FriendDao.getInstance().getFriend("100001", depart.getRoomId()).getContent()));
        Activity hub = HubTest.openHospital(main);
        hub.findViewById(R.id.group_msg_btn).performClick();
        ListView rooms = HubTest.rows(AppDriver.next(hub));
        AppDriver.waitFor(() -> HubTest.find(rooms, depart.getRoomId()) >= 0);
        // Items of the group-message list are Friend records, so the room's row carries the
        // department's name and the last message.
        Friend row = (Friend) rooms.getItemAtPosition(HubTest.find(rooms, depart.getRoomId()));
        assertEquals("康复科", row.getNickName());
        assertEquals("康复科明早开会", row.getContent());
    }

    @Test
    public void aUserWithoutAnOrgAppliesToADepartmentAndTheManagerIsTold() throws Exception {
        // Here the peer is the manager 100001, who is to receive the application, while the app
        // logs in as the user with no organisation.
        peer = new ChatPeer("100001", MD5_123456);
        Activity main = AppDriver.logIn("13800000004", "123456");
        RecyclerView tiles = workTab(main);
        // Two tiles fewer than the manager's 8.
        assertEquals("no manager tiles for a user who manages nothing", 6, tiles.getAdapter().getItemCount());

        tile(tiles, "入职申请").performClick();
        Activity hospitals = AppDriver.next(main);
        assertTrue(hospitals instanceof ApplyJobOrgActivity);
        ListView list = ((PullToRefreshSlideListView) hospitals.findViewById(R.id.activateRecycler)).getRefreshableView();
        // ListView.getCount includes header and footer rows, so this waits for the hospital list
        // to have loaded rather than for an exact number of hospitals.
        AppDriver.waitFor(() -> list.getCount() >= 2);
        // Position after the header rows, which is the first hospital.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Activity departs = AppDriver.next(hospitals);
        RecyclerView rows = departs.findViewById(R.id.depart_view);
        View first = AppDriver.row(rows, 0);
        assertEquals("内科", ((TextView) first.findViewById(R.id.name)).getText().toString());
        departs.findViewById(R.id.line_web_btn).performClick();
        // Submitting without a checked department is refused with a toast and sends nothing.
        assertEquals("请选择一个兼职部门", ShadowToast.getTextOfLatestToast());

        first.findViewById(R.id.check_btn).performClick();
        departs.findViewById(R.id.line_web_btn).performClick();
        // The application reaches the manager as a 6105 push naming the chosen department.
        ChatMessage push = new ChatMessage(peer.next().getBody());
        assertEquals(6105, push.getType());
        assertEquals("内科", JSON.parseObject(push.getContent()).getString("departName"));
        // The wait lasts until the newest dialog is the confirmation with a yes button, since the
        // dialog appears only after the submission is answered.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.self_dialog_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.self_dialog_yes).performClick();
        // Confirming closes both the department screen and the hospital list.
        AppDriver.waitFor(() -> departs.isFinishing() && hospitals.isFinishing());
    }

    @Test
    public void aServiceIsAddedShownWithItsCodeAndDeleted() {
        Activity main = AppDriver.logIn("13800000001", "123456");
        main.findViewById(R.id.main_tab_five).performClick();
        // The service entry is built only once the fifth tab's screen is shown, so the test waits
        // for it to be visible.
        AppDriver.waitFor(() -> main.findViewById(R.id.service_rl) != null && main.findViewById(R.id.service_rl).isShown());
        main.findViewById(R.id.service_rl).performClick();
        Activity services = AppDriver.next(main);
        services.findViewById(R.id.more_btn).performClick();
        Activity add = AppDriver.next(services);
        add.findViewById(R.id.commit_btn).performClick();
        // Committing with no address is refused with a toast, before the fields are filled.
        assertEquals("请输入网址", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.website_edit)).setText("http://example.org");
        ((EditText) add.findViewById(R.id.name_edit)).setText("挂号");
        ((EditText) add.findViewById(R.id.remark_edit)).setText("门诊挂号");
        add.findViewById(R.id.commit_btn).performClick();

        Activity shown = AppDriver.next(add);
        View row = AppDriver.row(shown.findViewById(R.id.serviceRecyclerView), 0);
        assertEquals("挂号", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.findViewById(R.id.item_btn).performClick();
        Activity detail = AppDriver.next(shown);
        // The detail screen shows the service's code as a bitmap image.
        assertTrue(((ImageView) detail.findViewById(R.id.service_code)).getDrawable() instanceof BitmapDrawable);

        detail.findViewById(R.id.more_btn).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView after = AppDriver.next(detail).findViewById(R.id.serviceRecyclerView);
        // The list empties once the delete is done, since the added service was its only row.
        AppDriver.waitFor(() -> after.getAdapter().getItemCount() == 0);
    }

    /** The 工作 tab's tiles, once built. */
    private static RecyclerView workTab(Activity main) {
        main.findViewById(R.id.main_tab_four).performClick();
        // The tiles are built after the tab is selected, so the view is awaited before use.
        AppDriver.waitFor(() -> main.findViewById(R.id.workRecyclerView) != null);
        RecyclerView tiles = main.findViewById(R.id.workRecyclerView);
        AppDriver.row(tiles, 0);
        return tiles;
    }

    private static View tile(RecyclerView tiles, String name) {
        // Walks every adapter position in order and returns the button of the first tile whose
        // name matches; with no match it throws AssertionError so JUnit reports a failure naming
        // the tile.
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            View tile = AppDriver.row(tiles, i);
            if (name.equals(((TextView) tile.findViewById(R.id.name)).getText().toString())) {
                return tile.findViewById(R.id.item_btn);
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** 工作 -> 管理员控制台. */
    private static Activity openConsole(Activity main) {
        // The console tile appears only for a manager, so tile() fails for other users.
        tile(workTab(main), "管理员控制台").performClick();
        return AppDriver.next(main);
    }

    private static ListView list(Activity screen) {
        // The structure, office and member screens share this pull-to-refresh id; the inner
        // ListView is what holds the rows.
        return ((PullToRefreshSlideListView) screen.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // The range skips header and footer rows: with one header, two departments and no footer,
        // getCount is 3 and i runs 1 to 2; every row in between must be an OrgArchitecture or the
        // cast throws.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            Object item = list.getItemAtPosition(i);
            names.add(((OrgArchitecture) item).getOrgName());
        }
        return names;
    }
}
