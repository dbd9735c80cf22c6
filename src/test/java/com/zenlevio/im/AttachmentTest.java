/*
 * Runs the chat screen's attachment paths end to end under Robolectric, with a ChatPeer logged in
 * as user 100002 on the other side. Servers start once for the class, while each test begins from
 * cleared singletons and ends by closing the app's screens and services, then the peer. One test
 * writes a file to external storage, picks it through the more panel's file browser, checks the
 * peer's body and the served bytes, then checks that an incoming type 2 message renders as an
 * image. The other test ends the session first, so the upload fails, then checks that a too-short
 * voice take stores nothing.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.message.ChatMessage;
import com.zenlevio.im.db.dao.ChatMessageDao;
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.util.DeviceInfoUtil;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Attachments from the chat's "more" panel, uploaded to the stand-in and sent over prosody. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
    /**
     * Used as bob's chat password and as the password field of the direct login call in the
     * refused-upload test.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
    /**
     * Only tests that need the other side create it; tearDown closes it when it is set.
     */
    private ChatPeer bob;

    @Before
    public void newProcess() {
        // Robolectric keeps the app's static singletons between tests, so they are dropped before
        // each one.
        AppDriver.newProcess();
    }

    @BeforeClass
    public static void servers() {
        // AppDriver keeps both servers for the rest of the JVM, so later test classes reuse them.
        AppDriver.servers();
    }

    @After
    public void tearDown() throws Exception {
        // The app's screens and chat service end first, letting a login still under way settle,
        // and only then is bob disconnected.
        AppDriver.endServices();
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void aPickedFileIsUploadedSentFetchedByThePeerAndShownAgain() throws Exception {
        AppDriver.logIn("13800000001", "123456");
        bob = new ChatPeer("100002", MD5_123456);
        Activity chat = openChatWithBob();
        pickFile(chat, "report.txt", "ward round at 8");

        // Smack fills received on its own thread; waitFor keeps running the main looper, so the
        // app's upload and send go on meanwhile.
        AppDriver.waitFor(() -> !bob.received.isEmpty());
        ChatMessage received = new ChatMessage(bob.next().getBody());
        assertEquals(9, received.getType());
        // The content URL is opened straight from the JVM, so the test reads exactly what the
        // server stored for the upload.
        try (InputStream in = new URL(received.getContent()).openStream()) {
            assertEquals("ward round at 8", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // getFilePath can be null before the row is complete; String.valueOf turns it into "null",
        // so endsWith is false instead of throwing.
        AppDriver.waitFor(() -> String.valueOf(history().get(0).getFilePath()).endsWith("report.txt")
                && history().get(0).getMessageState() == 1);

        chat.onBackPressed();
        // Reopening builds a new ChatActivity, so the row seen here comes from stored history, not
        // from the screen that sent it.
        ListView shown = openChatWithBob().findViewById(R.id.chat_content_view);
        AppDriver.waitFor(() -> shown.getAdapter().getCount() >= 1);
        // ListView children are not laid out by themselves here; populateItems creates them so
        // describe can read their texts.
        shadowOf(shown).populateItems();
        assertTrue(AppDriver.describe(shown, "").contains("report.txt"));

        // The row count before bob's picture arrives lets the wait below detect the new row.
        int rows = shown.getAdapter().getCount();
        ChatMessage picture = new ChatMessage();
        picture.setType(2);
        // The uploaded file's URL serves as the picture's content; the send time is in seconds,
        // cast to int.
        picture.setContent(received.getContent());
        picture.setFromUserId("100002");
        picture.setTimeSend((int) (System.currentTimeMillis() / 1000));
        // A fresh packet id per message: a UUID without its four dashes, 32 hex characters.
        picture.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        bob.send("100001", picture.toJsonString(false));
        AppDriver.waitFor(() -> shown.getAdapter().getCount() > rows);
        shadowOf(shown).populateItems();
        // After populateItems the last child is the row for the newest message.
        View row = shown.getChildAt(shown.getChildCount() - 1);
        assertEquals("a picture shows as a picture", View.VISIBLE, row.findViewById(R.id.chat_image_iv).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chat_content_tv).getVisibility());
    }

    @Test
    public void aRefusedUploadMarksTheMessageFailedAndAShortVoiceTakeSendsNothing() throws Exception {
        AppDriver.logIn("13800000001", "123456");
        Activity chat = openChatWithBob();
        // a new login of this device ends the chat's session: the upload servlet takes no file from it
        AppDriver.post("/api/userLogin.do", "{\"key\":\"13800000001\",\"password\":\"" + MD5_123456
                + "\",\"serial\":\"" + DeviceInfoUtil.getDeviceId(chat) + "\"}");
        // The pick comes after the session changed, so the test waits for the stored message to
        // reach state 2, which its name calls failed.
        pickFile(chat, "scan.txt", "x");
        AppDriver.waitFor(() -> String.valueOf(history().get(0).getFilePath()).endsWith("scan.txt")
                && history().get(0).getMessageState() == 2);
        // The voice take below must leave this count unchanged.
        int stored = history().size();

        chat.findViewById(R.id.chat_voice_btn).performClick();
        long now = SystemClock.uptimeMillis();
        View record = chat.findViewById(R.id.chat_record_btn);
        // DOWN and UP 100 ms apart at the same point make a take short enough for the app to
        // answer with its short-record toast.
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(chat.getString(R.string.chat_bottom_record_short), ShadowToast.getTextOfLatestToast());
        assertEquals(stored, history().size());
    }

    /** More -> file -> the file's row in the file browser. */
    static void pickFile(Activity chat, String name, String text) throws Exception {
        // With the permission granted the browser can list external storage; idle runs pending
        // main-looper work before the panel opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        chat.findViewById(R.id.chat_more_btn).performClick();
        chat.findViewById(R.id.chat_more_file).performClick();
        Activity files = AppDriver.next(chat);
        ListView list = files.findViewById(R.id.file_list);
        // Clicks the row whose File has the name, passing a null view and the position as id; if
        // no row matches nothing is clicked and later waits time out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Only id and nickname are set on the Friend; starting through AppDriver lets endServices end
     * this screen too.
     */
    private static Activity openChatWithBob() {
        Friend friend = new Friend();
        friend.setUserId("100002");
        friend.setNickName("bob");
        return AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.FRIEND, friend));
    }

    /**
     * Queried again on each call, so waits see newly stored rows.
     */
    private static List<ChatMessage> history() {
        return ChatMessageDao.getInstance().getSingleChatMessages("100001", "100002", 0, 10);
    }
}
