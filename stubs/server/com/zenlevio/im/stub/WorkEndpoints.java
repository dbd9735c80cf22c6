// API stand-in server for local runs and tests (not the real backend): the work tab's endpoints
// (part-time applications, org structure, rooms' members, my services).
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;
import com.zenlevio.im.stub.StubData.Apply;
import com.zenlevio.im.stub.StubData.Org;
import com.zenlevio.im.stub.StubData.Service;
import com.zenlevio.im.stub.StubData.User;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Work endpoints; all need a session. */
final class WorkEndpoints {

    /** The push that tells an org's managers of a new application: content = the application. */
    static final int PUSH_NEW_APPLY = 6105;
    /** The push that tells the applicant the result: content = the application. */
    static final int PUSH_APPLY_RESULT = 6106;

    private final StubData data;
    private final Pushes pushes;

    WorkEndpoints(StubData data, Pushes pushes) {
        this.data = data;
        this.pushes = pushes;
    }

    /** web/wap/applylist.do: the applications to "orgId", newest first. */
    Reply applications(Request request) {
        int orgId = request.body().getIntValue("orgId");
        JSONArray list = new JSONArray();
        for (Apply apply : data.applies()) {
            if (apply.orgId == orgId) {
                list.add(0, applyJson(apply));
            }
        }
        return Reply.ok(list);
    }

    /**
     * web/wap/approved.do: a manager of the org approves (status 1: the applicant joins the
     * department or section) or refuses (status 2, with "resultMessage") application "id"; the
     * applicant gets a 6106 push.
     */
    Reply answer(Request request) {
        JSONObject body = request.body();
        Apply apply = data.applies().stream().filter(a -> a.id == body.getIntValue("id")).findFirst().orElse(null);
        if (apply == null) {
            return Reply.fail(1, "no such application");
        }
        if (!data.user(request.userId()).orgManager.contains(apply.orgId)) {
            return Reply.fail(1, "not a manager of this organisation");
        }
        if (apply.status != 0) {
            return Reply.fail(1, "the application has been answered");
        }
        apply.status = body.getIntValue("status");
        apply.resultMessage = body.getString("resultMessage");
        User applicant = data.user(apply.userId);
        if (apply.status == 1 && applicant != null) {
            applicant.organizations.add(apply.sectionId > 0 ? apply.sectionId : apply.departId);
        }
        String json = applyJson(apply).toJSONString();
        pushes.send(apply.userId, PUSH_APPLY_RESULT, json, apply.orgId, json);
        return Reply.ok(null);
    }

    /** org/getTreeById.do: "orgId" with its departments ("childrens"), each with its sections ("childrensX"). */
    Reply tree(Request request) {
        Org org = data.org(request.body().getIntValue("orgId"));
        if (org == null) {
            return Reply.fail(1, "no such organisation");
        }
        JSONObject json = treeJson(org);
        JSONArray departs = new JSONArray();
        for (Org depart : data.children(org.id)) {
            if (depart.delFlag == 0) {
                JSONObject item = treeJson(depart);
                JSONArray sections = new JSONArray();
                for (Org section : data.children(depart.id)) {
                    if (section.delFlag == 0) {
                        sections.add(treeJson(section));
                    }
                }
                item.put("childrensX", sections);
                departs.add(item);
            }
        }
        json.put("childrens", departs);
        return Reply.ok(json);
    }

    /** org/addOrgApply.do: the caller applies to "orgId" / "departId" / "sectionId" (-1: none); its managers get a 6105 push. */
    Reply apply(Request request) {
        JSONObject body = request.body();
        Org org = data.org(body.getIntValue("orgId"));
        if (org == null || data.org(body.getIntValue("departId")) == null) {
            return Reply.fail(1, "no such organisation");
        }
        Apply apply = new Apply();
        apply.id = data.applies().stream().mapToInt(a -> a.id).max().orElse(0) + 1;
        apply.userId = request.userId();
        apply.orgId = org.id;
        apply.departId = body.getIntValue("departId");
        apply.sectionId = body.containsKey("sectionId") ? body.getIntValue("sectionId") : -1;
        apply.applytime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        apply.applyMessage = "";
        data.applies().add(apply);
        String json = applyJson(apply).toJSONString();
        for (User user : data.users()) {
            if (user.orgManager.contains(org.id)) {
                pushes.send(user.userId, PUSH_NEW_APPLY, json, org.id, json);
            }
        }
        return Reply.ok(null);
    }

    /** org/syncOrgInfofromim.do: adds a department (category 1) or section (category 2) "name" under "parentUniqueId". */
    Reply addOrg(Request request) {
        JSONObject body = request.body();
        Org parent = data.orgByUniqueId(body.getString("parentUniqueId"));
        String name = body.getString("name");
        if (parent == null || name == null || name.isEmpty()) {
            return Reply.fail(1, "no parent organisation or no name");
        }
        Org org = new Org();
        org.parentId = parent.id;
        org.name = name;
        org.parentUniqueId = parent.uniqueId;
        org.sort = data.children(parent.id).size() + 1;
        org.flag = 1;
        data.addOrg(org);
        org.uniqueId = parent.uniqueId + "-" + (body.getIntValue("category") == 2 ? "S" : "D") + org.id;
        org.roomId = String.valueOf(50000000000000L + org.id);
        org.createTime = System.currentTimeMillis() / 1000;
        return Reply.ok(data.orgJson(org));
    }

