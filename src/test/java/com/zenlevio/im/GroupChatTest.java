/*
 * Tests group rooms and broadcasts end to end. The app is logged in through AppDriver against
 * servers started once per class, and ChatPeer Smack connections act as the other members and
 * collect what reaches them. Rooms are made directly over the HTTP API with addRoom and opened
 * through the contacts tab with openRoom, which needs main to be set first. Outcomes are checked
 * in three places: the peers' received messages, the local ChatMessageDao history and the views on
 * screen. bob and carol are opened only by the tests that need them and are closed in tearDown
 * when set.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.ui.groupchat.GroupChatFragment;
import com.zenlevio.im.ui.message.MucChatActivity;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Group chats, rooms and broadcasts, against prosody and the API stand-in, with Smack clients as the other members. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    /**
     * Password digest passed to ChatPeer when it logs a peer in as user 100002.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
    /**
     * Peer connections playing other members; tearDown closes each one a test opened.
     */
    private ChatPeer bob;
    private ChatPeer carol;
    /**
     * The main activity after login, which openRoom navigates from.
     */
    private Activity main;

    @Before
    public void newProcess() {
        AppDriver.newProcess();
    }

    @BeforeClass
    public static void servers() {
        AppDriver.servers();
    }

    /**
     * App services end first, then each opened peer is closed; the null checks are needed because
     * a test may open one peer or none.
     */
    @After
    public void tearDown() throws Exception {
        AppDriver.endServices();
        if (bob != null) {
            bob.close();
        }
        if (carol != null) {
            carol.close();
        }
    }

    @Test
    public void roomChatGoesBothWaysIsStoredAndShownAgainWithANotificationInTheBackground() throws Exception {
        main = AppDriver.logIn("13800000001", "123456");
        // The room is made on the server with user 100002 as a member, so that peer may join it.
        String roomId = addRoom("心内科", "100002");
        Activity chat = openRoom("心内科");
        assertTrue(chat instanceof MucChatActivity);
        bob = new ChatPeer("100002", MD5_123456);
        // The room's address is its id at the conference.localhost service.
        MultiUserChat room = new MultiUserChat(bob.connection, roomId + "@conference.localhost");
        room.join("李护士");

        ((EditText) chat.findViewById(R.id.chat_edit)).setText("大家好");
        chat.findViewById(R.id.chat_send_btn).performClick();
        // nextBody polls the room for up to 15 seconds; the body is the app's JSON message, which
        // the ChatMessage constructor parses.
        ChatMessage sent = new ChatMessage(nextBody(room));
        assertEquals("大家好", sent.getContent());
        assertEquals("100001", sent.getFromUserId());
        // The sent message must be stored once and its stored state must reach 1.
        AppDriver.waitFor(() -> history(roomId).size() == 1 && history(roomId).get(0).getMessageState() == 1);

        // The peer sends a body built the way the app formats messages, so the app can parse and
        // store it.
        room.sendMessage(body("收到"));
        AppDriver.waitFor(() -> history(roomId).size() == 2);
        ListView shown = chat.findViewById(R.id.chat_content_view);
        // Needs at least two rows, not exactly two, once the reply is displayed.
        AppDriver.waitFor(() -> shown.getAdapter().getCount() >= 2);

        // Closing and reopening the room shows that the chat is loaded again from what was stored.
        chat.onBackPressed();
        ListView again = openRoom("心内科").findViewById(R.id.chat_content_view);
        AppDriver.waitFor(() -> again.getAdapter().getCount() >= 2);

        // With the app in the background, a room message is posted as a notification whose content
        // text is the message.
        AppDriver.toBackground();
        room.sendMessage(body("在吗?"));
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("在吗?", shadowOf(posted).getContentText().toString());
    }

    @Test
    public void aGroupMadeFromTheContactsTabInvitesThePickedFriendButNeedsAName() throws Exception {
        main = AppDriver.logIn("13800000001", "123456");
        bob = new ChatPeer("100002", MD5_123456);
        BlockingQueue<String> invitations = new LinkedBlockingQueue<>();
        // Each invitation the peer gets adds the invited room's address to the queue.
        MultiUserChat.addInvitationListener(bob.connection,
                (conn, room, inviter, reason, password, message) -> invitations.add(room));
        main.findViewById(R.id.main_tab_three).performClick();
        // The test waits for the tab to be built and for friends to be stored locally, since the
        // member picker lists them.
        AppDriver.waitFor(() -> main.findViewById(R.id.msg_add_btn) != null
                && !FriendDao.getInstance().getAllContacts("100001").isEmpty());
        main.findViewById(R.id.msg_add_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.create_group).performClick();
        Activity create = AppDriver.next(main);

        // Confirming without a name shows the network-exception string as a toast and starts no
        // room.
        create.findViewById(R.id.confirm).performClick();
        AppDriver.waitFor(() -> create.getString(R.string.net_exception).equals(ShadowToast.getTextOfLatestToast()));
        assertNull("no room without a name", shadowOf(create).getNextStartedActivity());

        ((EditText) create.findViewById(R.id.group_name)).setText("心内科讨论");
        create.findViewById(R.id.numbers).performClick();
        Activity pick = AppDriver.next(create);
        // AppDriver.tap taps the view showing the member's name in the picker.
        AppDriver.tap(pick.getWindow().getDecorView(), "李护士");
        pick.findViewById(R.id.line_web_btn).performClick();
        TextView picked = create.findViewById(R.id.select_numbers_tv);
        AppDriver.waitFor(() -> picked.getText().toString().contains("李护士"));

        create.findViewById(R.id.confirm).performClick();
        Activity chat = AppDriver.next(create);
        assertTrue(chat instanceof MucChatActivity);
        assertEquals("心内科讨论", ((TextView) chat.findViewById(R.id.center_tv)).getText().toString());
        AppDriver.waitFor(() -> !invitations.isEmpty());
        // The local part of the invited room's address is the room id.
        String roomId = invitations.take().split("@")[0];
        // The server's record of the new room lists the picked member by user id.
        assertTrue(AppDriver.post("/api/room/get.do", "{\"accessToken\":\"" + Master.getInstance().mAccessToken
                + "\",\"roomId\":\"" + roomId + "\"}").contains("\"100002\""));

        // one friend gone and another come: the picker lists the friends as they are now
        FriendDao.getInstance().deleteFriend("100001", "100002");
        // The newcomer is saved with status 2 and then appears in the picker, while the deleted
        // friend does not.
        Friend newcomer = new Friend();
        newcomer.setOwnerId("100001");
        newcomer.setUserId("100009");
        newcomer.setNickName("新同事");
        newcomer.setStatus(2);
        FriendDao.getInstance().createOrUpdateFriend(newcomer);
        main.findViewById(R.id.msg_add_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.create_group).performClick();
        Activity again = AppDriver.next(main);
        again.findViewById(R.id.numbers).performClick();
        View friends = AppDriver.next(again).getWindow().getDecorView();
        assertTrue(AppDriver.find(friends, "新同事") != null && AppDriver.find(friends, "李护士") == null);
    }

    @Test
    public void roomInfoRenamesTheRoomForTheChatAndTheMembersThenTheCreatorDeletesIt() throws Exception {
        main = AppDriver.logIn("13800000001", "123456");
        bob = new ChatPeer("100002", MD5_123456);
        // Two members plus the creator, so the member count shown starts with 3.
        String roomId = addRoom("病例讨论", "100002", "100003");
        Activity chat = openRoom("病例讨论");
        chat.findViewById(R.id.more_btn).performClick();
        Activity info = AppDriver.next(chat);
        TextView members = info.findViewById(R.id.group_numbers);
        AppDriver.waitFor(() -> members.getText().toString().startsWith("3"));

        info.findViewById(R.id.group_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.content)).setText(" ");
        // A name of only a space is refused and the dialog stays open.
        dialog.findViewById(R.id.ok).performClick();
        assertTrue("an empty name keeps the dialog open", dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.content)).setText("新群名");
        dialog.findViewById(R.id.ok).performClick();
        TextView title = chat.findViewById(R.id.center_tv);
        AppDriver.waitFor(() -> "新群名".equals(title.getText().toString()));
        // The rename reaches the members as a push of type 902 from the room account, with the new
        // name as content.
        JSONObject renamed = nextPush(902);
        assertEquals("新群名", renamed.getString("content"));

        info.findViewById(R.id.group_numbers).performClick();
        ListView list = AppDriver.next(info).findViewById(R.id.list);
        AppDriver.waitFor(() -> list.getAdapter().getCount() == 3);
        // populateItems creates the list's rows so that describe can read their text.
        shadowOf(list).populateItems();
        assertTrue(AppDriver.describe(list, "").contains("李护士"));

        // another member leaves on her own phone: the room's chat tells of it
        String token = JSON.parseObject(AppDriver.post("/api/userLogin.do", "{\"key\":\"13800000003\",\"password\":"
                + "\"c3a5d5e3db1f84500ea96e43e1d80fe1\",\"serial\":\"her-phone\"}")).getJSONObject("result").getString("accessToken");
        // The other member leaves with her own token; the app then stores a type 10 notice in the
        // room's history that ends with the "left the group" text.
        AppDriver.post("/api/room/member/delete.do", "{\"accessToken\":\"" + token + "\",\"roomId\":\"" + roomId + "\"}");
        AppDriver.waitFor(() -> history(roomId).stream().anyMatch(m -> m.getType() == 10 && m.getContent().endsWith("已退出了群组")));

        info.findViewById(R.id.exit).performClick();
        // The creator confirms exit; both screens close, and a push of type 903 reaches the peer.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ok).performClick();
        AppDriver.waitFor(() -> chat.isFinishing() && info.isFinishing());
        nextPush(903);
    }

    @Test
    public void aBroadcastReachesEachPickedFriendAndIsRecordedButNeedsAFriend() throws Exception {
        main = AppDriver.logIn("13800000001", "123456");
        bob = new ChatPeer("100002", MD5_123456);
        // The second peer logs in as user 100003 with that account's own digest.
        carol = new ChatPeer("100003", "c3a5d5e3db1f84500ea96e43e1d80fe1");
        main.findViewById(R.id.main_tab_three).performClick();
        AppDriver.waitFor(() -> main.findViewById(R.id.msg_add_btn) != null
                && FriendDao.getInstance().getAllContacts("100001").size() >= 2);
        main.findViewById(R.id.msg_add_btn).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.send_group_msg).performClick();
        Activity pick = AppDriver.next(main);

        pick.findViewById(R.id.line_web_btn).performClick();
        // Submitting with nobody picked is refused at once with a toast.
        assertEquals("请选择群发用户", ShadowToast.getTextOfLatestToast());
        AppDriver.tap(pick.getWindow().getDecorView(), "李护士");
        AppDriver.tap(pick.getWindow().getDecorView(), "王医生");
        pick.findViewById(R.id.line_web_btn).performClick();
        Activity sending = AppDriver.next(pick);
        assertEquals("你将发送消息给2位朋友：",
                ((TextView) sending.findViewById(R.id.group_user_num_tv)).getText().toString());

        // The main looper is idled so that the sending screen finishes its pending setup before
        // typing.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) sending.findViewById(R.id.chat_edit)).setText("明天8点开会");
        sending.findViewById(R.id.chat_send_btn).performClick();
        Activity record = AppDriver.next(sending);
        // bob.next with the sender's id takes that peer's next message from user 100001.
        assertEquals("明天8点开会", new ChatMessage(bob.next("100001").getBody()).getContent());
        assertEquals("明天8点开会", new ChatMessage(carol.next("100001").getBody()).getContent());
        RecyclerView sent = record.findViewById(R.id.recyclerView);
        // The record screen holds exactly one broadcast, laid out as one row.
        AppDriver.waitFor(() -> sent.getAdapter().getItemCount() == 1 && sent.getChildCount() == 1);
        String shown = AppDriver.describe(sent, "");
        assertTrue(shown, shown.contains("明天8点开会") && shown.contains("王医生"));

        record.findViewById(R.id.new_group_msg_send_btn).performClick();
        pick = AppDriver.next(record);
        AppDriver.tap(pick.getWindow().getDecorView(), "李护士");
        AppDriver.tap(pick.getWindow().getDecorView(), "王医生");
        pick.findViewById(R.id.line_web_btn).performClick();
        sending = AppDriver.next(pick);
        // The second broadcast sends a file; each peer's message content ends with the file name.
        AttachmentTest.pickFile(sending, "agenda.txt", "8:00 ward 3");
        AppDriver.waitFor(() -> !bob.received.isEmpty() && !carol.received.isEmpty());
        assertTrue(new ChatMessage(bob.next("100001").getBody()).getContent().endsWith("agenda.txt"));
        assertTrue(new ChatMessage(carol.next("100001").getBody()).getContent().endsWith("agenda.txt"));
    }

    /** The next push of the given type that reaches the peer from the room account 10005. */
    private JSONObject nextPush(int type) throws Exception {
        // Messages that are not the wanted push are discarded; each pass waits for one more
        // message to arrive.
        while (true) {
            AppDriver.waitFor(() -> !bob.received.isEmpty());
            Message message = bob.next();
            JSONObject body = JSON.parseObject(message.getBody());
            // A push must come from the account 10005 and carry the requested type in its JSON
            // body.
            if (message.getFrom().startsWith("10005@") && body.getIntValue("type") == type) {
                return body;
            }
        }
    }

    /** A new room of the logged-in user, made on the server (a fresh room id each run); returns its id. */
    static String addRoom(String name, String... members) throws Exception {
        // Request for the room API; fastjson writes the members varargs as a JSON array.
        JSONObject request = new JSONObject();
        request.put("accessToken", Master.getInstance().mAccessToken);
        request.put("userId", Master.getInstance().mLoginUser.getUserId());
        request.put("name", name);
        request.put("members", members);
        // The new room's id is read from the response's result object.
        return JSON.parseObject(AppDriver.post("/api/room/add.do", request.toJSONString()))
                .getJSONObject("result").getString("roomId");
    }

    /** Contacts tab, its group page, a tap on the named room: the room chat. */
    Activity openRoom(String name) {
        main.findViewById(R.id.main_tab_three).performClick();
        // The contacts tab builds its group entry asynchronously, so its view is awaited before
        // the click.
        AppDriver.waitFor(() -> main.findViewById(R.id.group) != null);
        main.findViewById(R.id.group).performClick();
        // GroupChatFragment can sit inside another fragment, so find searches the fragment tree.
        ListView rooms = ((PullToRefreshListView) find(((FragmentActivity) main).getSupportFragmentManager()
                .getFragments(), GroupChatFragment.class).getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
        // A one-element array lets the lambda record the matching index.
        int[] at = {-1};
        AppDriver.waitFor(() -> {
            for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
                Object row = rooms.getAdapter().getItem(i);
                // A row matches when its JSON form contains the quoted room name.
                if (row != null && JSON.toJSONString(row).contains("\"" + name + "\"")) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The click passes a null view, so the list's listener works from position and id alone.
        rooms.performItemClick(null, at[0], rooms.getAdapter().getItemId(at[0]));
        return AppDriver.next(main);
    }

    /**
     * Depth-first search through each fragment's child fragments, returning the first match in
     * list order, or null if none. Null entries are passed over.
     */
    static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment fragment : fragments) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
            T child = fragment == null ? null : find(fragment.getChildFragmentManager().getFragments(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    static String nextBody(MultiUserChat room) {
        // Waits up to 15 seconds in total; each nextMessage call waits at most 100 ms, and
        // messages without a body are skipped.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            Message message = room.nextMessage(100);
            if (message != null && message.getBody() != null) {
                return message.getBody();
            }
        }
        throw new AssertionError("no room message");
    }

    static List<ChatMessage> history(String roomId) {
        // Page 0 of up to 10 stored messages between the logged-in user and the room id.
        return ChatMessageDao.getInstance().getSingleChatMessages("100001", roomId, 0, 10);
    }

    /**
     * A text message (type 1) as sent by user 100002: its send time is in whole seconds and its
     * packet id is a random UUID with the dashes removed.
     */
    static String body(String text) {
        ChatMessage message = new ChatMessage();
        message.setType(1);
        message.setContent(text);
        message.setFromUserId("100002");
        message.setFromUserName("李护士");
        message.setTimeSend((int) (System.currentTimeMillis() / 1000));
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        return message.toJsonString(false);
    }
}
