package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.alibaba.fastjson.JSON;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.zenlevio.im.ui.drag.DragUserActivity;
import com.zenlevio.im.ui.MainActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs M1-M10 from the main screen's 我的 and 导航 tabs, against the API stand-in and prosody. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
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
    }

    @Test
    public void meTabShowsTheProfileAndANewAvatarIsUploadedAndServed() throws Exception {
        View me = meTab("13800000041");
        assertEquals("刘护士", text(me, R.id.nick_name_tv));
        assertEquals("护师", text(me, R.id.zw_tv));
        assertEquals("示例第一医院", text(me, R.id.hospital_tv));

        pickAvatar(me);
        waitForToast("头像上传成功");
        try (InputStream in = new URL("http://127.0.0.1:" + AppDriver.api().port() + "/avatar/t/41/100041.jpg").openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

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
        me.findViewById(R.id.self_info_rl).performClick();
        Activity self = AppDriver.next(main);
        assertTrue(self instanceof SelfInfoActivity);
        AppDriver.waitFor(() -> "科主任".equals(text(self, R.id.zw_edit)));
        assertEquals("协和医学院", text(self, R.id.xx_edit));
        ((EditText) self.findViewById(R.id.zw_edit)).setText("副院长");
        self.findViewById(R.id.line_web_btn).performClick();
        waitForToast("保存用户信息成功");
        AppDriver.waitFor(self::isFinishing);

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
    public void myHomeOpensFromTheHeaderBackReturnsAndSettingsLogOut() {
        View me = meTab("13800000040");
        me.findViewById(R.id.info_btn).performClick();
        Activity home = AppDriver.next(main);
        assertTrue(home instanceof MyInfoActivity);
        AppDriver.waitFor(() -> "陈医生".equals(text(home, R.id.nick_name_tv)));
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertNull(shadowOf(home).getNextStartedActivity());

        me.findViewById(R.id.setting_rl).performClick();
        Activity setting = AppDriver.next(main);
        assertTrue(setting instanceof SettingActivity);
        setting.findViewById(R.id.logout_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(setting.isFinishing());
        setting.findViewById(R.id.logout_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        assertTrue(text(about, R.id.version_tv).endsWith(" 1.0"));
        about.findViewById(R.id.report_a_problem).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getWindow().findViewById(R.id.ok).performClick();
        Activity down = AppDriver.next(about);
        assertTrue(down instanceof ApkDownActivity);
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
        int before = AppDriver.api().feedbacks().size();
        report.findViewById(R.id.ok).performClick();
        waitForToast("请输入您的意见或问题");

        ((EditText) report.findViewById(R.id.edit)).setText("通讯录加载慢");
        report.findViewById(R.id.ok).performClick();
        waitForToast("提交成功，感谢您的反馈");
        assertTrue(report.isFinishing());
        assertEquals(before + 1, AppDriver.api().feedbacks().size());
        assertEquals("通讯录加载慢", AppDriver.api().feedbacks().get(before).getString("content"));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in with the telephone (password 123456) and shows the 我的 tab; returns its view. */
    private View meTab(String telephone) {
        logIn(telephone);
        ((RadioButton) main.findViewById(R.id.main_tab_five)).performClick();
        AppDriver.waitFor(() -> shown() != null && shown().getClass().getSimpleName().equals("MeFragment"));
        return shown().getView();
    }

    private void logIn(String telephone) {
        RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();
        Activity login = AppDriver.next(AppDriver.launch());
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(telephone);
        ((EditText) login.findViewById(R.id.password_edit)).setText("123456");
        login.findViewById(R.id.login_btn).performClick();
        main = (AppCompatActivity) AppDriver.next(login);
    }

    private Fragment shown() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /** Taps the avatar, picks 相册 and answers the picker with a new picture. */
    private void pickAvatar(View me) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        me.findViewById(R.id.avatar_img).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2080c0);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowToast.reset();
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private static String profile(String userId) {
        try {
            return AppDriver.post("/api/user/get.do", "{\"accessToken\":\"" + Master.getInstance().mAccessToken
                    + "\",\"userId\":\"" + userId + "\",\"toUserId\":\"" + userId + "\"}");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void waitForToast(String text) {
        AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
