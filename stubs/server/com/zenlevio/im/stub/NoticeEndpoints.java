// API stand-in server for local runs and tests (not the real backend): notices and unit news.
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;
import com.zenlevio.im.stub.StubData.Notice;
import com.zenlevio.im.stub.StubData.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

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
            for (User user : data.membersOf(orgIds.getIntValue(i))) {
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
}
