// API stand-in server for local runs and tests (not the real backend): the circle's posts
// (post, one user's posts, the hot feed).
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Circle posts, as the app's PublicMessage reads them: {msgId, userId, nickname, type, praise, time, body}. */
final class CircleEndpoints {
    private static final int PAGE_SIZE = 20;

    private final StubData data;

    CircleEndpoints(StubData data) {
        this.data = data;
    }

    /**
     * b/circle/msg/add.do: a post of the caller with "text" and, for type 2, "images" (the JSON
     * list the upload servlet answered); neither is refused. Answers the new msgId.
     */
    Reply add(Request request) {
        JSONObject in = request.body();
        String text = in.getString("text");
        JSONArray images = in.containsKey("images") ? JSON.parseArray(in.getString("images")) : new JSONArray();
        if ((text == null || text.isBlank()) && images.isEmpty()) {
            return Reply.fail(1, "a post needs text or a picture");
        }
        JSONObject body = new JSONObject(true);
        body.put("text", text);
        body.put("images", images);
        body.put("videos", new JSONArray());
        JSONObject post = new JSONObject(true);
        post.put("msgId", "m" + (data.posts().size() + 1));
        post.put("userId", String.valueOf(request.userId()));
        post.put("type", in.getIntValue("type"));
        post.put("praise", 0);
        post.put("time", System.currentTimeMillis() / 1000);
        post.put("body", body);
        data.posts().add(post);
        return Reply.ok(post.getString("msgId"));
    }

    /** b/circle/msg/user.do: the posts of "toUserId", newest first, page "pageIndex" (from 0) of "pageSize". */
    Reply ofUser(Request request) {
        String to = request.body().getString("toUserId");
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : data.posts()) {
            if (post.getString("userId").equals(to)) {
                posts.add(0, post);
            }
        }
        int size = request.body().getIntValue("pageSize") > 0 ? request.body().getIntValue("pageSize") : PAGE_SIZE;
        return Reply.ok(page(posts, request.body().getIntValue("pageIndex"), size));
    }

    /** b/circle/msg/hot (open): every post, most praised first, page "pageIndex" (from 0) of 20. */
    Reply hot(Request request) {
        List<JSONObject> posts = new ArrayList<>(data.posts());
        posts.sort(Comparator.comparingInt((JSONObject p) -> -p.getIntValue("praise")));
        return Reply.ok(page(posts, request.body().getIntValue("pageIndex"), PAGE_SIZE));
    }

    /** A page of posts, each with its poster's current "nickname". */
    private JSONArray page(List<JSONObject> posts, int index, int size) {
        JSONArray page = new JSONArray();
        for (int i = index * size; i < Math.min(posts.size(), (index + 1) * size); i++) {
            JSONObject post = posts.get(i);
            post.put("nickname", data.user(Long.parseLong(post.getString("userId"))).nickName);
            page.add(post);
        }
        return page;
    }
}
