// API stand-in server for local runs and tests (not the real backend): group chat room endpoints.
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;
import com.zenlevio.im.stub.StubData.Room;
import com.zenlevio.im.stub.StubData.RoomMember;
import com.zenlevio.im.stub.StubData.User;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * room/*.do; all need a session. A room is named by "roomId", which may be its id or its roomId
 * (the same). Changes are pushed from 10005 to the other members (types 900-905 of the app's
 * XChatManager), with the room in "objectId".
 */
final class RoomEndpoints {

    private final StubData data;
    private final Pushes pushes;

    RoomEndpoints(StubData data, Pushes pushes) {
        this.data = data;
        this.pushes = pushes;
    }

    /** room/list/his.do: the rooms the caller is a member of, newest first, one page. */
    Reply listMine(Request request) {
        int pageIndex = request.body().getIntValue("pageIndex");
        int pageSize = request.body().containsKey("pageSize") ? request.body().getIntValue("pageSize") : 10;
        List<Room> mine = new ArrayList<>();
        for (Room room : data.rooms()) {
            if (member(room, request.userId()) != null) {
                mine.add(room);
            }
        }
        mine.sort(Comparator.comparingLong((Room room) -> room.createTime).reversed());
        JSONArray page = new JSONArray();
        for (int i = pageIndex * pageSize; i < mine.size() && i < (pageIndex + 1) * pageSize; i++) {
            page.add(roomJson(mine.get(i)));
        }
        return Reply.ok(page);
    }

    /** True when "roomId" names one of these rooms (org rooms are WorkEndpoints'). */
    boolean has(Request request) {
        return room(request) != null;
    }

    /** room/get.do: the room with its notice and members. */
    Reply get(Request request) {
        Room room = room(request);
        return room == null ? Reply.fail(1, "room not found") : Reply.ok(roomJson(room));
    }

    /** room/add.do: a new room of the caller with "name", "desc" and the "members" ids. */
    Reply add(Request request) {
        JSONObject body = request.body();
        String name = body.getString("name");
        if (name == null || name.isBlank()) {
            return Reply.fail(1, "群名称不能为空");
        }
        Room room = new Room();
        room.id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        room.roomId = room.id;
        room.name = name.trim();
        room.desc = body.getString("desc");
        room.userId = request.userId();
        room.createTime = System.currentTimeMillis() / 1000;
        room.areaId = body.getIntValue("areaId");
        addMember(room, request.userId());
        addMembers(room, body.get("members"));
        data.rooms().add(room);
        push(room, request.userId(), 900, room.name, null);
        return Reply.ok(roomJson(room));
    }

    /** room/join.do: the caller joins the room. */
    Reply join(Request request) {
        Room room = room(request);
        if (room == null) {
            return Reply.fail(1, "room not found");
        }
        addMember(room, request.userId());
        return Reply.ok(null);
    }

    /** room/update.do: a new "roomName", "notice" or "desc". */
    Reply update(Request request) {
        Room room = room(request);
        if (room == null) {
            return Reply.fail(1, "room not found");
        }
        JSONObject body = request.body();
        if (body.containsKey("roomName")) {
            room.name = body.getString("roomName");
            push(room, request.userId(), 902, room.name, null);
        }
        if (body.containsKey("notice")) {
            room.notice = body.getString("notice");
            push(room, request.userId(), 905, room.notice, null);
        }
        if (body.containsKey("desc")) {
            room.desc = body.getString("desc");
        }
        return Reply.ok(null);
    }

    /** room/member/update.do: the nickname of member "toUserId" in the room. */
    Reply updateMember(Request request) {
        Room room = room(request);
        RoomMember member = room == null ? null : member(room, toUserId(request));
        if (member == null) {
            return Reply.fail(1, "not a member of this room");
        }
        member.nickName = request.body().getString("nickName");
        push(room, request.userId(), 901, member.nickName, member);
        return Reply.ok(null);
    }

    /** room/member/list/update.do: adds the ids of "text", a JSON array as a string. */
    Reply addMemberList(Request request) {
        Room room = room(request);
        if (room == null) {
            return Reply.fail(1, "room not found");
        }
        List<RoomMember> before = new ArrayList<>(room.members);
        addMembers(room, request.body().get("text"));
        for (RoomMember member : room.members) {
            if (!before.contains(member)) {
                pushes.send(member.userId, pushBody(room, 900, room.name, member));
            }
        }
        return Reply.ok(null);
    }

