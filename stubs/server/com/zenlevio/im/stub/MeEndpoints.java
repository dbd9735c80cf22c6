// API stand-in server for local runs and tests (not the real backend): the Me tab's endpoints
// (own profile, feedback, wallet, anonymous persona), the avatar upload and the app download.
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.stub.ApiServer.Reply;
import com.zenlevio.im.stub.ApiServer.Request;
import com.zenlevio.im.stub.StubData.User;

import java.util.ArrayList;
import java.util.List;

/** Endpoints of the Me tab; all but the uploads need a session. */
final class MeEndpoints {
    private final StubData data;
    private final Uploads uploads;
    private final Pushes pushes;
    private final List<JSONObject> feedbacks = new ArrayList<>();

    MeEndpoints(StubData data, Uploads uploads, Pushes pushes) {
        this.data = data;
        this.uploads = uploads;
        this.pushes = pushes;
        // the app package that the upgrade downloads (softDownloadUrl + "upload/im.apk")
        uploads.store("upload/im.apk", "stand-in app package".getBytes(java.nio.charset.StandardCharsets.UTF_8), "");
    }

    /** user/update.do: "nickName" (a blank one keeps the name), "sex" and "birthday" of the caller. */
    Reply update(Request request) {
        JSONObject body = request.body();
        User user = data.user(request.userId());
        String nickName = body.getString("nickName");
        if (nickName != null && !nickName.isBlank()) {
            user.nickName = nickName.trim();
        }
        if (body.containsKey("sex")) {
            user.gender = body.getIntValue("sex");
        }
        if (body.containsKey("birthday")) {
            user.birthDate = body.getString("birthday");
        }
        return Reply.ok(null);
    }

    /** terminal/feedback.do: stores the caller's "content"; a blank one is refused. */
    Reply feedback(Request request) {
        String content = request.body().getString("content");
        if (content == null || content.isBlank()) {
            return Reply.fail(1, "content is required");
        }
        JSONObject row = new JSONObject(true);
        row.put("userId", request.userId());
        row.put("content", content);
        row.put("createTime", System.currentTimeMillis() / 1000);
        feedbacks.add(row);
        return Reply.ok(null);
    }

    /** The feedback received so far, oldest first. */
    List<JSONObject> feedbacks() {
        return feedbacks;
    }

    /** user/coinexchange.do: spends "count" blue coins of the caller (a new coinType 6 row). */
    Reply coinExchange(Request request) {
        int count;
        try {
            count = Integer.parseInt(request.body().getString("count").trim());
        } catch (RuntimeException e) {
            return Reply.fail(1, "count must be a whole number");
        }
        if (count < 1 || count > data.blueCoin(request.userId())) {
            return Reply.fail(2, "not enough blue coins");
        }
        JSONObject row = new JSONObject(true);
        row.put("userId", request.userId());
        row.put("coinType", 6);
        row.put("coinCount", count);
        row.put("createTime", String.valueOf(System.currentTimeMillis() / 1000));
        data.coins().add(row);
        return Reply.ok(null);
    }

    /** user/coinlist.do: the caller's coin rows, newest first, page "pageIndex" (from 1) of "pageSize". */
    Reply coinList(Request request) {
        return Reply.ok(page(data.coins(), request));
    }

    /** orderpay/findorderbyuserid.do: the caller's payments, newest first, paged as coinlist.do. */
    Reply orderList(Request request) {
        return Reply.ok(page(data.orders(), request));
    }

    private static JSONArray page(List<JSONObject> rows, Request request) {
        int size = Math.max(1, request.body().getIntValue("pageSize"));
        int index = Math.max(1, request.body().getIntValue("pageIndex"));
        JSONArray mine = new JSONArray();
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).getLongValue("userId") == request.userId()) {
                mine.add(rows.get(i));
            }
        }
        JSONArray page = new JSONArray();
        for (int i = (index - 1) * size; i < Math.min(mine.size(), index * size); i++) {
            page.add(mine.get(i));
        }
        return page;
    }

    /**
     * A payment at a shop's till (outside the app): the user's order row, and the pay push (type
     * 5100 from 10000) whose content is the receipt {balance, shop, amount, date, bill_id}.
     */
    void pay(long userId, String shop, String money, String date) {
        JSONObject order = new JSONObject(true);
        order.put("userId", userId);
        order.put("counter", shop);
        order.put("money", money);
        order.put("createtime", date);
        order.put("status", 1);
        data.orders().add(order);
        JSONObject receipt = new JSONObject(true);
        receipt.put("balance", money);
        receipt.put("shop", shop);
        receipt.put("amount", String.valueOf(userId));
        receipt.put("date", date);
        receipt.put("bill_id", "B" + data.orders().size());
        pushes.send(userId, 5100, receipt.toJSONString(), 0, null);
    }

    /**
     * anonymous/updateanonymous.do: the caller's anonymous persona (anonymousName, anonymousSex 1
     * man or 2 woman, anonymousAge, anonymousArea, anonymousDesc); a blank name is refused.
     */
    Reply updateAnonymous(Request request) {
        JSONObject body = request.body();
        String name = body.getString("anonymousName");
        int sex = body.getIntValue("anonymousSex");
        if (name == null || name.isBlank() || sex < 1 || sex > 2) {
            return Reply.fail(1, "anonymousName and anonymousSex 1 or 2 are required");
        }
        JSONObject persona = new JSONObject(true);
        for (String key : List.of("anonymousName", "anonymousSex", "anonymousAge", "anonymousArea", "anonymousDesc")) {
            persona.put(key, body.get(key));
        }
        data.user(request.userId()).anonymous = persona;
        return Reply.ok(null);
    }

    /**
     * UploadAvatarServlet: "file1" becomes the avatar of "userId", at the paths ImgHelper reads
     * (avatar/t|o/userId%10000/userId.jpg); {"resultCode":0}, or 1 without a file or user.
     */
    JSONObject avatar(Uploads.Form form) {
        Long userId = StubData.toUserId(form.fields().get("userId"));
        JSONObject reply = new JSONObject(true);
        if (userId == null || data.user(userId) == null || form.files().isEmpty()) {
            reply.put("resultCode", 1);
            return reply;
        }
        String name = userId % 10000 + "/" + userId + ".jpg";
        byte[] bytes = form.files().get(0).bytes();
        uploads.store("avatar/t/" + name, bytes, form.baseUrl());
        uploads.store("avatar/o/" + name, bytes, form.baseUrl());
        reply.put("resultCode", 0);
        return reply;
    }
}
