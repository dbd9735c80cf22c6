package com.zenlevio.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSON;
import com.zenlevio.im.stub.ApiServer;
import com.zenlevio.im.ui.MainActivity;
import com.zenlevio.im.ui.account.ActivateActivity;
import com.zenlevio.im.ui.account.FindPasswordActivity;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.account.RegisterActivity;
import com.zenlevio.im.ui.account.RegisterPasswordActivity;
import com.zenlevio.im.ui.account.RegisterUserBasicInfoActivity;
import com.zenlevio.im.ui.account.SelectOrgAddressActivity;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.zenlevio.im.xmpp.CoreService;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs A1-A5 (reset a password, activate, register, real-name verification, detailed profile) against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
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
        AppDriver.waitFor(() -> api.phoneCode("13800000050") != null);
        type(reset, R.id.verification_code_txt, "x" + api.phoneCode("13800000050"));
        type(reset, R.id.new_password_txt, "abc123");
        type(reset, R.id.comfirm_password_txt, "abc124");
        reset.findViewById(R.id.login_btn).performClick();
        toast(R.string.password_diff);
        type(reset, R.id.comfirm_password_txt, "abc123");
        reset.findViewById(R.id.login_btn).performClick();
        toast(R.string.verification_code_input_failed);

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
        assertEquals("北京市", text(address, R.id.province_tv));
        pick(address, R.id.province_rl, "广东省");
        pick(address, R.id.city_rl, "深圳市");
        pick(address, R.id.area_rl, "南山区");
        address.findViewById(R.id.next_btn).performClick();
        Activity hospitals = AppDriver.next(address);
        AppDriver.waitFor(() -> row(hospitals, "示例第一医院") >= 0);
        tapRow(hospitals, "示例第一医院");
        Activity members = AppDriver.next(hospitals);

        type(members, R.id.key, "张");
        members.findViewById(R.id.find).performClick();
        AppDriver.waitFor(() -> row(members, "张伟") >= 0);
        tapRow(members, "张伟");
        toast("你已在本医院激活，请登录");
        type(members, R.id.key, "何");
        members.findViewById(R.id.find).performClick();
        AppDriver.waitFor(() -> row(members, "何静") >= 0);
        tapRow(members, "何静");
        Activity activate = AppDriver.next(members);
        assertTrue(activate instanceof ActivateActivity);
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
        logInAndChat(AppDriver.next(basic), "13900000050", "new999", null);
        assertEquals("新同事", Master.getInstance().mLoginUser.getNickname());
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
        CoreService chat = AppDriver.startService().get();
        AppDriver.waitFor(chat::isAuthenticated);
    }

    /** Opens an area picker from the address screen and picks the row; the pick comes back by broadcast. */
    private static void pick(Activity address, int rowId, String name) {
        address.findViewById(rowId).performClick();
        Activity areas = AppDriver.next(address);
        tapRow(areas, name);
        AppDriver.waitFor(() -> name.equals(text(address, rowId == R.id.province_rl ? R.id.province_tv
                : rowId == R.id.city_rl ? R.id.city_tv : R.id.area_tv)));
    }

    private static int row(Activity activity, String name) {
        ListView list = ((PullToRefreshSlideListView) activity.findViewById(R.id.activateRecycler)).getRefreshableView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item != null && JSON.toJSONString(item).contains("\"" + name + "\"")) {
                return i;
            }
        }
        return -1;
    }

    private static void tapRow(Activity activity, String name) {
        ListView list = ((PullToRefreshSlideListView) activity.findViewById(R.id.activateRecycler)).getRefreshableView();
        int position = row(activity, name);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void toast(int id) {
        toast(RuntimeEnvironment.getApplication().getString(id));
    }

    private static void toast(String text) {
        AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