    /** room/member/delete.do: member "toUserId" leaves or is removed (by the creator). */
    Reply deleteMember(Request request) {
        Room room = room(request);
        RoomMember member = room == null ? null : member(room, toUserId(request));
        if (member == null) {
            return Reply.fail(1, "not a member of this room");
        }
        if (member.userId != request.userId() && room.userId != request.userId()) {
            return Reply.fail(1, "only the creator may remove members");
        }
        push(room, request.userId(), 904, null, member);
        room.members.remove(member);
        return Reply.ok(null);
    }

    /** room/delete.do: the creator deletes the room. */
    Reply delete(Request request) {
        Room room = room(request);
        if (room == null) {
            return Reply.fail(1, "room not found");
        }
        if (room.userId != request.userId()) {
            return Reply.fail(1, "only the creator may delete the room");
        }
        data.rooms().remove(room);
        push(room, request.userId(), 903, room.name, null);
        return Reply.ok(null);
    }

    // ---------------------------------------------------------------- helpers

    /** Pushes a room change to every member but the caller; "to" is the member it concerns, if any. */
    private void push(Room room, long callerId, int type, String content, RoomMember to) {
        for (RoomMember member : room.members) {
            if (member.userId != callerId) {
                pushes.send(member.userId, pushBody(room, type, content, to));
            }
        }
    }

    private static JSONObject pushBody(Room room, int type, String content, RoomMember to) {
        JSONObject body = new JSONObject(true);
        body.put("type", type);
        body.put("objectId", room.roomId);
        body.put("objectName", room.name);
        body.put("content", content);
        body.put("fromUserId", "10005");
        body.put("fromUserName", "系统消息");
        if (to != null) {
            body.put("toUserId", String.valueOf(to.userId));
            body.put("toUserName", to.nickName);
        }
        body.put("timeSend", System.currentTimeMillis() / 1000);
        return body;
    }

    private Room room(Request request) {
        String id = request.body().getString("roomId");
        for (Room room : data.rooms()) {
            if (room.id.equals(id) || room.roomId.equals(id)) {
                return room;
            }
        }
        return null;
    }

    private static long toUserId(Request request) {
        Long id = StubData.toUserId(request.body().get("toUserId"));
        return id == null ? request.userId() : id;
    }

    private static RoomMember member(Room room, long userId) {
        for (RoomMember member : room.members) {
            if (member.userId == userId) {
                return member;
            }
        }
        return null;
    }

    /** Adds the users of a JSON array of ids (or of its text). */
    private void addMembers(Room room, Object ids) {
        if (ids instanceof String) {
            ids = JSON.parse((String) ids);
        }
        if (ids instanceof JSONArray) {
            for (Object id : (JSONArray) ids) {
                Long userId = StubData.toUserId(id);
                if (userId != null) {
                    addMember(room, userId);
                }
            }
        }
    }

    private void addMember(Room room, long userId) {
        User user = data.user(userId);
        if (user != null && member(room, userId) == null) {
            RoomMember member = new RoomMember();
            member.userId = userId;
            member.nickName = user.nickName;
            room.members.add(member);
        }
    }

    /** A room as the app's MucRoom reads it; nickName is the creator's nickname in the room. */
    private static JSONObject roomJson(Room room) {
        JSONObject json = new JSONObject(true);
        json.put("id", room.id);
        json.put("roomId", room.roomId);
        json.put("name", room.name);
        json.put("desc", room.desc);
        json.put("userId", String.valueOf(room.userId));
        RoomMember creator = member(room, room.userId);
        json.put("nickName", creator == null ? null : creator.nickName);
        json.put("createTime", room.createTime);
        json.put("areaId", room.areaId);
        if (room.notice != null) {
            JSONObject notice = new JSONObject();
            notice.put("text", room.notice);
            json.put("notice", notice);
        }
        JSONArray members = new JSONArray();
        for (RoomMember member : room.members) {
            JSONObject item = new JSONObject(true);
            item.put("userId", String.valueOf(member.userId));
            item.put("nickName", member.nickName);
            members.add(item);
        }
        json.put("members", members);
        return json;
    }
}
