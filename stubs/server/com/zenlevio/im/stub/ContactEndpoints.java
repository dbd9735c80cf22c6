// API stand-in server for local runs and tests (not the real backend): contacts endpoints
// (members of an org, friends and friend groups, profiles, searches, sort orders, and the pushes of
// added orgs and added or changed members).
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;
import com.zenlevio.im.stub.StubData.Friend;
import com.zenlevio.im.stub.StubData.FriendGroup;
import com.zenlevio.im.stub.StubData.Org;
import com.zenlevio.im.stub.StubData.User;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** Contacts endpoints; all need a session. */
final class ContactEndpoints {

    /** Pushes of a new org order and of a new member order (their content is the sortMapper). */
    static final int PUSH_ORG_SORT = 6003;
    static final int PUSH_USER_SORT = 6103;
    /** Pushes of an added org (its content is the org), and of an added or changed member (the member in one org). */
    static final int PUSH_ORG_ADD = 6000;
    static final int PUSH_USER_ADD = 6100;
    static final int PUSH_USER_MODIFY = 6101;

    private final StubData data;
    private final Pushes pushes;

    ContactEndpoints(StubData data, Pushes pushes) {
        this.data = data;
        this.pushes = pushes;
    }

    /** user/findUsersByOrgId.do: the members of "orgId" in their sort order, with a top-level "flag" of the org. */
    Reply usersOfOrg(Request request) {
        Org org = data.org(request.body().getIntValue("orgId"));
        if (org == null) {
            return Reply.fail(1, "organisation not found");
        }
        JSONArray members = new JSONArray();
        for (User user : membersOf(org.id)) {
            members.add(memberJson(user, org.id));
        }
        JSONObject flag = new JSONObject(true);
        flag.put("roomId", org.roomId);
        flag.put("orgId", org.id);
        flag.put("flag", org.flag);
        return new Reply(0, "success", members, Map.of("flag", flag));
    }

    /** friends/list.do: the caller's friend groups, each with its friends. */
    Reply friends(Request request) {
        JSONArray groups = new JSONArray();
        for (FriendGroup group : data.friendGroups()) {
            if (group.userId != request.userId()) {
                continue;
            }
            JSONArray friends = new JSONArray();
            for (Friend friend : data.friends()) {
                User to = data.user(friend.toUserId);
                if (friend.userId == request.userId() && friend.groupId == group.groupId && to != null) {
                    friends.add(friendJson(friend, to));
                }
            }
            JSONObject json = new JSONObject(true);
            json.put("groupId", group.groupId);
            json.put("groupName", group.groupName);
            json.put("friends", friends);
            groups.add(json);
        }
        return Reply.ok(groups);
    }