    /** user/syncUserInfofromim.do: adds a member {name, telephone, email, duty} to the orgs of "orgUniqueId". */
    Reply addUser(Request request) {
        JSONObject body = request.body();
        User user = new User();
        user.name = body.getString("name");
        user.nickName = user.name;
        user.telephone = body.getString("telephone");
        user.email = body.getString("email");
        user.duty = body.getString("duty");
        user.password = "";
        user.certificationStatus = "0";
        JSONArray uniqueIds = body.getJSONArray("orgUniqueId");
        for (int i = 0; uniqueIds != null && i < uniqueIds.size(); i++) {
            Org org = data.orgByUniqueId(uniqueIds.getString(i));
            if (org != null) {
                user.organizations.add(org.id);
            }
        }
        if (user.name == null || user.name.isEmpty() || user.organizations.isEmpty()) {
            return Reply.fail(1, "no name or no organisation");
        }
        // a member who already has an account (by telephone) joins the orgs instead
        User known = user.telephone == null ? null : data.findUserByLogin(user.telephone);
        if (known != null) {
            user.organizations.removeAll(known.organizations);
            known.organizations.addAll(user.organizations);
            user = known;
        } else {
            data.addUser(user);
        }
        JSONObject json = new JSONObject(true);
        json.put("userId", user.userId);
        json.put("name", user.name);
        json.put("telephone", user.telephone);
        return Reply.ok(json);
    }

    /** room/get.do: the org room "roomId" with its owner and members (everyone in the org or below it). */
    Reply room(Request request) {
        Org org = data.orgByRoomId(request.body().getString("roomId"));
        if (org == null) {
            return Reply.fail(1, "no such room");
        }
        // the room's owner is the system member "1" (which the app's member lists leave out), listed first among the members
        JSONArray members = new JSONArray();
        JSONObject owner = new JSONObject(true);
        owner.put("userId", "1");
        owner.put("nickName", "系统消息");
        members.add(owner);
        for (User user : data.membersUnder(org.id)) {
            JSONObject member = new JSONObject(true);
            member.put("userId", String.valueOf(user.userId));
            member.put("nickName", user.nickName);
            member.put("delFlag", 0);
            members.add(member);
        }
        JSONObject json = new JSONObject(true);
        json.put("id", org.roomId);
        json.put("roomId", org.roomId);
        json.put("name", org.name);
        json.put("createTime", org.createTime);
        json.putAll(owner);
        json.put("members", members);
        return Reply.ok(json);
    }

    /** findUserServiceByUserId.do: the services of "toUserId" (default: the caller). */
    Reply services(Request request) {
        Long owner = request.body().containsKey("toUserId") ? StubData.toUserId(request.body().get("toUserId")) : Long.valueOf(request.userId());
        JSONArray list = new JSONArray();
        for (Service service : data.services()) {
            if (owner != null && service.userId == owner) {
                list.add(serviceJson(service));
            }
        }
        return Reply.ok(list);
    }

    /** addUserService.do: the caller adds a service {url, name, remark}. */
    Reply addService(Request request) {
        JSONObject body = request.body();
        if (body.getString("url") == null || body.getString("url").isEmpty()) {
            return Reply.fail(1, "no url");
        }
        Service service = new Service();
        service.id = data.services().stream().mapToLong(s -> s.id).max().orElse(0) + 1;
        service.userId = request.userId();
        service.url = body.getString("url");
        service.name = body.getString("name");
        service.remark = body.getString("remark");
        data.services().add(service);
        return Reply.ok(serviceJson(service));
    }

    /** delUserServiceById.do: the caller deletes its service "id". */
    Reply deleteService(Request request) {
        long id = request.body().getLongValue("id");
        boolean removed = data.services().removeIf(s -> s.id == id && s.userId == request.userId());
        return removed ? Reply.ok(null) : Reply.fail(1, "no such service");
    }

    private JSONObject applyJson(Apply apply) {
        User user = data.user(apply.userId);
        Org org = data.org(apply.orgId);
        Org depart = data.org(apply.departId);
        Org section = data.org(apply.sectionId);
        JSONObject json = new JSONObject(true);
        json.put("id", apply.id);
        json.put("userId", String.valueOf(apply.userId));
        json.put("userName", user == null ? "" : user.name);
        json.put("orgName", org == null ? "" : org.name);
        json.put("departName", depart == null ? "" : depart.name);
        json.put("sectionName", section == null ? "" : section.name);
        json.put("applytime", apply.applytime);
        json.put("applyMessage", apply.applyMessage);
        json.put("status", apply.status);
        json.put("resultMessage", apply.resultMessage);
        return json;
    }

    private static JSONObject treeJson(Org org) {
        JSONObject json = new JSONObject(true);
        json.put("id", org.id);
        json.put("name", org.name);
        json.put("flag", org.flag);
        return json;
    }

    private static JSONObject serviceJson(Service service) {
        JSONObject json = new JSONObject(true);
        json.put("id", service.id);
        json.put("name", service.name);
        json.put("url", service.url);
        json.put("remark", service.remark);
        return json;
    }
}
