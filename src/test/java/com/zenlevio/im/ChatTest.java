/*
 * Exercises the app's chat service and session handling against the running chat and API servers,
 * driving screens through AppDriver and using ChatPeer as the other user. Each test logs in as
 * alice (phone 13800000001, user 100001) through the launcher's login choice, starts the
 * CoreService that MainActivity asks for, and by default waits for it to authenticate. The tests
 * cover reconnecting after a server restart, a wrong chat password, two-way text with history and
 * a background notification, friend requests answered from the system list, a session taken over
 * by another device, and an expired token on an arbitrary API call. Singletons are cleared before
 * each test; screens, services and the peer are ended after.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import com.alibaba.fastjson.JSON;
import com.zenlevio.im.bean.ContactOrgGroup;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.bean.message.NewFriendMessage;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.ui.UserCheckedActivity;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.account.LoginHistoryActivity;
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.ui.message.NewFriendActivity;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.xmpp.CoreService;
import java.util.List;
import java.util.UUID;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Chat, friend requests and the chat session, against prosody and the API stand-in, with a plain Smack client as the other user. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Used as the chat password for bob and when alice's chat account is put back, and as the
     * password field of the direct login call.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
    private ChatPeer bob;
    /**
     * Set by logInAsAlice so tests can wait for the screens MainActivity starts next.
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

    @After
    public void tearDown() throws Exception {
        // Ends the app's screens and chat service before bob disconnects, so no late reply lands
        // in the next test.
        AppDriver.endServices();
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void afterLoginTheServiceLogsInAndComesBackAfterTheServerRestarts() throws Exception {
        CoreService chat = logInAsAlice();
        assertTrue(chat.isAuthenticated());

        // The restart drops the connection: the first wait sees the service notice the loss, and
        // the second gives reconnecting up to 40 s instead of the default 15 s.
        AppDriver.restartChatServer();
        AppDriver.waitFor(() -> !chat.isAuthenticated());
        AppDriver.waitFor(chat::isAuthenticated, 40000);
    }

    @Test
    public void aWrongChatPasswordKeepsTheServiceLoggedOut() throws Exception {
        // Only the chat server's account changes, so the API login and screens still go through
        // while the service cannot authenticate; finally restores the password for later tests.
        AppDriver.setChatPassword("100001", "not-the-password");
        try {
            // Waiting for authentication would time out here, so logInAsAlice is told not to wait.
            CoreService chat = logInAsAlice(false);
            // A plain 3 s sleep gives the service time to try; the main looper does not run during
            // it.
            Thread.sleep(3000);
            assertFalse(chat.isAuthenticated());
        } finally {
            AppDriver.setChatPassword("100001", MD5_123456);
        }
    }

    @Test
    public void textGoesBothWaysIsStoredAndShownAgainWithANotificationInTheBackground() throws Exception {
        logInAsAlice();
        bob = new ChatPeer("100002", MD5_123456);
        Activity chat = openChatWithBob();
        ((EditText) chat.findViewById(R.id.chat_edit)).setText("hello bob");
        chat.findViewById(R.id.chat_send_btn).performClick();
        // The app's body is parsed back as a ChatMessage to read its text.
        assertEquals("hello bob", new ChatMessage(bob.next().getBody()).getContent());
        // Waits until the single stored message reaches state 1.
        AppDriver.waitFor(() -> history().size() == 1 && history().get(0).getMessageState() == 1);

        bob.send("100001", reply("hi alice"));
        AppDriver.waitFor(() -> history().size() == 2);
        // With two rows stored, index 0 holds bob's reply, so the query lists the newest message
        // first.
        assertEquals("hi alice", history().get(0).getContent());

        chat.onBackPressed();
        ListView shown = openChatWithBob().findViewById(R.id.chat_content_view);
        // The reopened screen must list both messages from storage.
        AppDriver.waitFor(() -> shown.getAdapter().getCount() >= 2);

        // Every open screen is paused, stopped and forgotten, so bob's next message arrives with
        // no chat screen in front and the test expects a notification.
        AppDriver.toBackground();
        bob.send("100001", reply("are you there?"));
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("are you there?", shadowOf(posted).getContentText().toString());
    }

    @Test
    public void friendRequestsReachTheOtherSideAndAreAnswered() throws Exception {
        CoreService chat = logInAsAlice();
        // 100007 is no friend of 100001's yet: a request from a friend is dropped
        bob = new ChatPeer("100007", MD5_123456);
        Friend bobFriend = new Friend();
        bobFriend.setUserId("100007");
        // The request goes out with type 500, which bob's received body must carry.
        chat.sendNewFriendMessage("100007", NewFriendMessage.createWillSendMessage(
                Master.getInstance().mLoginUser, 500, "add me", bobFriend));
        assertEquals(500, JSON.parseObject(bob.next().getBody()).getIntValue("type"));

        LoginUser bobUser = new LoginUser();
        bobUser.setUserId("100007");
        bobUser.setNickname("bob");
        Friend alice = new Friend();
        alice.setUserId("100001");
        // Bob's own request to alice is built with bob as the sender and alice as the target.
        bob.send("100001", NewFriendMessage.createWillSendMessage(bobUser, 500, "hello from bob", alice).toJsonString());

        // Waits until a friend row with id 10001 exists under alice, then opens the last entry of
        // the main screen's message list.
        AppDriver.waitFor(() -> FriendDao.getInstance().getFriend("100001", "10001") != null);
        ListView entries = main.findViewById(R.id.message_entry_list);
        entries.performItemClick(null, entries.getCount() - 1, 0);
        Activity system = AppDriver.next(main);
        // The rows live in the refreshable view inside the pull-to-refresh wrapper.
        ListView rows = ((PullToRefreshSlideListView) system.findViewById(R.id.friendMsgRecycler)).getRefreshableView();
        // Clicks the row for 10001; if none matches, next below times out.
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItemAtPosition(i);
            if (row instanceof Friend && "10001".equals(((Friend) row).getUserId())) {
                rows.performItemClick(null, i, 0);
            }
        }
        Activity requests = AppDriver.next(system);
        assertTrue(requests instanceof NewFriendActivity);
        ListView list = requests.findViewById(R.id.new_friend_list);
        // Waits for exactly one request, then creates the list's children so the accept button can
        // be clicked.
        AppDriver.waitFor(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.accept_btn).performClick();
        // Accepting sends bob a type 501 body and stores status 2 between 100001 and 100007.
        assertEquals(501, JSON.parseObject(bob.next().getBody()).getIntValue("type"));
        assertEquals(2, FriendDao.getInstance().getFriendStatus("100001", "100007"));
    }

    @Test
    public void aSessionUsedOnAnotherDeviceAsksToLogInAgainAndTheLastUserLogsInFromHistory() throws Exception {
        logInAsAlice();
        // The same phone logs in from another serial, which the app's next launch must notice.
        AppDriver.post("/api/userLogin.do", "{\"key\":\"13800000001\",\"password\":\"" + MD5_123456
                + "\",\"serial\":\"another-device\"}");
        // Screens, services and singletons are dropped and the user-checked flag is reset, so the
        // relaunch checks the user again.
        AppDriver.killProcess();
        // With a user saved, the launcher goes to MainActivity, which then opens
        // UserCheckedActivity.
        Activity main = AppDriver.next(AppDriver.launch());
        assertTrue(main instanceof MainActivity);
        Activity checked = AppDriver.next(main);
        assertTrue(checked instanceof UserCheckedActivity);

        // Confirming leads back to the login screen and stops the chat service.
        checked.findViewById(R.id.right_btn).performClick();
        Activity login = AppDriver.next(main);
        assertTrue(login.getClass().getName(), login instanceof LoginActivity);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(CoreService.class.getName(), stopped.getComponent().getClassName());

        // The next launch opens the login history screen, where only the password is typed.
        Activity history = AppDriver.next(AppDriver.launch());
        assertTrue(history instanceof LoginHistoryActivity);
        ((EditText) history.findViewById(R.id.password_edit)).setText("123456");
        history.findViewById(R.id.login_btn).performClick();
        assertTrue(AppDriver.next(history) instanceof MainActivity);
    }

    @Test
    public void anExpiredSessionOnAnyCallLogsOutAndStopsTheChatService() throws Exception {
        logInAsAlice();
        // The token value expired is sent to an arbitrary call; both callbacks do nothing, so the
        // logout is checked through the next screen and the stopped service.
        new StringAsyncHttpClient<ContactOrgGroup>().post(Master.getInstance().getConfig().FIND_ORG_GROUP_BY_IDS,
                "{\"accessToken\":\"expired\",\"userId\":\"100001\"}", new StringAsyncHttpClient.Listener<ContactOrgGroup>() {
                    @Override
                    public void onSuccess(int statusCode, ObjectResult<ContactOrgGroup> response, String json) {
                    }

                    @Override
                    public void onFailure(int errno, String message) {
                    }
                }, ContactOrgGroup.class);
        assertTrue(AppDriver.next(main) instanceof LoginActivity);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(CoreService.class.getName(), stopped.getComponent().getClassName());
    }

    private CoreService logInAsAlice() throws Exception {
        return logInAsAlice(true);
    }

    /** Logs in on the login screen and starts the chat service that MainActivity asks for (the host's part). */
    private CoreService logInAsAlice(boolean waitForChat) throws Exception {
        // choose marks the launch as not the first one and taps the login choice.
        Activity login = AppDriver.choose(R.id.select_login_btn);
        assertTrue(login.getClass().getName(), login instanceof LoginActivity);
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText("13800000001");
        ((EditText) login.findViewById(R.id.password_edit)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        main = AppDriver.next(login);
        assertTrue(main instanceof MainActivity);

        // The host's part: the service MainActivity requested is started and made bindable;
        // waitForChat decides whether to wait for authentication.
        CoreService chat = AppDriver.startService().get();
        if (waitForChat) {
            AppDriver.waitFor(chat::isAuthenticated);
        }
        return chat;
    }

    private static Activity openChatWithBob() {
        Friend friend = new Friend();
        friend.setUserId("100002");
        friend.setNickName("bob");
        return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.FRIEND, friend));
    }

    private static List<ChatMessage> history() {
        return ChatMessageDao.getInstance().getSingleChatMessages("100001", "100002", 0, 10);
    }

    /**
     * Builds a type 1 text body from bob with its time in seconds and a fresh packet id, as the
     * app would send it.
     */
    private static String reply(String text) {
        ChatMessage message = new ChatMessage();
        message.setType(1);
        message.setContent(text);
        message.setFromUserId("100002");
        message.setFromUserName("bob");
        message.setTimeSend((int) (System.currentTimeMillis() / 1000));
        message.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        return message.toJsonString(false);
    }
}
