// API stand-in server for local runs and tests (not the real backend): config and login endpoints.
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;
import com.zenlevio.im.stub.StubData.User;

import java.util.Objects;

/** base/config.do, userLogin.do and autoLogin.do. */
final class AccountEndpoints {

    private final StubData data;
    private final Sessions sessions;
    private final String xmppDomain;

    AccountEndpoints(StubData data, Sessions sessions, String xmppDomain) {
        this.data = data;
        this.sessions = sessions;
        this.xmppDomain = xmppDomain;
    }

    /**
     * The app's ConfigBean: every URL points back at this server, as the client reached it (the
     * Host header), so an emulator calling 10.0.2.2 gets 10.0.2.2 URLs.
     */
    Reply config(Request request) {
        String base = request.baseUrl();
        JSONObject config = new JSONObject(true);
        config.put("apiUrl", base + "api/");
        config.put("blogUrl", base + "mblog-web/");
        config.put("diskUrl", base + "disk/");
        config.put("uploadUrl", base);
        config.put("downloadAvatarUrl", base);
        config.put("downloadUrl", base);
        config.put("softDownloadUrl", base);
        config.put("wapUrl", base + "wap/");
        config.put("helpURL", base + "help/");
        config.put("XMPPHost", request.hostName());
        config.put("XMPPDomain", xmppDomain);
        config.put("meetingHost", request.hostName());
        config.put("androidVersion", data.config().androidVersion);
        config.put("force", data.config().force);
        return Reply.ok(config);
    }

    /**
     * Login with "key" (telephone, or the user id) and "password" (the MD5 hex the app sends).
     * Issues a new access token for the device named by "serial".
     */
    Reply login(Request request) {
        JSONObject body = request.body();
        String key = trim(body.getString("key"));
        String password = trim(body.getString("password"));
        if (key.isEmpty() || password.isEmpty()) {
            return Reply.fail(1, "user name and password are required");
        }
        User user = data.findUserByLogin(key);
        if (user == null) {
            return Reply.fail(2, "this account does not exist");
        }
        if (!password.equalsIgnoreCase(user.password)) {
            return Reply.fail(1, "wrong user name or password");
        }
        Sessions.Session session = sessions.open(user.userId, body.getString("serial"));

        JSONObject result = new JSONObject(true);
        result.put("accessToken", session.token());
        result.put("expiresIn", sessions.lifetimeSeconds());
        result.put("userId", user.userId);
        result.put("userInfo", data.userInfo(user));
        result.put("organizations", data.loginOrganizations(user));
        result.put("hiddenStatus", data.hiddenStatus(user));
        return Reply.ok(result);
    }

    /**
     * The app's start-up check of a saved login ("accessToken", "userId", "serial"). It answers
     * the user's current profile and orgs, plus:
     * tokenExists 1 when the token is live and belongs to this user, else 0;
     * serialStatus 2 when the calling device is the one of the user's latest login (or the user
     * has not logged in since the server started), else 1 (logged in elsewhere since).
     * An unknown user id gets 3001, which makes the app log out.
     */
    Reply autoLogin(Request request) {
        JSONObject body = request.body();
        Long userId = StubData.toUserId(body.get("userId"));
        User user = userId == null ? null : data.user(userId);
        if (user == null) {
            return Reply.fail(ApiServer.SESSION_EXPIRED, "unknown user, please log in again");
        }
        Sessions.Session session = sessions.find(body.getString("accessToken"));
        boolean tokenExists = session != null && session.userId() == user.userId;
        String serial = body.getString("serial");
        boolean sameDevice = !sessions.hasLoggedIn(user.userId)
                || Objects.equals(sessions.latestSerial(user.userId), serial);

        JSONObject result = new JSONObject(true);
        result.put("userId", user.userId);
        result.put("tokenExists", tokenExists ? 1 : 0);
        result.put("serialStatus", sameDevice ? 2 : 1);
        if (tokenExists) {
            result.put("accessToken", session.token());
            result.put("expiresIn", session.secondsLeft());
        }
        result.put("userInfo", data.userInfo(user));
        result.put("organizations", data.loginOrganizations(user));
        result.put("hiddenStatus", data.hiddenStatus(user));
        return Reply.ok(result);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
