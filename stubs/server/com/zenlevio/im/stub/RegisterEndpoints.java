// API stand-in server for local runs and tests (not the real backend): phone codes, password reset,
// hospital account activation, registration, real-name verification and the detailed profile.
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;
import com.zenlevio.im.stub.StubData.Org;
import com.zenlevio.im.stub.StubData.User;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Phone codes: no SMS can be sent, so each code issued is written to the server's log (and
 * {@link #code} hands it to the tests). A code stays valid for its phone until it is used by a
 * reset, an activation or a registration, or a new one is issued. Every new password also becomes
 * the user's chat password (the MD5 hex the app logs in to the chat server with).
 */
final class RegisterEndpoints {
    /** A number that is already registered. */
    static final int PHONE_TAKEN = 2001;
    /** A number that no user has. */
    static final int PHONE_UNKNOWN = 2002;

    private final StubData data;
    private final Uploads uploads;
    private final Consumer<User> chatAccount;
    private final Map<String, String> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    RegisterEndpoints(StubData data, Uploads uploads, Consumer<User> chatAccount) {
        this.data = data;
        this.uploads = uploads;
        this.chatAccount = chatAccount;
    }

    /** The last code issued for a phone, or null. */
    synchronized String code(String telephone) {
        return codes.get(telephone);
    }

    /** user/phonecode.do {telephone, type}: type 0 = to register (a new number), 1 = to reset (a known one). */
    synchronized Reply phoneCode(Request request) {
        String telephone = text(request.body(), "telephone");
        User user = byPhone(telephone);
        if ("0".equals(text(request.body(), "type"))) {
            if (user != null) {
                return Reply.fail(PHONE_TAKEN, "该手机号已注册");
            }
        } else if (user == null) {
            return Reply.fail(PHONE_UNKNOWN, "该手机号未注册");
        }
        return issue(telephone);
    }

    /** user/phonecodebyuserid.do {telephone, userId}: a code to activate that member with this number. */
    synchronized Reply phoneCodeByUserId(Request request) {
        String telephone = text(request.body(), "telephone");
        User user = member(request.body());
        if (user == null) {
            return Reply.fail(PHONE_UNKNOWN, "该用户不存在");
        }
        User owner = byPhone(telephone);
        if (owner != null && owner != user) {
            return Reply.fail(PHONE_TAKEN, "该手机号已注册");
        }
        return issue(telephone);
    }

    /** user/verifycode.do {telephone, phonecode}: checks the code without using it up. */
    synchronized Reply verifyCode(Request request) {
        return codeMatches(request.body()) ? Reply.ok(null) : Reply.fail(1, "验证码错误");
    }

    /** user/resetpassword.do {telephone, phonecode, password (MD5)}. */
    synchronized Reply resetPassword(Request request) {
        JSONObject body = request.body();
        User user = byPhone(text(body, "telephone"));
        if (user == null) {
            return Reply.fail(PHONE_UNKNOWN, "该手机号未注册");
        }
        if (!useCode(body)) {
            return Reply.fail(1, "验证码错误");
        }
        setPassword(user, text(body, "password"));
        return Reply.ok(null);
    }

    /** user/activateAccount.do {telephone, phonecode, password (MD5), userId}: the member's number, password and status. */
    synchronized Reply activate(Request request) {
        JSONObject body = request.body();
        User user = member(body);
        if (user == null || !"0".equals(user.certificationStatus)) {
            return Reply.fail(1, "该用户不存在或已激活");
        }
        if (!useCode(body)) {
            return Reply.fail(1, "验证码错误");
        }
        user.telephone = text(body, "telephone");
        user.certificationStatus = "1";
        setPassword(user, text(body, "password"));
        return Reply.ok(null);
    }

    /** user/register.do {telephone, phonecode, password (MD5), nickName, sex}: a new user in no organisation. */
    synchronized Reply register(Request request) {
        JSONObject body = request.body();
        String telephone = text(body, "telephone");
        if (byPhone(telephone) != null) {
            return Reply.fail(PHONE_TAKEN, "该手机号已注册");
        }
        if (!useCode(body)) {
            return Reply.fail(1, "验证码错误");
        }
        User user = new User();
        user.telephone = telephone;
        user.nickName = text(body, "nickName");
        user.gender = body.getIntValue("sex");
        user.certificationStatus = "0";
        data.addUser(user);
        setPassword(user, text(body, "password"));
        return Reply.ok(null);
    }

    /**
     * org/getTopOrgList.do {province, city, area, pageNo, pageSize}: the hospitals in that place (an
     * empty or missing name matches any), one page of them.
     */
    Reply topOrgs(Request request) {
        JSONObject body = request.body();
        List<Org> list = new ArrayList<>();
        for (Org org : data.children(-1)) {
            if (org.delFlag == 0 && matches(body, "province", org.province)
                    && matches(body, "city", org.city) && matches(body, "area", org.area)) {
                list.add(org);
            }
        }
        int size = body.getIntValue("pageSize") > 0 ? body.getIntValue("pageSize") : list.size();
        int from = Math.max(body.getIntValue("pageNo") - 1, 0) * size;
        JSONArray page = new JSONArray();
        for (Org org : list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()))) {
            page.add(data.orgJson(org));
        }
        return Reply.ok(page);
    }

    /**
     * user/findOrgByUserName.do {name, orgId}: the hospital's members whose name holds the text,
     * with their department and section and whether they are activated ("0" = not yet).
     */
    Reply findOrgUser(Request request) {
        String name = text(request.body(), "name");
        int orgId = request.body().getIntValue("orgId");
        JSONArray list = new JSONArray();
        for (User user : data.users()) {
            if (user.name == null || !user.name.contains(name) || !data.orgsWithAncestors(user).contains(orgId)) {
                continue;
            }
            JSONObject row = new JSONObject(true);
            row.put("userId", user.userId);
            row.put("name", user.name);
            row.put("telephone", user.telephone);
            for (Integer id : user.organizations) {
                Org org = data.org(id);
                Org parent = org == null ? null : data.org(org.parentId);
                if (parent != null && parent.id == orgId) {
                    row.put("departName", org.name);
                } else if (parent != null && parent.parentId == orgId) {
                    row.put("sectionName", org.name);
                }
            }
            row.put("certificationStatus", user.certificationStatus);
            list.add(row);
        }
        return Reply.ok(list);
    }

    /**
     * /upload/UploadIDcard (multipart: userId, file1..file3): stores the pictures; answers
     * {returncode, success: the number stored, data:{idCards:[{oFileName: the client's file name, oUrl}]}}.
     */
    JSONObject idCards(Uploads.Form form) {
        String userId = form.fields().getOrDefault("userId", "");
        JSONArray idCards = new JSONArray();
        for (Uploads.Part part : form.files()) {
            JSONObject card = new JSONObject(true);
            card.put("oFileName", part.fileName());
            card.put("oUrl", uploads.store("idcard/" + userId + "/" + part.name() + "-"
                    + part.fileName().replaceAll("[^A-Za-z0-9._-]", "_"), part.bytes(), form.baseUrl()));
            idCards.add(card);
        }
        JSONObject reply = new JSONObject(true);
        Long id = StubData.toUserId(userId);
        reply.put("returncode", id == null || data.user(id) == null || idCards.isEmpty() ? 1 : 0);
        reply.put("success", idCards.size());
        reply.put("data", new JSONObject(true).fluentPut("idCards", idCards));
        return reply;
    }

    /** user/certification.do {name, idCard, idCardUserUrl, idCardFrontUrl, idCardBackUrl}: the caller's real name is verified. */
    synchronized Reply certification(Request request) {
        JSONObject body = request.body();
        User user = data.user(request.userId());
        String idCard = text(body, "idCard");
        if (text(body, "name").isEmpty() || !idCard.matches("\\d{14}[0-9a-zA-Z]|\\d{17}[0-9a-zA-Z]")) {
            return Reply.fail(1, "姓名或身份证号不正确");
        }
        JSONObject certification = new JSONObject(true);
        for (String key : new String[] {"name", "idCard", "idCardUserUrl", "idCardFrontUrl", "idCardBackUrl"}) {
            certification.put(key, text(body, key));
        }
        user.certification = certification;
        user.name = text(body, "name");
        user.certificationStatus = "1";
        return Reply.ok(null);
    }

    /**
     * user/binduserdetail.do, in either form, into the user's profile: UserDetailInfo's (the
     * detailed profile: "Education", and "hometown" as an area id) or SelfInfoActivity's (kept as
     * sent, but its school rows "education" are read back as "educations"). Gender and birth date
     * are the profile's own, which user/update.do also sets: the latest save wins. Duty, title,
     * specialities and short number are the profile's own too, which member lists and searches
     * read. Answers the profile as user/get.do does.
     */
    synchronized Reply bindUserDetail(Request request) {
        JSONObject body = request.body();
        User user = data.user(request.userId());
        boolean detailed = body.containsKey("Education");
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            String key = entry.getKey();
            if (key.equals("name") || key.equals("email") || key.equals("description") || key.equals("duty")
                    || key.equals("title") || key.equals("specialities") || key.equals("shortNumber")) {
                setField(user, key, body.getString(key));
            } else if (detailed && key.equals("Education")) {
                user.detail.put("education", entry.getValue());
            } else if (detailed && key.equals("hometown")) {
                user.areaId = body.getIntValue(key);
            } else if (key.equals("gender")) {
                user.gender = body.getIntValue(key);
            } else if (key.equals("birthDate")) {
                user.birthDate = body.getString(key);
            } else if (key.equals("education")) {
                user.detail.put("educations", entry.getValue());
            } else if (!key.equals("accessToken") && !key.equals("userId")) {
                user.detail.put(key, entry.getValue());
            }
        }
        return Reply.ok(data.userInfo(user));
    }

    private static void setField(User user, String key, String value) {
        if (key.equals("name")) {
            user.name = value;
        } else if (key.equals("email")) {
            user.email = value;
        } else if (key.equals("duty")) {
            user.duty = value;
        } else if (key.equals("title")) {
            user.title = value;
        } else if (key.equals("specialities")) {
            user.specialities = value;
        } else if (key.equals("shortNumber")) {
            user.shortNumber = value;
        } else {
            user.description = value;
        }
    }

    private Reply issue(String telephone) {
        if (!telephone.matches("\\d{11}")) {
            return Reply.fail(1, "手机号码格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(telephone, code);
        System.out.println("API stand-in: SMS code for " + telephone + ": " + code);
        return Reply.ok(null);
    }

    private boolean codeMatches(JSONObject body) {
        String code = codes.get(text(body, "telephone"));
        return code != null && code.equals(text(body, "phonecode"));
    }

    private boolean useCode(JSONObject body) {
        return codeMatches(body) && codes.remove(text(body, "telephone")) != null;
    }

    private void setPassword(User user, String md5) {
        user.password = md5.toLowerCase();
        chatAccount.accept(user);
    }

    private User byPhone(String telephone) {
        for (User user : data.users()) {
            if (telephone.equals(user.telephone)) {
                return user;
            }
        }
        return null;
    }

    private User member(JSONObject body) {
        Long userId = StubData.toUserId(body.get("userId"));
        return userId == null ? null : data.user(userId);
    }

    private static boolean matches(JSONObject body, String key, String value) {
        String wanted = text(body, key);
        return wanted.isEmpty() || wanted.equals(value);
    }

    private static String text(JSONObject body, String key) {
        String value = body.getString(key);
        return value == null ? "" : value.trim();
    }
}
