/*
 * Drives the account screens under Robolectric end to end: each test clicks through activities via
 * AppDriver, reads the verification codes that the ApiServer records per phone number, and waits
 * for toasts, list rows or server state before asserting. The server handle is shared by the whole
 * class, while AppDriver.newProcess runs before and endServices after each test, so every flow
 * starts from the launcher screen. The private helpers at the end form the interaction vocabulary;
 * logInAndChat closes the password, activation and registration flows by logging in and waiting
 * until CoreService has authenticated to the chat server.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.stub.ApiServer;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.ui.account.ActivateActivity;
import com.zenlevio.im.ui.account.FindPasswordActivity;
import com.zenlevio.im.ui.account.IdentityActivity;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.account.RegisterActivity;
import com.zenlevio.im.ui.account.RegisterPasswordActivity;
import com.zenlevio.im.ui.account.RegisterUserBasicInfoActivity;
import com.zenlevio.im.ui.account.SelectOrgAddressActivity;
import com.zenlevio.im.ui.account.ShowUserDetailInfo;
import com.zenlevio.im.ui.account.UserDetailInfo;
import com.zenlevio.im.ui.home.OrgUserActivity;
import com.zenlevio.im.ui.money.MoneyRuleActivity;
import com.zenlevio.im.ui.wiget.MyTextView;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.xmpp.CoreService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reset a password, activate, register, real-name verification and the detailed profile, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set once in servers() and read by the tests to fetch the code texted to a phone number.
     */
    private static ApiServer api;

    @BeforeClass
    public static void servers() {
        api = AppDriver.servers();
    }

    @Before
    public void newProcess() {
        AppDriver.newProcess();
    }

    @After
    public void endServices() {
        AppDriver.endServices();
    }

    @Test
    public void resetPasswordWithTheTextedCodeThenLogInAndChat() {
        Activity login = AppDriver.choose(R.id.select_login_btn);
        login.findViewById(R.id.forget_password_btn).performClick();
        Activity reset = AppDriver.next(login);
        assertTrue(reset instanceof FindPasswordActivity);

        type(reset, R.id.phone_numer_edit, "13800000050");
        reset.findViewById(R.id.get_verification_code).performClick();
        // The code is requested asynchronously, so poll until the server has recorded one for this
        // number before reading it.
        AppDriver.waitFor(() -> api.phoneCode("13800000050") != null);
        // A wrong code (prefixed with x) together with mismatched passwords: the first submit must
        // report the password mismatch, and only once the passwords match is the wrong code
        // reported, which shows the order of the screen's checks.
        type(reset, R.id.verification_code_txt, "x" + api.phoneCode("13800000050"));
        type(reset, R.id.new_password_txt, "abc123");
        type(reset, R.id.comfirm_password_txt, "abc124");
        reset.findViewById(R.id.login_btn).performClick();
        toast(R.string.password_diff);
        type(reset, R.id.comfirm_password_txt, "abc123");
        reset.findViewById(R.id.login_btn).performClick();
        toast(R.string.verification_code_input_failed);

        // With the recorded code the reset succeeds and the app moves on to the login screen,
        // which AppDriver.next returns below.
        type(reset, R.id.verification_code_txt, api.phoneCode("13800000050"));
        reset.findViewById(R.id.login_btn).performClick();
        toast(R.string.reset_password_succes);
        logInAndChat(AppDriver.next(reset), "13800000050", "abc123", "100050");
    }

    @Test
    public void activateAMemberFoundByAreaHospitalAndNameThenLogInAndChat() {
        Activity login = AppDriver.choose(R.id.select_login_btn);
        login.findViewById(R.id.register_account_btn).performClick();
        Activity address = AppDriver.next(login);
        assertTrue(address instanceof SelectOrgAddressActivity);
        // The address screen opens with a default province before anything is picked.
        assertEquals("北京市", text(address, R.id.province_tv));
        pick(address, R.id.province_rl, "广东省");
        pick(address, R.id.city_rl, "深圳市");
        pick(address, R.id.area_rl, "南山区");
        // The current network info is kept so it can be restored after the offline attempt.
        ConnectivityManager network = (ConnectivityManager) address.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Clearing the active network makes the next screen see no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        address.findViewById(R.id.next_btn).performClick();
        Activity offline = AppDriver.next(address);
        toast("你的网络已断开");
        // Offline, the hospital list must show the disconnected toast and not stay in its
        // refreshing state.
        assertFalse(((PullToRefreshSlideListView) offline.findViewById(R.id.activateRecycler)).isRefreshing());
        offline.onBackPressed();
        // Restoring the saved info lets the second tap on next load the hospitals.
        shadowOf(network).setActiveNetworkInfo(online);
        address.findViewById(R.id.next_btn).performClick();
        Activity hospitals = AppDriver.next(address);
        AppDriver.waitFor(() -> row(hospitals, "示例第一医院") >= 0);
        tapRow(hospitals, "示例第一医院");
        Activity members = AppDriver.next(hospitals);

        type(members, R.id.key, "张");
        members.findViewById(R.id.find).performClick();
        AppDriver.waitFor(() -> row(members, "张伟") >= 0);
        tapRow(members, "张伟");
        // An already activated member only gets a toast and no new screen, so members stays the
        // current activity for the next search.
        toast("你已在本医院激活，请登录");
        type(members, R.id.key, "何");
        members.findViewById(R.id.find).performClick();
        AppDriver.waitFor(() -> row(members, "何静") >= 0);
        tapRow(members, "何静");
        Activity activate = AppDriver.next(members);
        assertTrue(activate instanceof ActivateActivity);
        // The activation screen is prefilled with the chosen member's phone number.
        assertEquals("13800000051", text(activate, R.id.phone_numer_edit));

        activate.findViewById(R.id.get_verification_code).performClick();
        AppDriver.waitFor(() -> api.phoneCode("13800000051") != null);
        type(activate, R.id.verification_code_txt, api.phoneCode("13800000051"));
        type(activate, R.id.new_password_txt, "he888");
        activate.findViewById(R.id.ok_btn).performClick();
        toast("激活成功");
        logInAndChat(AppDriver.next(activate), "13800000051", "he888", "100051");
    }

    @Test
    public void registerFromTheLauncherThenLogInAndChat() {
        Activity register = AppDriver.choose(R.id.select_register_btn);
        assertTrue(register instanceof RegisterActivity);
        type(register, R.id.phone_numer_edit, "13800000001");
        register.findViewById(R.id.send_again_btn).performClick();
        // An already registered number is refused, and the server records no code for it.
        toast("该手机号已注册");
        assertNull(api.phoneCode("13800000001"));

        type(register, R.id.phone_numer_edit, "13900000050");
        register.findViewById(R.id.send_again_btn).performClick();
        AppDriver.waitFor(() -> api.phoneCode("13900000050") != null);
        type(register, R.id.auth_code_edit, api.phoneCode("13900000050"));
        register.findViewById(R.id.next_step_btn).performClick();
        Activity password = AppDriver.next(register);
        assertTrue(password instanceof RegisterPasswordActivity);
        type(password, R.id.new_password, "new999");
        type(password, R.id.confirm_password, "new999");
        password.findViewById(R.id.next_step_btn).performClick();
        Activity basic = AppDriver.next(password);
        assertTrue(basic instanceof RegisterUserBasicInfoActivity);
        type(basic, R.id.nick_name_edit, "新同事");
        basic.findViewById(R.id.sex_woman_rb).performClick();
        basic.findViewById(R.id.register_btn).performClick();
        toast(R.string.register_success);
        // The new account's id is not known in advance, so null skips the id check and the
        // nickname is checked instead.
        logInAndChat(AppDriver.next(basic), "13900000050", "new999", null);
        assertEquals("新同事", Master.getInstance().mLoginUser.getNickname());
    }

    @Test
    public void verifyTheRealNameWithThreePicturesFromTheDetailedProfile() throws Exception {
        Activity detail = detailedProfile("13800000052");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.verify).getVisibility());
        detail.findViewById(R.id.verify).performClick();
        Activity identity = AppDriver.next(detail);
        // The identity screen opens with a dialog; the next line accepts it through its positive
        // button.
        assertTrue(identity instanceof IdentityActivity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Submitting checks in a fixed order: empty name first, then the id card format (12345
        // fails), then the three pictures, which a well-formed 18-character number with a trailing
        // X still lacks.
        identity.findViewById(R.id.submit).performClick();
        toast(R.string.identit_name_null);
        type(identity, R.id.name, "郑凯");
        type(identity, R.id.idcard, "12345");
        identity.findViewById(R.id.submit).performClick();
        toast(R.string.verifyIdcard);
        type(identity, R.id.idcard, "44030519900101123X");
        identity.findViewById(R.id.submit).performClick();
        toast(R.string.please_identit_tip1);

        int[] pictures = {R.id.idcard1, R.id.idcard2, R.id.idcard3};
        String[] names = {"hold.png", "front.png", "back.png"};
        for (int i = 0; i < 3; i++) {
            // Each slot gets its own 8x8 PNG written to the app's cache directory.
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), names[i]);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            identity.findViewById(pictures[i]).performClick();
            // The click starts a picker activity; its result is delivered by hand as RESULT_OK
            // with the file's URI as data, as if the image had been picked.
            shadowOf(identity).receiveResult(shadowOf(identity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file)));
        }
        identity.findViewById(R.id.submit).performClick();
        toast(R.string.save_success);
        // A successful save finishes the screen and marks the logged-in user's certification
        // status as 1.
        assertTrue(identity.isFinishing());
        assertEquals("1", Master.getInstance().mLoginUser.getCertificationStatus());

        // null reuses the current login instead of logging in again.
        Activity again = detailedProfile(null);
        assertEquals(View.VISIBLE, again.findViewById(R.id.verify_icon).getVisibility());
        // Once verified the name field is locked, and tapping verify starts no further activity.
        assertFalse(again.findViewById(R.id.name).isEnabled());
        again.findViewById(R.id.verify).performClick();
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void editTheDetailedProfileKeepsWhatTheScreenShows() throws Exception {
        Activity detail = detailedProfile("13800000052");
        // These values come from the server's stored profile for this user, so the screen must
        // show them before anything is edited.
        assertEquals("深圳大学", text(detail, R.id.school));
        assertEquals("广东省 深圳市 南山区", text(detail, R.id.city_txt));
        assertTrue(((RadioButton) detail.findViewById(R.id.unmarried)).isChecked());
        assertTrue(((MyTextView) detail.findViewById(R.id.interest4)).isChecked());

        detail.findViewById(R.id.income).performClick();
        Activity select = AppDriver.next(detail);
        ListView incomes = select.findViewById(R.id.infoListView);
        // Picks the fourth income entry (position 3, id 3); the selection screen sets its result
        // intent.
        incomes.performItemClick(null, 3, 3);
        // The selection's result is handed back to the profile screen by hand, the way the system
        // would deliver it.
        shadowOf(detail).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());
        // The expected label is entry 3 of the same income array resource the list shows.
        String income = detail.getResources().getStringArray(R.array.income)[3];
        assertEquals(income, text(detail, R.id.income_txt));
        type(detail, R.id.addr, "深圳市南山区高新园");
        // Leaving the screen saves the edits; the wait polls the server until the new address is
        // stored.
        detail.onBackPressed();
        AppDriver.waitFor(() -> ownDetailsContain("深圳市南山区高新园"));

        // Reopening checks that the saved address and income come back, and that untouched fields
        // such as city and marital status keep their values.
        Activity again = detailedProfile(null);
        assertEquals("深圳市南山区高新园", text(again, R.id.addr));
        assertEquals(income, text(again, R.id.income_txt));
        assertEquals("广东省 深圳市 南山区", text(again, R.id.city_txt));
        assertTrue(((RadioButton) again.findViewById(R.id.unmarried)).isChecked());

        // the marital status alone is an edit, and the screen's own back button saves it too
        again.findViewById(R.id.married).performClick();
        again.findViewById(R.id.back_btn).performClick();
        // Waits until the server's JSON reports the married field as 0 after tapping married and
        // leaving through the screen's own back button.
        AppDriver.waitFor(() -> ownDetailsContain("\"married\":0"));
    }

    /**
     * Fetches user 100052's own details with the current access token as both userId and toUserId,
     * and checks the raw JSON response by substring.
     */
    private static boolean ownDetailsContain(String text) {
        try {
            return AppDriver.post("/api/user/get.do", "{\"accessToken\":\"" + Master.getInstance().mAccessToken
                    + "\",\"userId\":\"100052\",\"toUserId\":\"100052\"}").contains(text);
        } catch (IOException e) {
            // Rethrown unchecked so the method can be called inside a waitFor lambda.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aMembersDetailsShowOnlyWhatTheyPublish() {
        // Logs in as a different account, so the member viewed below is someone else.
        logIn("13800000001");
        OrganizationUser.Result member = new OrganizationUser.Result();
        member.setUserId(100053);
        member.setName("吴昊");
        // The member is passed as an extra carrying only an id and a name; the rest is loaded by
        // the screens.
        Activity user = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), OrgUserActivity.class)
                .putExtra("orgUser", member));
        assertEquals(View.VISIBLE, user.findViewById(R.id.more_btn).getVisibility());
        user.findViewById(R.id.more_btn).performClick();
        Activity shown = AppDriver.next(user);
        assertTrue(shown instanceof ShowUserDetailInfo);
        // Details load asynchronously, so wait for the name before checking fields: the address
        // shows 保密 while the introduction shows its published text.
        AppDriver.waitFor(() -> "吴昊".equals(text(shown, R.id.name)));
        assertEquals("保密", text(shown, R.id.addr));
        assertEquals("外科医生", text(shown, R.id.introduce));
    }

    /** Logs in (unless phone is null) and opens the detailed profile from the rules screen's 完善资料. */
    private static Activity detailedProfile(String phone) {
        // A null phone skips logging in and keeps the current session.
        if (phone != null) {
            logIn(phone);
        }
        Activity rules = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), MoneyRuleActivity.class));
        // view5 on the rules screen opens the detailed profile.
        rules.findViewById(R.id.view5).performClick();
        Activity detail = AppDriver.next(rules);
        assertTrue(detail instanceof UserDetailInfo);
        // The email field fills only after the profile has loaded, so a non-empty value marks the
        // screen as ready.
        AppDriver.waitFor(() -> text(detail, R.id.emai).length() > 0);
        return detail;
    }

    private static void logIn(String phone) {
        Activity login = AppDriver.choose(R.id.select_login_btn);
        type(login, R.id.phone_numer_edit, phone);
        // Every account used through this helper logs in with the same fixed password.
        type(login, R.id.password_edit, "123456");
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(AppDriver.next(login) instanceof MainActivity);
    }

    /** Logs in on the login screen with the new password; the main screen's chat service logs in to prosody. */
    private static void logInAndChat(Activity login, String phone, String password, String userId) {
        assertTrue(login instanceof LoginActivity);
        type(login, R.id.phone_numer_edit, phone);
        type(login, R.id.password_edit, password);
        login.findViewById(R.id.login_btn).performClick();
        assertTrue(AppDriver.next(login) instanceof MainActivity);
        if (userId != null) {
            assertEquals(userId, Master.getInstance().mLoginUser.getUserId());
        }
        // Starting the service returns the running CoreService, whose login to the chat server
        // finishes asynchronously, hence the wait on isAuthenticated.
        CoreService chat = AppDriver.startService().get();
        AppDriver.waitFor(chat::isAuthenticated);
    }

    /** Opens an area picker from the address screen and picks the row; the pick comes back by broadcast. */
    private static void pick(Activity address, int rowId, String name) {
        address.findViewById(rowId).performClick();
        Activity areas = AppDriver.next(address);
        tapRow(areas, name);
        // Maps the tapped row to its label: province_rl to province_tv, city_rl to city_tv,
        // anything else to area_tv; the picked name arrives by broadcast, so the label is polled.
        AppDriver.waitFor(() -> name.equals(text(address, rowId == R.id.province_rl ? R.id.province_tv
                : rowId == R.id.city_rl ? R.id.city_tv : R.id.area_tv)));
    }

    private static int row(Activity activity, String name) {
        ListView list = ((PullToRefreshSlideListView) activity.findViewById(R.id.activateRecycler)).getRefreshableView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Each adapter item is serialized to JSON and matched on the name as a quoted value,
            // so only an exact field value matches, not a prefix such as a single surname
            // character; the first match wins and -1 means none yet.
            if (item != null && JSON.toJSONString(item).contains("\"" + name + "\"")) {
                return i;
            }
        }
        return -1;
    }

    private static void tapRow(Activity activity, String name) {
        ListView list = ((PullToRefreshSlideListView) activity.findViewById(R.id.activateRecycler)).getRefreshableView();
        int position = row(activity, name);
        // Clicks through the list so its item-click listener runs with the row's position and
        // adapter id.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void toast(int id) {
        // Resolves the string resource, then waits for it like any other toast text.
        toast(RuntimeEnvironment.getApplication().getString(id));
    }

    private static void toast(String text) {
        // Polls until the latest toast shows exactly this text; the wait fails through AppDriver
        // if it never appears.
        AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
