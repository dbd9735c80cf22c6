package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.ui.groupchat.GroupChatFragment;
import com.zenlevio.im.ui.message.MucChatActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import java.util.List;
import java.util.UUID;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs C5-C8 (group chats, rooms, broadcast) against prosody and the API stand-in, with Smack clients as the other members. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private ChatPeer bob;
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
        AppDriver.endServices();
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void roomChatGoesBothWaysIsStoredAndShownAgainWithANotificationInTheBackground() throws Exception {
        main = AppDriver.logIn("13800000001", "123456");
        String roomId = addRoom("心内科", "100002");
        Activity chat = openRoom("心内科");
        assertTrue(chat instanceof MucChatActivity);
        bob = new ChatPeer("100002", "e10adc3949ba59abbe56e057f20f883e");
        MultiUserChat room = new MultiUserChat(bob.connection, roomId + "@conference.localhost");
        room.join("李护士");

        ((EditText) chat.findViewById(R.id.chat_edit)).setText("大家好");
        chat.findViewById(R.id.chat_send_btn).performClick();
        ChatMessage sent = new ChatMessage(nextBody(room));
        assertEquals("大家好", sent.getContent());
        assertEquals("100001", sent.getFromUserId());
        AppDriver.waitFor(() -> history(roomId).size() == 1 && history(roomId).get(0).getMessageState() == 1);

        room.sendMessage(body("收到"));
        AppDriver.waitFor(() -> history(roomId).size() == 2);
        ListView shown = chat.findViewById(R.id.chat_content_view);
        AppDriver.waitFor(() -> shown.getAdapter().getCount() >= 2);

        chat.onBackPressed();
        ListView again = openRoom("心内科").findViewById(R.id.chat_content_view);
        AppDriver.waitFor(() -> again.getAdapter().getCount() >= 2);

        AppDriver.toBackground();
        room.sendMessage(body("在吗?"));
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("在吗?", shadowOf(posted).getContentText().toString());
    }

    /** A new room of the logged-in user, made on the server (a fresh room id each run); returns its id. */
    static String addRoom(String name, String... members) throws Exception {
        JSONObject request = new JSONObject();
        request.put("accessToken", Master.getInstance().mAccessToken);
        request.put("userId", Master.getInstance().mLoginUser.getUserId());
        request.put("name", name);
        request.put("members", members);
        return JSON.parseObject(AppDriver.post("/api/room/add.do", request.toJSONString()))
                .getJSONObject("result").getString("roomId");
    }

    /** Contacts tab, its group page, a tap on the named room: the room chat. */
    Activity openRoom(String name) {
        main.findViewById(R.id.main_tab_three).performClick();
        AppDriver.waitFor(() -> main.findViewById(R.id.group) != null);
        main.findViewById(R.id.group).performClick();
        ListView rooms = ((PullToRefreshListView) find(((FragmentActivity) main).getSupportFragmentManager()
                .getFragments(), GroupChatFragment.class).getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
        int[] at = {-1};
        AppDriver.waitFor(() -> {
            for (int i = 0; i < rooms.getAdapter().getCount(); i++) {
                Object row = rooms.getAdapter().getItem(i);
                if (row != null && JSON.toJSONString(row).contains("\"" + name + "\"")) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        rooms.performItemClick(null, at[0], rooms.getAdapter().getItemId(at[0]));
        return AppDriver.next(main);
    }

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
        return ChatMessageDao.getInstance().getSingleChatMessages("100001", roomId, 0, 10);
    }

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
