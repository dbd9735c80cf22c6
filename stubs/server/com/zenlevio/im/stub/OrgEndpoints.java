// API stand-in server for local runs and tests (not the real backend): organisation endpoints.
package com.zenlevio.im.stub;

import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;
import com.zenlevio.im.stub.StubData.User;

/** Organisation endpoints; all need a session. */
final class OrgEndpoints {

    private final StubData data;

    OrgEndpoints(StubData data) {
        this.data = data;
    }

    /**
     * findOrgGroupByUserId.do: the address-book org groups of "toUserId" (default: the caller),
     * as an array of arrays of orgs.
     */
    Reply orgGroupsOfUser(Request request) {
        Object to = request.body().get("toUserId");
        Long userId = to == null ? Long.valueOf(request.userId()) : StubData.toUserId(to);
        User user = userId == null ? null : data.user(userId);
        if (user == null) {
            return Reply.fail(1, "user not found: " + to);
        }
        return Reply.ok(data.orgGroupsOf(user));
    }
}