    /**
     * user/group/update.do: "groups" is the caller's whole list of friend groups after an edit. A
     * group left out is deleted and its friends go to the default group 0.
     */
    Reply updateGroups(Request request) {
        JSONArray groups = request.body().getJSONArray("groups");
        if (groups == null) {
            return Reply.fail(1, "groups are required");
        }
        List<FriendGroup> mine = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            JSONObject json = groups.getJSONObject(i);
            String name = json.getString("groupName");
            if (name == null || name.trim().isEmpty()) {
                return Reply.fail(1, "a group needs a name");
            }
            FriendGroup group = new FriendGroup();
            group.groupId = json.getIntValue("groupId");
            group.userId = request.userId();
            group.groupName = name;
            if (mine.stream().anyMatch(g -> g.groupId == group.groupId)) {
                return Reply.fail(1, "two groups have the id " + group.groupId);
            }
            mine.add(group);
        }
        data.friendGroups().removeIf(g -> g.userId == request.userId());
        data.friendGroups().addAll(mine);
        for (Friend friend : data.friends()) {
            if (friend.userId == request.userId() && mine.stream().noneMatch(g -> g.groupId == friend.groupId)) {
                friend.groupId = 0;
            }
        }
        return Reply.ok(null);
    }

    /** friends/updateFriendsGroup.do: files the friend "toUserId" in the caller's group "groupId". */
    Reply moveFriend(Request request) {
        Friend friend = friendOf(request);
        int groupId = request.body().getIntValue("groupId");
        if (friend == null) {
            return Reply.fail(1, "not a friend");
        }
        if (data.friendGroups().stream().noneMatch(g -> g.userId == request.userId() && g.groupId == groupId)) {
            return Reply.fail(1, "no such group");
        }
        friend.groupId = groupId;
        return Reply.ok(null);
    }

    /** friends/remark.do: the caller's remark name for the friend "toUserId". */
    Reply remark(Request request) {
        Friend friend = friendOf(request);
        if (friend == null) {
            return Reply.fail(1, "not a friend");
        }
        friend.remarkName = request.body().getString("remarkName");
        return Reply.ok(null);
    }

    /** friends/delete.do: ends the friendship with "toUserId" on both sides. */
    Reply deleteFriend(Request request) {
        Long to = StubData.toUserId(request.body().get("toUserId"));
        boolean removed = to != null && data.friends().removeIf(f -> f.userId == request.userId() && f.toUserId == to
                || f.userId == to && f.toUserId == request.userId());
        return removed ? Reply.ok(null) : Reply.fail(1, "not a friend");
    }

    /**
     * user/get.do: the profile of "toUserId": its fields at the top level and inside "userInfo",
     * the path of its first org ("orgas", hospital down) and its services.
     */
    Reply profile(Request request) {
        Long to = StubData.toUserId(request.body().get("toUserId"));
        User user = to == null ? null : data.user(to);
        if (user == null) {
            return Reply.fail(1, "user not found");
        }
        JSONObject info = data.userInfo(user);
        JSONObject result = new JSONObject(true);
        result.putAll(info);
        result.put("userInfo", info);
        JSONArray orgas = new JSONArray();
        if (!user.organizations.isEmpty()) {
            List<Org> path = new ArrayList<>();
            for (Org org = data.org(user.organizations.get(user.organizations.size() - 1)); org != null;
                    org = data.org(org.parentId)) {
                path.add(0, org);
            }
            JSONArray level = orgas;
            for (Org org : path) {
                JSONObject json = new JSONObject(true);
                json.put("name", org.name);
                json.put("childrens", new JSONArray());
                level.add(json);
                level = json.getJSONArray("childrens");
            }
        }
        result.put("orgas", orgas);
        result.put("service", new JSONArray());
        return Reply.ok(result);
    }

    /** user/finduserbykey.do: the user whose telephone or id is "key". */
    Reply findByKey(Request request) {
        String key = request.body().getString("key");
        User user = key == null ? null : data.findUserByLogin(key.trim());
        return user == null ? Reply.fail(1, "user not found") : Reply.ok(personJson(user));
    }

    /**
     * user/query.do, two searches on one path: by "nickName", "sex", age and "areaId" (find
     * friends), else by the hospital's place and industry and the person's name, duty, title and
     * specialities (search people). Pages of "pageSize" after "endUserId".
     */
    Reply queryUsers(Request request) {
        JSONObject body = request.body();
        boolean byCondition = body.containsKey("sex");
        long after = body.getLongValue("endUserId");
        int pageSize = body.getIntValue("pageSize") > 0 ? body.getIntValue("pageSize") : 20;
        JSONArray list = new JSONArray();
        for (User user : data.users()) {
            if (list.size() == pageSize) {
                break;
            }
            if (user.userId <= after || user.userId == request.userId()) {
                continue;
            }
            if (byCondition && matchesCondition(user, body)) {
                list.add(personJson(user));
            } else if (!byCondition && matchesPerson(user, body)) {
                list.add(searchJson(user));
            }
        }
        return Reply.ok(list);
    }

    /** org/query.do: hospitals by place, industry and a part of the name; page "pageNo" of "pageSize". */
    Reply queryOrgs(Request request) {
        JSONObject body = request.body();
        List<Org> found = new ArrayList<>();
        for (Org org : data.children(-1)) {
            if (like(org.province, body.getString("province")) && like(org.city, body.getString("city"))
                    && like(org.area, body.getString("area")) && like(org.occupation, body.getString("occupation"))
                    && like(org.occupationItem, body.getString("occupationItem")) && like(org.name, body.getString("name"))) {
                found.add(org);
            }
        }
        int pageSize = body.getIntValue("pageSize") > 0 ? body.getIntValue("pageSize") : 20;
        int from = Math.min(found.size(), body.getIntValue("pageNo") * pageSize);
        JSONArray list = new JSONArray();
        for (Org org : found.subList(from, Math.min(found.size(), from + pageSize))) {
            list.add(data.orgJson(org));
        }
        return Reply.ok(list);
    }

    /** org/getOrgByParentId.do: the orgs right under "orgId", in their sort order. */
    Reply childOrgs(Request request) {
        JSONArray list = new JSONArray();
        for (Org org : data.children(request.body().getIntValue("orgId"))) {
            list.add(data.orgJson(org));
        }
        return Reply.ok(list);
    }

    /** org/orgsort.do: "sortMapper" [{id, sort}] gives the orgs their new places. */
    Reply sortOrgs(Request request) {
        JSONArray mapper = request.body().getJSONArray("sortMapper");
        for (int i = 0; mapper != null && i < mapper.size(); i++) {
            Org org = data.org(mapper.getJSONObject(i).getIntValue("id"));
            if (org != null) {
                org.sort = mapper.getJSONObject(i).getIntValue("sort");
            }
        }
        pushToHospital(request.body().getIntValue("orgId"), PUSH_ORG_SORT, mapper);
        return Reply.ok(null);
    }

    /** user/usersort.do: "sortMapper" [{userId, sort}] gives the members of "orgId" their new places. */
    Reply sortUsers(Request request) {
        int orgId = request.body().getIntValue("orgId");
        JSONArray mapper = request.body().getJSONArray("sortMapper");
        for (int i = 0; mapper != null && i < mapper.size(); i++) {
            User user = data.user(mapper.getJSONObject(i).getLongValue("userId"));
            if (user != null) {
                user.sorts.put(orgId, mapper.getJSONObject(i).getIntValue("sort"));
            }
        }
        pushToHospital(orgId, PUSH_USER_SORT, mapper);
        return Reply.ok(null);
    }

    /**
     * friends/attention/add: the caller follows "toUserId"; when that user follows back, both
     * become friends. Answers {type: 1 following, 2 now friends}.
     */
    Reply follow(Request request) {
        Long to = StubData.toUserId(request.body().get("toUserId"));
        if (to == null || data.user(to) == null || to == request.userId()) {
            return Reply.fail(1, "user not found");
        }
        Friend mine = relation(request.userId(), to);
        Friend theirs = friendOf(to, request.userId());
        boolean mutual = theirs != null && theirs.status > 0;
        mine.status = mutual ? 2 : 1;
        if (mutual) {
            theirs.status = 2;
        }
        return Reply.ok(Collections.singletonMap("type", mine.status));
    }

    /** friends/attention/delete: the caller no longer follows "toUserId"; a friend who had the caller keeps a one-way row. */
    Reply unfollow(Request request) {
        Long to = StubData.toUserId(request.body().get("toUserId"));
        Friend mine = to == null ? null : friendOf(request.userId(), to);
        if (mine == null || mine.status < 1) {
            return Reply.fail(1, "not followed");
        }
        data.friends().remove(mine);
        Friend theirs = friendOf(to, request.userId());
        if (theirs != null && theirs.status == 2) {
            theirs.status = 1;
        }
        return Reply.ok(null);
    }

    /** friends/blacklist/add: the caller blocks "toUserId" (status -1). */
    Reply block(Request request) {
        Long to = StubData.toUserId(request.body().get("toUserId"));
        if (to == null || data.user(to) == null) {
            return Reply.fail(1, "user not found");
        }
        relation(request.userId(), to).status = -1;
        return Reply.ok(null);
    }

    /** friends/blacklist/delete: unblocks "toUserId"; a friend who still has the caller is a friend again. Answers {status}. */
    Reply unblock(Request request) {
        Long to = StubData.toUserId(request.body().get("toUserId"));
        Friend mine = to == null ? null : friendOf(request.userId(), to);
        if (mine == null || mine.status != -1) {
            return Reply.fail(1, "not blocked");
        }
        Friend theirs = friendOf(to, request.userId());
        mine.status = theirs != null && theirs.status == 2 ? 2 : 0;
        if (mine.status == 0) {
            data.friends().remove(mine);
        }
        return Reply.ok(Collections.singletonMap("status", mine.status));
    }

    /** After org/syncOrgInfofromim.do: tells the hospital of the org that the reply adds (6000). */
    Reply orgAdded(Reply reply) {
        if (reply.code() == 0) {
            JSONObject org = (JSONObject) reply.result();
            pushToHospital(org.getIntValue("id"), PUSH_ORG_ADD, org);
        }
        return reply;
    }

    /** After user/syncUserInfofromim.do: tells the hospitals of the member that the reply adds (6100). */
    Reply memberAdded(Reply reply) {
        if (reply.code() == 0) {
            pushMember(((JSONObject) reply.result()).getLongValue("userId"), PUSH_USER_ADD);
        }
        return reply;
    }

    /** After a profile save: tells the caller's colleagues of the caller's member rows (6101). */
    Reply memberChanged(Request request, Reply reply) {
        if (reply.code() == 0) {
            pushMember(request.userId(), PUSH_USER_MODIFY);
        }
        return reply;
    }

    // ---------------------------------------------------------------- helpers

    /** Tells every member of the org's hospital of a change (a new order, org or member). */
    private void pushToHospital(int orgId, int type, JSON content) {
        Org org = data.org(orgId);
        if (org != null && content != null) {
            for (User user : data.membersUnder(data.root(org).id)) {
                pushes.send(user.userId, type, content.toJSONString(), orgId, null);
            }
        }
    }

    /** One push per org of the user: its member row there, with that org as its only organization. */
    private void pushMember(long userId, int type) {
        User user = data.user(userId);
        for (Integer orgId : user.organizations) {
            JSONObject member = memberJson(user, orgId);
            member.put("organizations", List.of(orgId));
            pushToHospital(orgId, type, member);
        }
    }

    /** The caller's row for "to", made (in the default group 0) when there is none. */
    private Friend relation(long userId, long to) {
        Friend friend = friendOf(userId, to);
        if (friend == null) {
            friend = new Friend();
            friend.userId = userId;
            friend.toUserId = to;
            friend.createTime = System.currentTimeMillis() / 1000;
            data.friends().add(friend);
        }
        return friend;
    }

    private List<User> membersOf(int orgId) {
        List<User> members = new ArrayList<>();
        for (User user : data.users()) {
            if (user.organizations.contains(orgId)) {
                members.add(user);
            }
        }
        members.sort(Comparator.comparingInt((User u) -> u.sorts.getOrDefault(orgId, Integer.MAX_VALUE))
                .thenComparingLong(u -> u.userId));
        return members;
    }

    private Friend friendOf(Request request) {
        Long to = StubData.toUserId(request.body().get("toUserId"));
        return to == null ? null : friendOf(request.userId(), to);
    }

    private Friend friendOf(long userId, long to) {
        for (Friend friend : data.friends()) {
            if (friend.userId == userId && friend.toUserId == to) {
                return friend;
            }
        }
        return null;
    }

    private boolean matchesCondition(User user, JSONObject body) {
        int sex = body.getIntValue("sex");
        int age = age(user);
        int areaId = body.getIntValue("areaId");
        return like(user.nickName, body.getString("nickName")) && (sex == 0 || sex == user.gender)
                && age >= body.getIntValue("minAge") && age <= body.getIntValue("maxAge")
                && (areaId == 0 || inArea(user.areaId, areaId));
    }

    private boolean matchesPerson(User user, JSONObject body) {
        Org hospital = user.organizations.isEmpty() ? null : data.root(data.org(user.organizations.get(user.organizations.size() - 1)));
        if (hospital == null) {
            return false;
        }
        return like(hospital.province, body.getString("province")) && like(hospital.city, body.getString("city"))
                && like(hospital.area, body.getString("area")) && like(hospital.occupation, body.getString("occupation"))
                && like(hospital.occupationItem, body.getString("occupationItem"))
                && like(hospital.name, body.getString("orgName")) && like(user.name, body.getString("userName"))
                && like(user.duty, body.getString("duty")) && like(user.title, body.getString("title"))
                && like(user.specialities, body.getString("specialities"));
    }

    /** True when the filter is empty or is a part of the value. */
    private static boolean like(String value, String filter) {
        return filter == null || filter.trim().isEmpty() || value != null && value.contains(filter.trim());
    }

    /** True when the area code is the one asked for or lies in it (440305 lies in 440300 and 440000). */
    private static boolean inArea(int area, int asked) {
        String code = String.valueOf(asked).replaceAll("(00)+$", "");
        return area == asked || String.valueOf(area).startsWith(code) && code.length() < 6;
    }

    private static int age(User user) {
        try {
            return Period.between(LocalDate.parse(user.birthDate), LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** A member of an org as the app's OrganizationUser.Result reads it. */
    private JSONObject memberJson(User user, int orgId) {
        JSONObject json = new JSONObject(true);
        json.put("userId", user.userId);
        json.put("name", user.name);
        json.put("title", user.title);
        json.put("telephone", user.telephone);
        json.put("mobile", user.detail.getString("mobile"));
        json.put("shortNumber", user.shortNumber);
        json.put("gender", user.gender);
        json.put("birthDate", user.birthDate);
        json.put("certificationStatus", user.certificationStatus);
        json.put("delFlag", 0);
        json.put("innerHidden", user.innerHidden);
        json.put("outerHidden", user.outerHidden);
        json.put("sort", user.sorts.getOrDefault(orgId, Integer.MAX_VALUE));
        json.put("organizations", new JSONArray(new ArrayList<>(user.organizations)));
        return json;
    }

    /** A friend as the app's GroupFriend.Friends reads it. */
    private JSONObject friendJson(Friend friend, User to) {
        JSONObject json = new JSONObject(true);
        json.put("createTime", friend.createTime);
        json.put("userId", friend.userId);
        json.put("toUserId", friend.toUserId);
        json.put("toNickname", to.nickName);
        json.put("remarkName", friend.remarkName);
        json.put("status", friend.status);
        json.put("mobile", to.detail.getString("mobile"));
        json.put("telephone", to.telephone);
        json.put("shortNumber", to.shortNumber);
        json.put("title", to.title);
        JSONArray orgas = new JSONArray();
        for (Integer id : to.organizations) {
            Org org = data.org(id);
            if (org != null && org.parentId == -1) {
                orgas.add(Collections.singletonMap("name", org.name));
            }
        }
        json.put("orgas", orgas);
        return json;
    }

    /** A user as the app's FriendInfo reads it (find friends). */
    private JSONObject personJson(User user) {
        JSONObject json = new JSONObject(true);
        json.put("userId", user.userId);
        json.put("nickname", user.nickName);
        json.put("sex", user.gender);
        json.put("userAge", age(user));
        json.put("areaId", user.areaId);
        json.put("delFlag", 0);
        json.put("anonymous", user.anonymous == null ? 0 : 1);
        return json;
    }

    /** A user as the app's SearchUser.Result reads it (search people): hospital and department. */
    private JSONObject searchJson(User user) {
        Org dep = data.org(user.organizations.get(user.organizations.size() - 1));
        Org hospital = data.root(dep);
        JSONObject json = new JSONObject(true);
        json.put("userId", user.userId);
        json.put("name", user.name);
        json.put("title", user.title);
        json.put("specialities", user.specialities);
        json.put("telephone", user.telephone);
        json.put("orgId", hospital.id);
        json.put("orgName", hospital.name);
        json.put("depId", dep.id);
        json.put("depName", dep.name);
        json.put("innerHidden", user.innerHidden);
        json.put("outerHidden", user.outerHidden);
        return json;
    }
}
