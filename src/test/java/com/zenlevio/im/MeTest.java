/*
 * Robolectric tests cover the 我的 tab and the screens it leads to: profile editing, avatar upload,
 * settings and logout, the about and download screens, feedback, the QR card and scanner, the
 * wallet, pay receipts, and the 导航 tab with its web bridge and anonymity form. Each test logs in
 * through the login screen with logIn or meTab. That stores the main activity in the main field,
 * which the other helpers read, so one of the two must run first. Results are checked in three
 * ways: by toasts, by the screens started next, and by calling the API server directly with the
 * session's token (post, profile, feedbacks). Helpers at the end pick an avatar, run the scanner,
 * decode QR bitmaps and read wallet rows.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zenlevio.im.ui.drag.DragUserActivity;
import com.zenlevio.im.ui.ScanActivity;
import com.zenlevio.im.ui.TwoDimensionCodeActivity;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.anonymity.AnonymityActivity;
import com.zenlevio.im.ui.me.AboutActivity;
import com.zenlevio.im.ui.me.BasicInfoEditActivity;
import com.zenlevio.im.ui.me.MyInfoActivity;
import com.zenlevio.im.ui.me.NavigationFragment;
import com.zenlevio.im.ui.me.ReportProblem;
import com.zenlevio.im.ui.me.SelfInfoActivity;
import com.zenlevio.im.ui.me.SettingActivity;
import com.zenlevio.im.ui.money.CoinXchangeActivity;
import com.zenlevio.im.ui.money.MyMoney;
import com.zenlevio.im.ui.pay.PayActivity;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.downloader.ApkDownActivity;
import com.zenlevio.im.xmpp.CoreService;
import com.zxing.qrcode.CaptureActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's 我的 and 导航 tabs, against the API stand-in and prosody. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * Null until logIn runs; every helper that clicks tabs or reads started activities uses it.
     */
    private AppCompatActivity main;
    /**
     * JUnit makes a new instance for each test, so this flag starts false each time and lets
     * scanFromContactsTab start the chat service once per test.
     */
    private boolean scanServiceStarted;

    @Before
    public void newProcess() {
        // Each test starts from a new app process set up by AppDriver.
        AppDriver.newProcess();
    }

    @BeforeClass
    public static void servers() {
        // Servers are started once for the whole class.
        AppDriver.servers();
    }

    @After
    public void endServices() {
        // Services started by a test are stopped after it.
        AppDriver.endServices();
    }

    @Test
    public void meTabShowsTheProfileAndANewAvatarIsUploadedAndServed() throws Exception {
        // The 我的 tab must show this user's nickname and duty as loaded at login.
        View me = meTab("13800000041");
        assertEquals("刘护士", text(me, R.id.nick_name_tv));
        assertEquals("护师", text(me, R.id.zw_tv));

        // The first upload must succeed, and the picture must then be readable from the server
        // under the path for user 100041.
        pickAvatar(me);
        waitForToast("头像上传成功");
        try (InputStream in = new URL("http://127.0.0.1:" + AppDriver.api().port() + "/avatar/t/41/100041.jpg").openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        // The upload URL is pointed at a servlet name the server lacks, to force the failure
        // toast. The finally block restores it even if the wait fails.
        String upload = Master.getInstance().getConfig().AVATAR_UPLOAD_URL;
        Master.getInstance().getConfig().AVATAR_UPLOAD_URL = upload.replace("UploadAvatarServlet", "Gone");
        try {
            pickAvatar(me);
            waitForToast("头像上传失败");
        } finally {
            Master.getInstance().getConfig().AVATAR_UPLOAD_URL = upload;
        }
    }

    @Test
    public void ownProfileIsEditedOnBothScreensAndABlankNicknameKeepsTheName() {
        View me = meTab("13800000040");
        // Edits on the self-info screen are saved with line_web_btn and checked by reopening the
        // screen, which shows the server values.
        me.findViewById(R.id.self_info_rl).performClick();
        Activity self = AppDriver.next(main);
        assertTrue(self instanceof SelfInfoActivity);
        // The duty field is polled until the server values have loaded, and only then are the
        // others read.
        AppDriver.waitFor(() -> "科主任".equals(text(self, R.id.zw_edit)));
        assertEquals("协和医学院", text(self, R.id.xx_edit));
        ((EditText) self.findViewById(R.id.zw_edit)).setText("副院长");
        ((EditText) self.findViewById(R.id.xx_edit)).setText("北京医学院");
        self.findViewById(R.id.line_web_btn).performClick();
        waitForToast("保存用户信息成功");
        AppDriver.waitFor(self::isFinishing);
        me.findViewById(R.id.self_info_rl).performClick();
        Activity reopened = AppDriver.next(main);
        AppDriver.waitFor(() -> "副院长".equals(text(reopened, R.id.zw_edit)));
        assertEquals("北京医学院", text(reopened, R.id.xx_edit));

        me.findViewById(R.id.info_btn).performClick();
        Activity home = AppDriver.next(main);
        home.findViewById(R.id.user_info).performClick();
        Activity edit = AppDriver.next(home);
        assertTrue(edit instanceof BasicInfoEditActivity);
        ((EditText) edit.findViewById(R.id.name_edit)).setText("   ");
        edit.onBackPressed();
        assertEquals("陈医生", Master.getInstance().mLoginUser.getNickname());

        home.findViewById(R.id.user_info).performClick();
        Activity again = AppDriver.next(home);
        ((EditText) again.findViewById(R.id.name_edit)).setText("陈主任");
        again.onBackPressed();
        AppDriver.waitFor(() -> profile("100040").contains("\"nickname\":\"陈主任\""));
        assertTrue(profile("100040").contains("\"duty\":\"副院长\""));
        AppDriver.waitFor(() -> "陈主任".equals(Master.getInstance().mLoginUser.getNickname()));
    }

    @Test
    public void myHomeOpensFromTheHeaderBackReturnsAndSettingsLogOut() throws Exception {
        View me = meTab("13800000041");
        // Renaming on the server before home opens shows that home fetches the current name. The
        // rename is then undone, and the name back on the tab stays as loaded at login.
        renameOnTheServer("刘护士长");
        me.findViewById(R.id.info_btn).performClick();
        Activity home = AppDriver.next(main);
        assertTrue(home instanceof MyInfoActivity);
        AppDriver.waitFor(() -> "刘护士长".equals(text(home, R.id.nick_name_tv)));
        renameOnTheServer("刘护士");
        // Back only finishes home and starts no other screen.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());

        me.findViewById(R.id.setting_rl).performClick();
        Activity setting = AppDriver.next(main);
        assertTrue(setting instanceof SettingActivity);
        setting.findViewById(R.id.logout_btn).performClick();
        // The negative button keeps settings open, and only the positive one logs out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(setting.isFinishing());
        setting.findViewById(R.id.logout_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logging out returns to the login screen and clears the stored telephone to an empty
        // string.
        assertTrue(AppDriver.next(main) instanceof LoginActivity);
        assertEquals("", UserSp.getInstance(RuntimeEnvironment.getApplication()).getTelephone(""));
    }

    @Test
    public void aboutFindsTheNewVersionAndDownloadsItFromTheServer() {
        View me = meTab("13800000040");
        me.findViewById(R.id.setting_rl).performClick();
        Activity setting = AppDriver.next(main);
        setting.findViewById(R.id.about_rl).performClick();
        Activity about = AppDriver.next(setting);
        assertTrue(about instanceof AboutActivity);
        // The shown version must end in " 1.0". The report_a_problem control here opens a dialog
        // whose ok starts the download screen.
        assertTrue(text(about, R.id.version_tv).endsWith(" 1.0"));
        about.findViewById(R.id.report_a_problem).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getWindow().findViewById(R.id.ok).performClick();
        Activity down = AppDriver.next(about);
        assertTrue(down instanceof ApkDownActivity);
        // The download screen must finish fetching from the server and show 下载完成.
        AppDriver.waitFor(() -> "下载完成".equals(text(down, R.id.progress_tv)));
    }

    @Test
    public void feedbackIsSentAndABlankOneIsNot() {
        View me = meTab("13800000040");
        me.findViewById(R.id.setting_rl).performClick();
        Activity setting = AppDriver.next(main);
        setting.findViewById(R.id.report_problem_rl).performClick();
        Activity report = AppDriver.next(setting);
        assertTrue(report instanceof ReportProblem);
        // The count taken before lets the new record be found at index before.
        int before = AppDriver.api().feedbacks().size();
        // An empty submit only shows a toast and stores nothing.
        report.findViewById(R.id.ok).performClick();
        waitForToast("请输入您的意见或问题");

        ((EditText) report.findViewById(R.id.edit)).setText("通讯录加载慢");
        report.findViewById(R.id.ok).performClick();
        waitForToast("提交成功，感谢您的反馈");
        assertTrue(report.isFinishing());
        assertEquals(before + 1, AppDriver.api().feedbacks().size());
        assertEquals("通讯录加载慢", AppDriver.api().feedbacks().get(before).getString("content"));
    }

    @Test
    public void theQrCardCarriesTheAddFriendLinkAndTheScannerOpensWhatItReads() throws Exception {
        View me = meTab("13800000041");
        me.findViewById(R.id.code_btn).performClick();
        Activity card = AppDriver.next(main);
        assertTrue(card instanceof TwoDimensionCodeActivity);
        assertEquals("刘护士", text(card, R.id.name));
        // The QR image is decoded from the ImageView. It must equal URL_QCODE followed by the
        // Base64 of the add-friend path for this telephone.
        String link = decodeQr(((BitmapDrawable) ((ImageView) card.findViewById(R.id.two_code)).getDrawable()).getBitmap());
        assertEquals(Master.getInstance().getConfig().URL_QCODE
                + com.zenlevio.im.util.Base64.encode("friends/13800000041/add.do".getBytes()), link);

        // Three scans cover three cases. A plain link is opened with ACTION_VIEW as is; a Base64
        // text is decoded first and the decoded URL is opened; a cancelled scan starts nothing. In
        // all three cases ScanActivity finishes.
        Activity scan = scanFromContactsTab();
        answerScanner(scan, Activity.RESULT_OK, new Intent().putExtra("resultString", link));
        Intent view = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());
        assertTrue(scan.isFinishing());

        Activity encoded = scanFromContactsTab();
        answerScanner(encoded, Activity.RESULT_OK,
                new Intent().putExtra("resultString", com.zenlevio.im.util.Base64.encode("http://example.com/x".getBytes())));
        assertEquals("http://example.com/x", shadowOf(encoded).getNextStartedActivity().getDataString());

        Activity cancelled = scanFromContactsTab();
        answerScanner(cancelled, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void navigationTabRunsItsPageBridgeAndFallsBackToTheTileMenuThatLeadsToAnonymity() {
        logIn("13800000041");
        ((RadioButton) main.findViewById(R.id.main_tab_two)).performClick();
        AppDriver.waitFor(() -> AppDriver.shown(main) instanceof NavigationFragment);
        WebView web = AppDriver.shown(main).getView().findViewById(R.id.web_view);
        // The navigation page URL carries the user id 100041 and rt=2.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/wap/navigation/100041?rt=2"));
        // The page's bridge is registered under the name "activity".
        NavigationFragment.JsInterface bridge = (NavigationFragment.JsInterface) shadowOf(web).getJavascriptInterface("activity");
        // sortPage(false, "undefined") only toasts 数据异常. sortPage(true, "2") opens
        // DragUserActivity with the int extra orgId 2.
        bridge.sortPage(false, "undefined");
        waitForToast("数据异常");
        bridge.sortPage(true, "2");
        Activity drag = AppDriver.next(main);
        assertTrue(drag instanceof DragUserActivity);
        assertEquals(2, drag.getIntent().getIntExtra("orgId", 0));

        // Error -2 is reported for the loaded URL; the fragment then hides the web view and shows
        // the tile menu containing making_friends.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
        AppDriver.waitFor(() -> AppDriver.shown(main).getView().findViewById(R.id.making_friends) != null);
        assertEquals(View.GONE, web.getVisibility());
        AppDriver.shown(main).getView().findViewById(R.id.making_friends).performClick();
        Activity anonymity = AppDriver.next(main);
        assertTrue(anonymity instanceof AnonymityActivity);

        // An empty form is refused until a nickname is entered.
        anonymity.findViewById(R.id.submit).performClick();
        assertEquals("请输入匿名昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) anonymity.findViewById(R.id.name)).setText("小鱼");
        ((EditText) anonymity.findViewById(R.id.age)).setText("30");
        anonymity.findViewById(R.id.sex).performClick();
        // Item 1 is picked in the sex dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        anonymity.findViewById(R.id.area).performClick();
        // The area picker is answered with county, city and province ids.
        shadowOf(anonymity).receiveResult(shadowOf(anonymity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("county_id", 110101).putExtra("city_id", 110100).putExtra("province_id", 110000));
        // The picker request is cleared so that it is not mistaken for a screen started later.
        shadowOf(anonymity).clearNextStartedActivities();
        anonymity.findViewById(R.id.submit).performClick();
        waitForToast("保存成功");
        assertTrue(anonymity.isFinishing());
        // The server must report the user as anonymous: 1 once the form is saved.
        String found = post("/api/user/finduserbykey.do", "\"key\":\"13800000041\"");
        assertTrue(found, found.contains("\"anonymous\":1"));

        // After anonymity is saved, a second tap on making_friends must start nothing within two
        // seconds. The waitFor on the clock serves as a pause that keeps AppDriver's wait loop
        // running.
        AppDriver.shown(main).getView().findViewById(R.id.making_friends).performClick();
        long end = System.currentTimeMillis() + 2000;
        AppDriver.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void walletShowsTheCoinsExchangesThemAndListsBothRecords() {
        View me = meTab("13800000040");
        me.findViewById(R.id.info_btn).performClick();
        Activity home = AppDriver.next(main);
        home.findViewById(R.id.my_money).performClick();
        Activity wallet = AppDriver.next(home);
        assertTrue(wallet instanceof MyMoney);
        // The wallet shows 15 coins once loaded.
        AppDriver.waitFor(() -> "15".equals(text(wallet, R.id.money1)));

        wallet.findViewById(R.id.exchange).performClick();
        Activity exchange = AppDriver.next(wallet);
        assertTrue(exchange instanceof CoinXchangeActivity);
        exchange.findViewById(R.id.exchange).performClick();
        assertEquals("请输入兑换数量", ShadowToast.getTextOfLatestToast());
        EditText count = exchange.findViewById(R.id.exchange_count);
        // Typing 99 is cut down to 15, the balance shown in the wallet.
        count.setText("99");
        assertEquals("15", count.getText().toString());
        count.setText("5");
        exchange.findViewById(R.id.exchange).performClick();
        waitForToast("兑换成功");
        assertTrue(exchange.isFinishing());

        wallet.findViewById(R.id.money_detail).performClick();
        AppCompatActivity records = (AppCompatActivity) AppDriver.next(wallet);
        // The blue tab must list three records and the yellow tab one. The first blue row is the
        // −5 from the exchange just made.
        AppDriver.waitFor(() -> rows(records, "BlueCoinlistFragment").size() == 3
                && rows(records, "YellowCoinlistFragment").size() == 1);
        assertEquals("-5蓝币", rows(records, "BlueCoinlistFragment").get(0).get(R.id.coinCount));
        assertEquals("发布微博", rows(records, "BlueCoinlistFragment").get(1).get(R.id.action));
        assertEquals("便利店 支付 12.50 元", rows(records, "YellowCoinlistFragment").get(0).get(R.id.info));
    }

    @Test
    public void aPayPushFromTheSystemAccountOpensTheReceiptAndTheSameFromAUserDoesNot() throws Exception {
        logIn("13800000041");
        // The chat service must be authenticated before the pay push, or there would be no
        // connection to deliver it.
        CoreService chat = AppDriver.startService().get();
        AppDriver.waitFor(chat::isAuthenticated);
        // A pay push from the server for user 100041 opens the receipt screen with the shop, the
        // amount and an order number starting with B.
        AppDriver.api().pay(100041, "食堂", "12.50", "2024-01-01");
        Activity receipt = AppDriver.next(main);
        assertTrue(receipt instanceof PayActivity);
        assertEquals("12.50 元", text(receipt, R.id.pay_money));
        assertEquals("商店名称：食堂", text(receipt, R.id.shop_name));
        assertTrue(text(receipt, R.id.pay_order).startsWith("支付订单：B"));

        // The same type 5100 message, sent by user 100040 instead of the system account, must
        // start nothing within three seconds.
        ChatPeer peer = new ChatPeer("100040", "e14fcd72fc01736928c70c08a0328de5");
        try {
            // The content field is itself a JSON string, which is why its quotes are escaped
            // twice.
            peer.send("100041", "{\"type\":5100,\"content\":\"{\\\"balance\\\":\\\"1.00\\\"}\"}");
            long end = System.currentTimeMillis() + 3000;
            AppDriver.waitFor(() -> System.currentTimeMillis() > end);
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            peer.close();
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in with the telephone (password 123456) and shows the 我的 tab; returns its view. */
    private View meTab(String telephone) {
        logIn(telephone);
        ((RadioButton) main.findViewById(R.id.main_tab_five)).performClick();
        // The tab is recognised by its fragment's simple class name.
        AppDriver.waitFor(() -> AppDriver.shown(main) != null && AppDriver.shown(main).getClass().getSimpleName().equals("MeFragment"));
        return AppDriver.shown(main).getView();
    }

    private void logIn(String telephone) {
        // The test starts at the login screen, reached through select_login_btn, and uses the
        // password 123456 for every account.
        Activity login = AppDriver.choose(R.id.select_login_btn);
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(telephone);
        ((EditText) login.findViewById(R.id.password_edit)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        main = (AppCompatActivity) AppDriver.next(login);
    }

    /** Taps the avatar, picks 相册 and answers the picker with a new picture. */
    private void pickAvatar(View me) throws Exception {
        // Permissions are granted first so that tapping the avatar goes straight to the source
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        me.findViewById(R.id.avatar_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The picker request started by the app is taken so it can be answered below.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        // A 400×400 bitmap of one solid colour is written as a PNG to the cache directory, and its
        // file URI is returned as the picked image.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2080c0);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Toasts are reset so that waitForToast cannot match a toast left by an earlier upload.
        ShadowToast.reset();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    /** The 通讯录 tab's 扫一扫 (in its add menu): the ScanActivity it opens. */
    private Activity scanFromContactsTab() {
        // The chat service is started only on the first scan of a test.
        if (!scanServiceStarted) {
            AppDriver.startService();
            scanServiceStarted = true;
        }
        ((RadioButton) main.findViewById(R.id.main_tab_three)).performClick();
        // The wait lasts until the contacts tab is shown with its add button.
        AppDriver.waitFor(() -> AppDriver.shown(main) != null && AppDriver.shown(main).getView().findViewById(R.id.msg_add_btn) != null);
        AppDriver.shown(main).getView().findViewById(R.id.msg_add_btn).performClick();
        // 扫一扫 sits in the popup that the add button opens.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.scanner).performClick();
        Activity scan = AppDriver.next(main);
        assertTrue(scan instanceof ScanActivity);
        return scan;
    }

    /** The scanner (CaptureActivity) that ScanActivity asked for answers it. */
    private static void answerScanner(Activity scan, int resultCode, Intent data) {
        // ScanActivity must ask for CaptureActivity. The request is cleared so that after the
        // result only what ScanActivity starts next is seen.
        Intent scanner = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(scan).clearNextStartedActivities();
        shadowOf(scan).receiveResult(scanner, resultCode, data);
    }

    private static String decodeQr(Bitmap bitmap) throws Exception {
        // All pixels are copied row by row into one ARGB array for the luminance source.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // a pure code (no photo of one): without the hint the finder misses some sizes of it
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    /** The rows a wallet record tab shows, each as its texts by view id. */
    private static java.util.List<android.util.SparseArray<String>> rows(AppCompatActivity records, String tab) {
        // Fragments are matched by simple class name, and only those with a view are read.
        java.util.List<android.util.SparseArray<String>> rows = new java.util.ArrayList<>();
        for (Fragment fragment : records.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass().getSimpleName().equals(tab) && fragment.getView() != null) {
                ListView list = ((com.handmark.pulltorefresh.library.PullToRefreshListView)
                        fragment.getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
                android.widget.ListAdapter adapter = list.getAdapter();
                // Header and footer rows are skipped. With one header, no footer and four adapter
                // items, positions 1 to 3 give three rows.
                for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
                    View row = adapter.getView(i, null, list);
                    android.util.SparseArray<String> texts = new android.util.SparseArray<>();
                    // Only the ids that a row actually contains are stored, so get() returns null
                    // for the others.
                    for (int id : new int[] {R.id.action, R.id.coinCount, R.id.info}) {
                        if (row.findViewById(id) != null) {
                            texts.put(id, ((TextView) row.findViewById(id)).getText().toString());
                        }
                    }
                    rows.add(texts);
                }
            }
        }
        return rows;
    }

    /**
     * The token and user id are merged ahead of fields. fields must be one or more JSON members
     * without braces, such as "key":"…".
     */
    private static String post(String path, String fields) {
        try {
            return AppDriver.post(path, "{\"accessToken\":\"" + Master.getInstance().mAccessToken
                    + "\",\"userId\":\"" + Master.getInstance().mLoginUser.getUserId() + "\"," + fields + "}");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the logged-in 100041's nickname as another device would. */
    private static void renameOnTheServer(String nickName) throws java.io.IOException {
        // The update is sent as user 100041 with the current token, outside the app's own screens.
        AppDriver.post("/api/user/update.do", "{\"accessToken\":\"" + Master.getInstance().mAccessToken
                + "\",\"userId\":\"100041\",\"nickName\":\"" + nickName + "\"}");
    }

    /**
     * userId and toUserId are both set to the same id, so the server returns that user's own
     * profile.
     */
    private static String profile(String userId) {
        try {
            return AppDriver.post("/api/user/get.do", "{\"accessToken\":\"" + Master.getInstance().mAccessToken
                    + "\",\"userId\":\"" + userId + "\",\"toUserId\":\"" + userId + "\"}");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitForToast(String text) {
        // Polls the latest toast, so a matching toast from earlier in the test passes at once.
        AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Same read as the Activity overload below, but searched under a view such as a tab's root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
