/*
 * Runs one Robolectric test from a plain main method so the app can be driven like a program. main
 * hands Launch to JUnit, and Launch.run follows the app from screen to screen through AppDriver
 * until no further screen appears, stepping through the guide and login when a user is given.
 * print writes each screen's view tree, and save draws the final window to a PNG. The exit status
 * reports whether that test passed.
 */
package com.zenlevio.im;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.welcome.GuideActivity;
import com.zenlevio.im.xmpp.CoreService;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app from its launcher under Robolectric against the API stand-in
 * server and prosody, starts each screen and the chat service the app asks for, prints every screen and saves the last one as
 * target/screen.png. With -Drun.user=... -Drun.password=... it leaves the guide and logs in.
 */
public final class RunLauncher {
    public static void main(String[] args) {
        // JUnitCore honours the @RunWith on Launch, so Robolectric still sets up the Android
        // environment even though nothing here is started by a build tool.
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Status 0 only when the single test passed, so a script can tell a failed run from a good
        // one.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void run() throws Exception {
            AppDriver.servers();
            String user = System.getProperty("run.user", "");
            // The default empty property becomes null, which turns off the guide and login steps
            // below.
            user = user.isEmpty() ? null : user;
            Activity screen = AppDriver.launch();
            print(screen);
            // The loop's only exit is the break below: the catch takes an AssertionError from
            // AppDriver.next as the sign that no further screen came.
            while (true) {
                if (screen instanceof GuideActivity && user != null) {
                    System.out.println("-- leave the guide");
                    screen.findViewById(R.id.open).performClick();
                }
                if (screen instanceof LoginActivity && user != null) {
                    ((EditText) screen.findViewById(R.id.phone_numer_edit)).setText(user);
                    ((EditText) screen.findViewById(R.id.password_edit)).setText(System.getProperty("run.password"));
                    System.out.println("-- log in as " + user);
                    screen.findViewById(R.id.login_btn).performClick();
                    // Clearing user makes the login a one-time step and stops later guide clicks
                    // too, so a LoginActivity shown again is only printed.
                    user = null;
                }
                Activity next;
                try {
                    next = AppDriver.next(screen);
                } catch (AssertionError timedOut) {
                    break;
                }
                screen = next;
                print(screen);
                if (screen instanceof MainActivity) {
                    // The chat service is started on each arrival at the main screen, and the loop
                    // waits until it has authenticated before looking for the next screen.
                    CoreService chat = AppDriver.startService().get();
                    AppDriver.waitFor(chat::isAuthenticated);
                    System.out.println("-- chat service logged in to prosody as " + Master.getInstance().mLoginUser.getUserId());
                }
            }
            // This is the screen that was showing when AppDriver.next gave up.
            save(screen);
        }

        private static void print(Activity activity) {
            System.out.println("== " + activity.getClass().getName());
            System.out.print(AppDriver.describe(activity.getWindow().getDecorView(), "  "));
        }

        private static void save(Activity activity) throws Exception {
            View root = activity.getWindow().getDecorView();
            // The window must already be laid out, since createBitmap throws
            // IllegalArgumentException for a width or height of zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so Android ignores the quality argument of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved target/screen.png (" + activity.getClass().getSimpleName() + ")");
        }
    }
}
