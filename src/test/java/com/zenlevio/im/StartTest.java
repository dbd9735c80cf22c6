/*
 * Checks the start-up path from the launcher: the first launch's guide, logging in, the main
 * screen's tabs and how a failed login leaves the login screen in place. The servers start once
 * for the class, AppDriver.newProcess runs before each test and AppDriver.endServices after it.
 * loginScreen and logIn are the shared steps that reach the login screen and submit a phone number
 * and password; logIn only clicks, so each caller waits for the outcome itself.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.addressbook.ContactFragment;
import com.zenlevio.im.ui.home.MessageFragment;
import com.zenlevio.im.ui.me.MeFragment;
import com.zenlevio.im.ui.work.WorkFragment;
import com.zenlevio.im.ui.welcome.GuideActivity;
import com.zenlevio.im.view.DivideRadioGroup;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Launch, log in and the main screen, from the launcher against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void newProcess() {
        // firstLaunchShowsTheGuideThenLogin expects the guide, which a user saved by an earlier
        // test would skip (the last assertion of loginWithTheSeededUserOpensTheMainScreen shows a
        // saved user goes straight to the main screen), so the tests rely on this step before each
        // one.
        AppDriver.newProcess();
    }

    @After
    public void endServices() {
        AppDriver.endServices();
    }

    @BeforeClass
    public static void servers() {
        // JUnit requires a @BeforeClass method to be static; the servers start once and serve
        // every test in the class.
        AppDriver.servers();
    }

    @Test
    public void firstLaunchShowsTheGuideThenLogin() {
        // launch gives the launcher screen and next the screen it opens, so the guide is the
        // second screen.
        Activity guide = AppDriver.next(AppDriver.launch());
        assertTrue(guide instanceof GuideActivity);
        guide.findViewById(R.id.open).performClick();
        assertTrue(AppDriver.next(guide) instanceof LoginActivity);

        assertTrue("a later launch offers 登录, which opens login", AppDriver.choose(R.id.select_login_btn) instanceof LoginActivity);
    }

    @Test
    public void loginWithTheSeededUserOpensTheMainScreen() {
        Activity login = loginScreen();
        logIn(login, "13800000001", "123456");
        assertTrue(AppDriver.next(login) instanceof MainActivity);
        // The phone number 13800000001 belongs to the server's user 100001, whose id and a
        // non-empty token are kept after login.
        assertEquals("100001", Master.getInstance().mLoginUser.getUserId());
        assertTrue(Master.getInstance().mAccessToken.length() > 0);

        // A second launch within the same test keeps the stored login.
        assertTrue("the saved user goes straight to the main screen", AppDriver.next(AppDriver.launch()) instanceof MainActivity);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() {
        Activity login = loginScreen();
        logIn(login, "13800000001", "wrong");
        // The toast appears only after the server's reply, so the test waits for it before reading
        // its text.
        AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("wrong user name or password", ShadowToast.getTextOfLatestToast());
        // A failed login neither starts another screen nor closes the login screen.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void tabsShowTheirScreensByTouchByExtraAndByBroadcast() {
        Activity login = loginScreen();
        logIn(login, "13800000001", "123456");
        AppCompatActivity main = (AppCompatActivity) AppDriver.next(login);
        AppDriver.startService();
        DivideRadioGroup tabs = main.findViewById(R.id.main_tab_radio_group);
        // The first tab is checked when the main screen opens, and it shows the message list.
        assertEquals(R.id.main_tab_one, tabs.getCheckedRadioButtonId());
        assertTrue(AppDriver.shown(main) instanceof MessageFragment);

        ((RadioButton) main.findViewById(R.id.main_tab_three)).performClick();
        AppDriver.waitFor(() -> AppDriver.shown(main) instanceof ContactFragment);

        // The broadcast's msg extra picks the tab: the value 5 leads to the Me screen.
        main.sendBroadcast(new Intent(MsgBroadcast.ACTION_CHECK_CONTACT).putExtra("msg", 5));
        AppDriver.waitFor(() -> AppDriver.shown(main) instanceof MeFragment);

        // Starting the main screen with an id extra naming a tab button selects that tab at once,
        // so no wait is needed before the check.
        AppCompatActivity fromRules = (AppCompatActivity) AppDriver.start(new Intent(main, MainActivity.class)
                .putExtra("id", R.id.main_tab_four));
        assertTrue(AppDriver.shown(fromRules) instanceof WorkFragment);
    }

    private static Activity loginScreen() {
        Activity login = AppDriver.choose(R.id.select_login_btn);
        assertTrue(login instanceof LoginActivity);
        return login;
    }

    private static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.phone_numer_edit)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        // Only the click happens here; whatever the app does next is for the caller to wait for.
        login.findViewById(R.id.login_btn).performClick();
    }
}
