package com.zenlevio.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import com.zenlevio.im.stub.ApiServer;
import com.zenlevio.im.stub.Prosody;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.xmpp.CoreService;
import com.zenlevio.im.xmpp.ListenerManager;
import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives the app the way the host would: starts the stand-in servers once per JVM, launches
 * the launcher activity, and starts each activity the app asks for (the host's part).
 */
public final class AppDriver {
    private static ApiServer api;
    private static Prosody prosody;
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private static final List<ServiceController<CoreService>> services = new ArrayList<>();

    private AppDriver() {
    }

    /** Starts the API stand-in server (once) and points the app at it through zenlevio.server. */
    public static synchronized ApiServer api() {
        if (api == null) {
            try {
                api = ApiServer.start(0, Paths.get("stubs/data/seed.json"), "localhost");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("zenlevio.server", "http://127.0.0.1:" + api.port());
        }
        return api;
    }

    /** The API stand-in and the chat server (started once, stopped when the JVM ends), with every user's XMPP account. */
    public static synchronized ApiServer servers() {
        ApiServer server = api();
        if (prosody == null) {
            try {
                prosody = Prosody.start(Paths.get("stubs/prosody"));
                Runtime.getRuntime().addShutdownHook(new Thread(() -> prosody.stop()));
                server.createXmppAccounts(prosody);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /**
     * Robolectric gives each test a new application but keeps the app's static singletons: drop
     * the ones that hold the last test's preferences and screens, as a new process would.
     */
    public static void newProcess() {
        try {
            for (Class<?> cls : new Class<?>[] {UserSp.class, ListenerManager.class}) {
                Field instance = cls.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        clearFileProviderCache();
    }

    /** Stops the chat server and starts it again, as when the connection drops. */
    public static synchronized void restartChatServer() throws IOException {
        prosody.stop();
        prosody = Prosody.start(Paths.get("stubs/prosody"));
    }

    /** Gives a user's chat account another password. */
    public static void setChatPassword(String userId, String password) throws IOException {
        prosody.register(userId, "localhost", password);
    }

    /** Posts a JSON body to the API stand-in in the app's wire format; returns the decoded reply. */
    public static String post(String path, String json) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + api.port() + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8)));
        }
        try (InputStream in = http.getInputStream()) {
            return new String(Base64.getDecoder().decode(in.readAllBytes()), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper (its clock too) until the condition holds, for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 15000);
    }

    public static void waitFor(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static Activity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launcher);
    }

    /** Starts the activity of an intent, as the host would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            started.add(controller);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the service the app asked for and lets screens bind to it (the host's part). */
    public static ServiceController<CoreService> startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class, intent)
                .create().startCommand(0, 1);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CoreService.class),
                controller.get().onBind(intent));
        services.add(controller);
        return controller;
    }

    /** Ends the screens and chat services started in this test, so that no late reply lays out a screen in the next. */
    public static void endServices() {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get().getApplication() == RuntimeEnvironment.getApplication() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        for (ServiceController<CoreService> service : services) {
            // a login still under way would finish after the service is gone and take the next test's session
            long settled = System.currentTimeMillis() + 5000;
            waitFor(() -> service.get().isAuthenticated() || System.currentTimeMillis() > settled);
            service.destroy();
        }
        services.clear();
        // let the closing connection's last callbacks run while this test's application still lives
        long end = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Ends every screen and the process state, as when the system kills the app in the background. */
    public static void killProcess() {
        endServices();
        newProcess();
        Master.getInstance().mUserStatusChecked = false;
    }

    /** Stops every screen still open, as when the user leaves the app. */
    public static void toBackground() {
        for (ActivityController<? extends Activity> controller : started) {
            Activity activity = controller.get();
            if (activity.getApplication() == RuntimeEnvironment.getApplication() && !activity.isDestroyed()) {
                controller.pause().stop();
            }
        }
        started.clear();
    }

    /**
     * Waits until the activity asks for another one, then starts that one; a screen that finished itself goes away.
     * A singleTop screen that starts itself gets the intent in onNewIntent instead.
     */
    public static Activity next(Activity from) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (from.getClass().getName().equals(next[0].getComponent().getClassName()) && launchMode(from) == ActivityInfo.LAUNCH_SINGLE_TOP) {
            for (ActivityController<? extends Activity> controller : started) {
                if (controller.get() == from) {
                    controller.newIntent(next[0]);
                }
            }
            return from;
        }
        Activity activity = start(next[0]);
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == from && from.isFinishing() && !from.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        return activity;
    }

    /** The screens above this one are left and it comes to the front again. */
    public static void backTo(Activity below) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == below) {
                controller.pause().resume();
            }
        }
    }

    private static int launchMode(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown TextView whose text is exactly this, or null. */
    public static TextView find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the text as a user would: the click goes to the nearest view that listens for clicks, or to its list row. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The view with this id in the row (the nearest enclosing view holding it) that shows the text. */
    public static View inRow(View root, String text, int id) {
        View view = find(root, text);
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    /** The main screen's tab fragment on show. */
    public static Fragment shown(AppCompatActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /** The visible texts of a screen, one line per view, indented by depth. */
    public static String describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                sb.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // generated id
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(" \"").append(((TextView) view).getText()).append('"');
        }
        sb.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(describe(group.getChildAt(i), indent + "  "));
            }
        }
        return sb.toString();
    }

    /** A launch after the first one, with no saved user: waits for the launcher's 登录/注册 choice and taps the one given. */
    public static Activity choose(int button) {
        RuntimeEnvironment.getApplication().getSharedPreferences("data", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("isFirst", false).commit();
        Activity splash = launch();
        waitFor(() -> splash.findViewById(R.id.select_lv).getVisibility() == View.VISIBLE);
        splash.findViewById(button).performClick();
        return next(splash);
    }

    /** Logs in on the login screen (chosen on the launcher) and returns the main screen, with its chat service logged in. */
    public static Activity logIn(String user, String password) {
        Activity login = choose(R.id.select_login_btn);
        ((TextView) login.findViewById(R.id.phone_numer_edit)).setText(user);
        ((TextView) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        Activity main = next(login);
        CoreService chat = startService().get();
        waitFor(chat::isAuthenticated);
        return main;
    }

    /** The row view at a position of a RecyclerView, laid out as on a phone screen once its data is there. */
    public static View row(android.support.v7.widget.RecyclerView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** FileProvider keeps each authority's roots (this test's files folder) in a static cache: drop it, as a new process would. */
    private static void clearFileProviderCache() {
        try {
            Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
