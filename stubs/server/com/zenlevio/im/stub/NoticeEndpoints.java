// API stand-in server for local runs and tests (not the real backend): notices and unit news.
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;
import com.zenlevio.im.stub.StubData.Announcement;
import com.zenlevio.im.stub.StubData.Notice;
import com.zenlevio.im.stub.StubData.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/** Notice endpoints; all need a session. */
final class NoticeEndpoints {

    /** The push that tells an org's members a new notice is there: content {"orgId": N}. */
    static final int PUSH_NOTICE = 6108;

    private final StubData data;
    private final Pushes pushes;

    NoticeEndpoints(StubData data, Pushes pushes) {
        this.data = data;
        this.pushes = pushes;
    }

    /**
     * org/sendNotice.do: stores the notice {title, content} under "noticeOrg" and pushes 6108 to
     * every member of the orgs in "orgIds" and to each of "userIds", the sender left out.
     */
    Reply sendNotice(Request request) {
        JSONObject body = request.body();
        if (body.getString("title") == null || body.getString("title").isEmpty()) {
            return Reply.fail(1, "title is empty");
        }
        Notice notice = new Notice();
        notice.id = data.notices().stream().mapToInt(n -> n.id).max().orElse(0) + 1;
        notice.orgId = body.getIntValue("noticeOrg");
        notice.title = body.getString("title");
        notice.content = body.getString("content") == null ? "" : body.getString("content");
        notice.createTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        data.notices().add(notice);

        Set<Long> to = new LinkedHashSet<>();
        JSONArray orgIds = body.getJSONArray("orgIds");
        for (int i = 0; orgIds != null && i < orgIds.size(); i++) {
            for (User user : data.membersUnder(orgIds.getIntValue(i))) {
                to.add(user.userId);
            }
        }
        JSONArray userIds = body.getJSONArray("userIds");
        for (int i = 0; userIds != null && i < userIds.size(); i++) {
            to.add(userIds.getLongValue(i));
        }
        to.remove(request.userId());
        JSONObject content = new JSONObject();
        content.put("orgId", notice.orgId);
        for (Long userId : to) {
            pushes.send(userId, PUSH_NOTICE, content.toJSONString(), notice.orgId, null);
        }
        return Reply.ok(null);
    }

    /**
     * org/findNoticeByOrgId.do: the org's notices, newest first, each with the names of the org's
     * members who have read it and of those who have not (comma-separated).
     */
    Reply noticesOfOrg(Request request) {
        int orgId = request.body().getIntValue("orgId");
        JSONArray list = new JSONArray();
        for (Notice notice : data.notices()) {
            if (notice.orgId != orgId) {
                continue;
            }
            StringJoiner read = new StringJoiner(",");
            StringJoiner unread = new StringJoiner(",");
            for (User user : data.membersUnder(orgId)) {
                (notice.readers.contains(user.userId) ? read : unread).add(user.name);
            }
            JSONObject json = new JSONObject(true);
            json.put("id", notice.id);
            json.put("title", notice.title);
            json.put("content", notice.content);
            json.put("createTime", notice.createTime);
            json.put("readnames", read.toString());
            json.put("unreadnames", unread.toString());
            list.add(0, json);
        }
        return Reply.ok(list);
    }

    /** org/readNotice.do: the caller has read "noticeId". */
    Reply readNotice(Request request) {
        Notice notice = notice(request.body().getIntValue("noticeId"));
        if (notice == null) {
            return Reply.fail(1, "no such notice");
        }
        notice.readers.add(request.userId());
        return Reply.ok(null);
    }

    /** org/deleteNoticeById.do: a notice manager of the notice's org deletes "noticeId". */
    Reply deleteNotice(Request request) {
        Notice notice = notice(request.body().getIntValue("noticeId"));
        if (notice == null) {
            return Reply.fail(1, "no such notice");
        }
        if (!data.user(request.userId()).noticeManager.contains(notice.orgId)) {
            return Reply.fail(1, "not a notice manager of this organisation");
        }
        data.notices().remove(notice);
        return Reply.ok(null);
    }

    /** org/findAnnouncementByOrgId.do: the org's unit news {id, title, createTime}, newest first. */
    Reply announcementsOfOrg(Request request) {
        int orgId = request.body().getIntValue("orgId");
        JSONArray list = new JSONArray();
        for (Announcement item : data.announcements()) {
            if (item.orgId == orgId) {
                JSONObject json = new JSONObject(true);
                json.put("id", item.id);
                json.put("title", item.title);
                json.put("createTime", item.createTime);
                list.add(0, json);
            }
        }
        return Reply.ok(list);
    }

    /** org/getAnnouncementPageById.do?id=N: the news item's HTML page. */
    String announcementPage(Map<String, String> query) {
        for (Announcement item : data.announcements()) {
            if (String.valueOf(item.id).equals(query.get("id"))) {
                return "<html><head><meta charset=\"utf-8\"><title>" + item.title + "</title></head><body>"
                        + item.html + "</body></html>";
            }
        }
        return null;
    }

    private Notice notice(int id) {
        return data.notices().stream().filter(n -> n.id == id).findFirst().orElse(null);
    }
}
