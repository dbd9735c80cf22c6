/*
 * Drives the app's search, find-friend and reorder flows end to end under Robolectric: each test
 * logs in through AppDriver and walks from the main screen's tabs into the screens under test.
 * Every test gets a fresh app process, and servers start once for the class. A screen that asks
 * for a result is taken with pick, which stores its request code in requestCodes. handBack later
 * feeds the picker's result into its caller, because Robolectric only records started activities
 * and the test must deliver their results itself. Rows and spinner entries are found by their
 * shown text through AppDriver, and AppDriver.waitFor blocks until the asynchronous UI catches up.
 */
package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenlevio.im.bean.AreaBean;
import com.zenlevio.im.ui.addressbook.ContactFragment;
import com.zenlevio.im.ui.circle.BasicInfoActivity;
import com.zenlevio.im.ui.drag.DragOrgActivity;
import com.zenlevio.im.ui.drag.DragUserActivity;
import com.zenlevio.im.ui.find.FindByKeyActivity;
import com.zenlevio.im.ui.find.FindFriendByCondition;
import com.zenlevio.im.ui.find.FindFriendResult;
import com.zenlevio.im.ui.me.NavigationFragment;
import com.zenlevio.im.ui.search.SearchActivity;
import com.zenlevio.im.ui.search.SearchOrgActivity;
import com.zenlevio.im.ui.search.SearchPersonActivity;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import com.zenlevio.im.bean.ContactOrg;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Search, find friends and reorder from the navigation page, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FindTest {
    /** The request code each picker screen was started with. */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    /**
     * Runs before every test, so no state from a previous test's process carries over; endServices
     * undoes it afterwards.
     */
    @Before
    public void newProcess() {
        AppDriver.newProcess();
    }

    @After
    public void endServices() {
        AppDriver.endServices();
    }

    /**
     * Static and run once for the class, so all tests share the same servers.
     */
    @BeforeClass
    public static void servers() {
        AppDriver.servers();
    }

    @Test
    public void searchFindsHospitalsByPlaceAndNameAndPeopleByName() {
        // The session's user id is checked after the search to show that searching does not
        // replace the logged-in user.
        AppCompatActivity main = logIn("13800000005");
        openContacts(main).findViewById(R.id.msg_search_btn).performClick();
        // The search screen is the activity that the click on the search button started from main.
        Activity search = AppDriver.next(main);
        assertTrue(search instanceof SearchActivity);
        View orgPage = search.findViewById(R.id.searchPager);
        // The province is chosen before the city; select waits until each spinner offers more than
        // one entry before it looks for the name.
        select(orgPage.findViewById(R.id.provinceSpinner), "广东省");
        select(orgPage.findViewById(R.id.citySpinner), "深圳市");
        ((EditText) orgPage.findViewById(R.id.organizationName)).setText("第一");
        orgPage.findViewById(R.id.sure_btn).performClick();
        Activity orgs = AppDriver.next(search);
        assertTrue(orgs instanceof SearchOrgActivity);
        waitForText(orgs, "示例第一医院");
        assertEquals("the search keeps the session", "100005", Master.getInstance().mLoginUser.getUserId());

        search.findViewById(R.id.searchPerson).performClick();
        // The person search page is the fragment at index 1 of the search screen, reached only
        // after the searchPerson tab is clicked.
        View personPage = ((SearchActivity) search).getSupportFragmentManager().getFragments().get(1).getView();
        ((EditText) personPage.findViewById(R.id.userName)).setText("王");
        personPage.findViewById(R.id.sure_btn).performClick();
        Activity people = AppDriver.next(search);
        assertTrue(people instanceof SearchPersonActivity);
        waitForText(people, "王强");
        // A person result also shows the organisation and department joined by a dash.
        assertTrue(shows(people, "示例第一医院-外科"));
    }

    @Test
    public void findFriendsByConditionOpensTheProfileOfAMatch() {
        AppCompatActivity main = logIn("13800000005");
        Activity find = openFindFriends(main);
        find.findViewById(R.id.find).performClick();
        Activity condition = AppDriver.next(find);
        assertTrue(condition instanceof FindFriendByCondition);

        condition.findViewById(R.id.sex).performClick();
        // Item index 1 of the sex dialog is chosen; the result intent later carries sex 1, the
        // same index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        condition.findViewById(R.id.age).performClick();
        // pick must run before anything else consumes the started intent, because it reads the
        // request code from it.
        Activity ages = pick(condition);
        tap(ages.findViewById(R.id.infoListView), "31-35岁");
        // Delivering the age picker's result lets the condition screen fill in its age range
        // before the search.
        handBack(ages, condition);

        condition.findViewById(R.id.city).performClick();
        Activity provinces = pick(condition);
        tap(provinces.findViewById(R.id.list_view), "广东省");
        // The area is picked through three chained pickers, province then city then county, and
        // each one is started for a result by the one before it.
        Activity cities = pick(provinces);
        ListView cityList = cities.findViewById(R.id.list_view);
        // The city list offers an "unlimited" entry besides the real cities.
        assertTrue(AppDriver.find(cityList, cities.getString(R.string.unlimited)) != null);
        ((BaseAdapter) cityList.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        tap(cities.findViewById(R.id.list_view), "深圳市");
        Activity counties = pick(cities);
        tap(counties.findViewById(R.id.list_view), "南山区");
        // Results are handed back innermost first, county to city, city to province and province
        // to condition, the reverse of the order the screens were opened.
        handBack(counties, cities);
        handBack(cities, provinces);
        handBack(provinces, condition);
        // The condition screen joins the three chosen names with spaces.
        assertTrue(shows(condition, "广东省 深圳市 南山区"));

        condition.findViewById(R.id.find).performClick();
        Activity result = AppDriver.next(condition);
        assertTrue(result instanceof FindFriendResult);
        assertEquals(1, result.getIntent().getIntExtra("sex", -1));
        // The age label is split into its bounds: "31-35岁" gives minAge 31 and maxAge 35.
        assertEquals("31-35岁 is 31 to 35", 31, result.getIntent().getIntExtra("minAge", -1));
        assertEquals(35, result.getIntent().getIntExtra("maxAge", -1));
        // The county pick becomes a numeric area id in the intent.
        assertEquals(440305, result.getIntent().getIntExtra("areaId", -1));
        waitForText(result, "孙医生");
        assertNull("only men of 31 to 35 in 南山区", AppDriver.find(result.getWindow().getDecorView(), "王医生"));
        // PullToRefreshListView wraps the real list; tap needs the inner AdapterView that
        // getRefreshableView returns.
        tap(((PullToRefreshListView) result.findViewById(R.id.pull_refresh_list)).getRefreshableView(), "孙医生");
        Activity profile = AppDriver.next(result);
        assertTrue(profile instanceof BasicInfoActivity);
        waitForText(profile, "13800000006");
    }

    @Test
    public void findByKeySaysWhenNothingOrOneselfIsFound() {
        AppCompatActivity main = logIn("13800000005");
        Activity find = openFindFriends(main);
        find.findViewById(R.id.key).performClick();
        Activity byKey = AppDriver.next(find);
        assertTrue(byKey instanceof FindByKeyActivity);

        // With the key field left empty, the search reports that no user was found.
        byKey.findViewById(R.id.find).performClick();
        AppDriver.waitFor(() -> "未查找到该用户".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) byKey.findViewById(R.id.key)).setText("13800000005");
        // Searching for the logged-in user's own number is refused with its own message.
        byKey.findViewById(R.id.find).performClick();
        AppDriver.waitFor(() -> "这是你本人，请重新搜索".equals(ShadowToast.getTextOfLatestToast()));
        // Neither refused search opened another screen.
        assertNull(shadowOf(byKey).getNextStartedActivity());
    }

    @Test
    public void navigationPageReordersDepartmentsAndMembers() throws Exception {
        AppCompatActivity main = logIn("13800000007");
        ((RadioButton) main.findViewById(R.id.main_tab_two)).performClick();
        // The second tab shows NavigationFragment, whose WebView exposes a JavaScript interface
        // under the name "activity".
        AppDriver.waitFor(() -> AppDriver.shown(main) instanceof NavigationFragment);
        WebView page = AppDriver.shown(main).getView().findViewById(R.id.web_view);
        // Taking the bridge from the shadow WebView lets the test call sortPage directly, as the
        // page's script would.
        NavigationFragment.JsInterface bridge = (NavigationFragment.JsInterface) shadowOf(page).getJavascriptInterface("activity");

        // An id of "undefined", a string the page's script could send, gives a data error toast
        // and starts no screen.
        bridge.sortPage(false, "undefined");
        AppDriver.waitFor(() -> "数据异常".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());

        // With false, sortPage opens the department reorder screen for the given organisation id;
        // with true it opens the member reorder screen.
        bridge.sortPage(false, "5");
        Activity orgs = AppDriver.next(main);
        assertTrue(orgs instanceof DragOrgActivity);
        assertEquals("儿科,眼科", reorder(orgs));
        // Reopening the screen shows the stored order: moving the last of two rows to the top
        // turns "儿科,眼科" into "眼科,儿科".
        bridge.sortPage(false, "5");
        assertEquals("the new order is stored", "眼科,儿科", rows(AppDriver.next(main)));
        // The new order must also reach the local database's department list for organisation 5.
        AppDriver.waitFor(() -> "眼科,儿科".equals(Master.getInstance().dbCoreData.getContactOrgList(5).stream()
                .map(ContactOrg::getName).collect(Collectors.joining(","))));

        bridge.sortPage(true, "6");
        Activity members = AppDriver.next(main);
        assertTrue(members instanceof DragUserActivity);
        assertEquals("陈晨,周杰", reorder(members));
        bridge.sortPage(true, "6");
        assertEquals("周杰,陈晨", rows(AppDriver.next(main)));
    }

    /** Drags the last row of a reorder screen to the top, as a long-press drag would, and submits. */
    private static String reorder(Activity drag) throws Exception {
        // The order is read before the move, so the caller sees the old order and can compare it
        // with what a reopened screen shows.
        String before = rows(drag);
        RecyclerView list = drag.findViewById(R.id.recyclerView);
        // The activity's private ItemTouchHelper and that helper's private callback are reached by
        // reflection; calling onMove directly does what a drag would, with no touch events.
        Field helperField = drag.getClass().getDeclaredField("mItemTouchHelper");
        helperField.setAccessible(true);
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) callbackField.get(helperField.get(drag));
        // For a list of two rows, last is 1, so row 1 is moved onto position 0.
        int last = list.getAdapter().getItemCount() - 1;
        // findViewHolderForAdapterPosition only finds rows that are laid out, which rows has
        // already waited for.
        callback.onMove(list, list.findViewHolderForAdapterPosition(last), list.findViewHolderForAdapterPosition(0));
        drag.findViewById(R.id.line_web_btn).performClick();
        // The move counts only after the submit succeeds and the screen closes itself.
        AppDriver.waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()) && drag.isFinishing());
        return before;
    }

    /** The names a reorder screen lists, once loaded, in their order. */
    private static String rows(Activity drag) {
        RecyclerView list = drag.findViewById(R.id.recyclerView);
        // Waits until at least two rows are laid out, so a list with a single row never satisfies
        // it.
        AppDriver.waitFor(() -> list.getChildCount() > 1);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The regex keeps the first double-quoted text of each row's description: if that text
            // is "眼科", the name is 眼科. The (?s) flag lets the trailing .* span line breaks.
            names.append(i > 0 ? "," : "").append(AppDriver.describe(list.getChildAt(i), "").replaceAll("(?s)[^\"]*\"([^\"]*)\".*", "$1"));
        }
        return names.toString();
    }

    private static AppCompatActivity logIn(String phone) {
        // Every test account uses the same password.
        return (AppCompatActivity) AppDriver.logIn(phone, "123456");
    }

    /** Taps the 通讯录 tab; returns its page. */
    private static View openContacts(AppCompatActivity main) {
        ((RadioButton) main.findViewById(R.id.main_tab_three)).performClick();
        // The tab click changes fragments asynchronously, so the contacts fragment is awaited
        // before its view is returned.
        AppDriver.waitFor(() -> AppDriver.shown(main) instanceof ContactFragment);
        return AppDriver.shown(main).getView();
    }

    /** 通讯录 "+" → 添加好友. */
    private static Activity openFindFriends(AppCompatActivity main) {
        openContacts(main).findViewById(R.id.msg_add_btn).performClick();
        // The "+" button opens a PopupWindow; its add-friend item is reached through the
        // application shadow's latest popup.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.add_friend).performClick();
        return AppDriver.next(main);
    }

    /** Starts the screen the caller asked for a result (the host's part), keeping the request code. */
    private Activity pick(Activity caller) {
        // peek reads the recorded start without removing it, which leaves it in place for
        // AppDriver.next to take.
        int code = shadowOf(caller).peekNextStartedActivityForResult().requestCode;
        Activity picker = AppDriver.next(caller);
        // The code is keyed by the picker instance, so nested pickers each keep their own code.
        requestCodes.put(picker, code);
        return picker;
    }

    /** Hands a finished picker's result back to its caller (the host's part). */
    private void handBack(Activity picker, Activity caller) {
        // The picker must already have set its result and finished before that result is
        // delivered.
        assertTrue(picker.isFinishing());
        // For a picker not started through pick, the map lookup is null and unboxing it throws.
        shadowOf(caller).callOnActivityResult(requestCodes.get(picker), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /** Picks the spinner entry with that name and lets the form react. */
    private static void select(Spinner spinner, String name) {
        // The spinner is filled asynchronously; more than one entry is required before a choice is
        // made.
        AppDriver.waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            // Area entries are compared by name; any other item is compared by its string form.
            if (name.equals(item instanceof AreaBean ? ((AreaBean) item).getName() : String.valueOf(item))) {
                spinner.setSelection(i);
                // After the selection, 300 ms of wall time is waited out so that the spinner's
                // listener and any loading it starts can run.
                long end = System.currentTimeMillis() + 300;
                AppDriver.waitFor(() -> System.currentTimeMillis() > end);
                return;
            }
        }
        // Fails if no entry bears the name.
        throw new AssertionError(name + " not offered");
    }

    /** Taps the row of a list that shows the text. */
    private static void tap(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row built from a null convertView is fresh for each position, so rows off screen
            // can be matched too.
            View row = list.getAdapter().getView(i, null, list);
            // The text must match a whole quoted string, so a partial name does not match a longer
            // one.
            if (AppDriver.describe(row, "").contains("\"" + text + "\"")) {
                // performItemClick calls the list's item click listener with the row, its position
                // and its id.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private static boolean shows(Activity activity, String text) {
        // Searches the activity's whole window, dialogs' windows excluded.
        return AppDriver.find(activity.getWindow().getDecorView(), text) != null;
    }

    private static void waitForText(Activity activity, String text) {
        AppDriver.waitFor(() -> shows(activity, text));
    }
}
