/*
 * Robolectric tests that drive the app's circle screens. Each test logs in through mySpace to
 * reach the user's space, acts through its menu, grids and dialogs, and polls with
 * AppDriver.waitFor because lists fill in asynchronously. The picture test also reads the server's
 * stored post to check what was uploaded. AppDriver.servers runs once for the class, newProcess
 * before each test and endServices after it. Bimp.tempSelectBitmap is static state that the
 * picture sender reads, so it is emptied after every test.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;
import com.zenlevio.im.ui.circle.BusinessCircleActivity;
import com.zenlevio.im.ui.circle.PMsgDetailActivity;
import com.zenlevio.im.ui.circle.SendShuoshuoActivity;
import com.zenlevio.im.util.CameraUtil;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Posting to the circle, one user's space and the hot feed, and a post's video. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
    /**
     * Set by mySpace to the activity that follows login, and read by its wait condition.
     */
    private AppCompatActivity main;

    @Before
    public void newProcess() {
        AppDriver.newProcess();
    }

    @BeforeClass
    public static void servers() {
        AppDriver.servers();
    }

    @After
    public void endServices() {
        AppDriver.endServices();
        // The picked-picture list is static, so without this a later test's sender would start
        // with this test's pictures.
        Bimp.tempSelectBitmap.clear();
    }

    @Test
    public void aTextPostIsSentFromMySpaceAndShownThereAndAnEmptyOneIsNot() {
        Activity space = mySpace("13800000040");
        AppDriver.waitFor(() -> cells(space).contains("今天值班"));

        // Menu item 0 opens the text-only sender, which hides the picture picker; releasing with
        // no text must leave the sender open.
        Activity send = openSender(space, 0);
        assertEquals(View.GONE, send.findViewById(R.id.select_img_layout).getVisibility());
        send.findViewById(R.id.release_btn).performClick();
        assertFalse(send.isFinishing());

        ((EditText) send.findViewById(R.id.text_edit)).setText("查房结束");
        send.findViewById(R.id.release_btn).performClick();
        AppDriver.waitFor(send::isFinishing);
        // Robolectric does not pass the finished sender's result back to the space on its own, so
        // it is handed over here, which triggers the success toast and the reload.
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        shadowOf(space).receiveResult(new Intent(space, SendShuoshuoActivity.class), Activity.RESULT_OK,
                shadowOf(send).getResultIntent());
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
        // startsWith checks that the new post is the first cell of the grid.
        AppDriver.waitFor(() -> cells(space).startsWith("查房结束"));
    }

    @Test
    public void aPicturePostUploadsTheKeptPicturesOnlyInTheOrderPicked() throws Exception {
        // Permissions are granted up front for the camera and album steps of the sender.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity space = mySpace("13800000041");
        Activity send = openSender(space, 1);
        GridView grid = send.findViewById(R.id.grid_view);
        // populateItems lays out the adapter's cells so getChildAt returns views that can be
        // clicked.
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Dialog item 0 is the camera choice; its started intent carries the EXTRA_OUTPUT
        // location, where a 40x40 PNG is written before RESULT_OK is returned.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(send).getNextStartedActivityForResult().intent;
        File shot = new File(CameraUtil.getImagePathFromUri(send, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shot.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, new Intent());
        shadowOf(grid).populateItems();
        // Cell 1 is clicked here, after one picture, and dialog item 1 is taken as the album
        // choice.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent album = shadowOf(send).getNextStartedActivityForResult().intent;
        // Each size depends on the list length at the time: with the camera picture already in the
        // list, a.png is 80-16*1=64, b.png 48 and c.png 32 pixels wide.
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            ImageItem item = new ImageItem();
            item.setImagePath(picture(name, 80 - 16 * Bimp.tempSelectBitmap.size()).getPath());
            Bimp.tempSelectBitmap.add(item);
        }
        shadowOf(send).receiveResult(album, Activity.RESULT_OK, new Intent());
        shadowOf(grid).populateItems();
        // There are four pictures in the list at this point, and the adapter reports 5 cells.
        assertEquals(5, grid.getAdapter().getCount());

        // Cell 1 holds a.png; dialog item 1 drops it, so the list goes from 4 to 3 and b.png moves
        // to index 1.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(3, Bimp.tempSelectBitmap.size());
        assertTrue(Bimp.tempSelectBitmap.get(1).getImagePath().endsWith("b.png"));

        send.findViewById(R.id.release_btn).performClick();
        // The wait limit is raised to 30000 ms because the images are uploaded before the sender
        // finishes.
        AppDriver.waitFor(send::isFinishing, 30000);
        // The user's own posts are read from the server, newest first, using the session token;
        // 100041 is the id the test expects for this account.
        String posts = AppDriver.post("/api/b/circle/msg/user.do", "{\"accessToken\":\"" + Master.getInstance().mAccessToken
                + "\",\"userId\":\"100041\",\"toUserId\":\"100041\",\"pageIndex\":\"0\",\"pageSize\":\"20\"}");
        String newest = com.alibaba.fastjson.JSON.parseObject(posts).getJSONArray("result").getJSONObject(0).toJSONString();
        // A picture post is stored with type 2, and the post JSON is the failure message.
        assertTrue(newest, newest.contains("\"type\":2"));
        com.alibaba.fastjson.JSONArray images = com.alibaba.fastjson.JSON.parseObject(newest).getJSONObject("body").getJSONArray("images");
        assertEquals(3, images.size());
        // Every picture is a square of a distinct size, so each image's width shows which picture
        // it is and its upload order.
        assertEquals("the camera's (40 wide) first", 40, javax.imageio.ImageIO.read(new java.net.URL(images.getJSONObject(0).getString("oUrl"))).getWidth());
        assertEquals("b (48 wide) before c (32)", 48, javax.imageio.ImageIO.read(new java.net.URL(images.getJSONObject(1).getString("oUrl"))).getWidth());
        assertEquals(32, javax.imageio.ImageIO.read(new java.net.URL(images.getJSONObject(2).getString("oUrl"))).getWidth());
    }

    @Test
    public void theHotFeedLeadsToAPostAndItsVideoPlaysFullScreen() {
        Activity space = mySpace("13800000040");
        space.findViewById(R.id.more_btn).performClick();
        // Item 2 of the space's menu opens the hot feed, whose first cell should read as the video
        // post with 7 likes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppCompatActivity hot = (AppCompatActivity) AppDriver.next(space);
        AppDriver.waitFor(() -> cells(hot).startsWith("查房视频 7"));

        GridView grid = gridOf(hot).getRefreshableView();
        shadowOf(grid).populateItems();
        // The adapter's own item id is passed because the click handler may use it to pick the
        // post.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        Activity detail = AppDriver.next(hot);
        assertTrue(detail instanceof PMsgDetailActivity);
        assertEquals("7人赞过", ((TextView) detail.findViewById(R.id.praise_tv)).getText().toString());
        detail.findViewById(R.id.play_btn).performClick();
        Activity play = AppDriver.next(detail);
        assertTrue(play instanceof FullPlayActivity);
        // The player adds its VideoView as the first child of the root layout.
        VideoView video = (VideoView) ((RelativeLayout) play.findViewById(R.id.root)).getChildAt(0);
        assertEquals("http://127.0.0.1/v.mp4", shadowOf(video).getVideoPath());

        // When it is started with no extras, the full-screen player finishes at once.
        Activity bare = AppDriver.start(new Intent(play, FullPlayActivity.class));
        assertTrue(bare.isFinishing());
    }

    @Test
    public void aTextPostHasNoPlayButton() {
        Activity space = mySpace("13800000040");
        AppDriver.waitFor(() -> cells(space).contains("今天值班"));
        GridView grid = gridOf(space).getRefreshableView();
        shadowOf(grid).populateItems();
        // The last cell is opened; its detail shows 2 likes and hides the play button.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getChildAt(last), last, grid.getAdapter().getItemId(last));
        Activity detail = AppDriver.next(space);
        assertEquals("2人赞过", ((TextView) detail.findViewById(R.id.praise_tv)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.play_btn).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in (password 123456), then 我的 -> header -> 我的空间. */
    private Activity mySpace(String telephone) {
        // The login entry is chosen on the start screen; every account uses the same password.
        Activity login = AppDriver.choose(R.id.select_login_btn);
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(telephone);
        ((EditText) login.findViewById(R.id.password_edit)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        main = (AppCompatActivity) AppDriver.next(login);
        ((RadioButton) main.findViewById(R.id.main_tab_five)).performClick();
        // The fifth tab's content is built asynchronously, so info_btn can be missing or hidden
        // for a while.
        AppDriver.waitFor(() -> main.findViewById(R.id.info_btn) != null && main.findViewById(R.id.info_btn).isShown());
        main.findViewById(R.id.info_btn).performClick();
        Activity home = AppDriver.next(main);
        home.findViewById(R.id.my_space).performClick();
        Activity space = AppDriver.next(home);
        assertTrue(space instanceof BusinessCircleActivity);
        return space;
    }

    /** 发表文字 (0) or 发表图片 (1) from the space's menu. */
    private static Activity openSender(Activity space, int item) {
        space.findViewById(R.id.more_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Activity send = AppDriver.next(space);
        assertTrue(send instanceof SendShuoshuoActivity);
        return send;
    }

    /**
     * Returns the space's own grid, or, when that is missing or hidden, the first fragment grid
     * with the other id; if neither is found it returns what the activity lookup gave, which may
     * be null or hidden.
     */
    private static PullToRefreshGridView gridOf(Activity activity) {
        PullToRefreshGridView grid = activity.findViewById(R.id.circle_grid_view);
        if (grid == null || !grid.isShown()) {
            for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.getView() != null && fragment.getView().findViewById(R.id.pull_refresh_grid_view) != null) {
                    return fragment.getView().findViewById(R.id.pull_refresh_grid_view);
                }
            }
        }
        return grid;
    }

    /** The grid's cells as "text praise", one a line. */
    private static String cells(Activity activity) {
        // An empty result lets waitFor conditions simply fail and retry while no grid exists yet.
        PullToRefreshGridView pull = gridOf(activity);
        if (pull == null) {
            return "";
        }
        GridView grid = pull.getRefreshableView();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each cell is built fresh from the adapter, with no recycled view, so the text does
            // not depend on which cells are laid out.
            View cell = grid.getAdapter().getView(i, null, grid);
            sb.append(((TextView) cell.findViewById(R.id.nick_name_tv)).getText()).append(' ')
                    .append(((TextView) cell.findViewById(R.id.praise_tv)).getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Writes a size-by-size PNG into the app's cache directory; the width later tells the pictures
     * apart.
     */
    private static File picture(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
