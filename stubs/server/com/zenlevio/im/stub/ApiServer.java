// API stand-in server for local runs and tests (not the real backend). It speaks the app's
// wire format and answers from the in-memory data seeded from stubs/data/seed.json.
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 that replaces the app's backend.
 *
 * <p>Wire format, as the app's StringAsyncHttpClient and ArrayAsyncHttpClient use it: the request
 * body is the Base64 text (default alphabet) of a UTF-8 JSON object; the reply is HTTP 200 with a
 * body that is the Base64 text of {"returncode": int, "returnmsg": String, "result": ...}.
 * returncode 0 means success, anything above 0 is a failure, and 3001 tells the app that its
 * access token is unknown or expired. For hand testing, a request body that is plain JSON
 * (starting with "{") is accepted as well; replies are always Base64.
 *
 * <p>Every endpoint is one entry in the route table built by {@link #registerEndpoints}. Requests
 * are handled one at a time on the server's dispatcher thread.
 */
public final class ApiServer {

    /** returncode for an unknown, expired or foreign access token: the app logs the user out. */
    public static final int SESSION_EXPIRED = 3001;

    /** What an endpoint gets: the decoded JSON body, the Host the client called, and the caller. */
    public record Request(JSONObject body, String host, long userId) {
        /** The base URL of this server as the client sees it, e.g. "http://127.0.0.1:8080/". */
        public String baseUrl() {
            return "http://" + host + "/";
        }

        /** The host name part of {@link #host()}, without the port. */
        public String hostName() {
            int colon = host.lastIndexOf(':');
            return colon > 0 && !host.endsWith("]") ? host.substring(0, colon) : host;
        }
    }

    /** The reply envelope: returncode, returnmsg and result, and further top-level keys when not null. */
    public record Reply(int code, String msg, Object result, Map<String, Object> extra) {
        public Reply(int code, String msg, Object result) {
            this(code, msg, result, null);
        }

        public static Reply ok(Object result) {
            return new Reply(0, "success", result);
        }

        public static Reply fail(int code, String msg) {
            return new Reply(code, msg, null);
        }
    }

    /** One endpoint: computes the reply from the request and the in-memory data. */
    @FunctionalInterface
    public interface Handler {
        Reply handle(Request request);
    }

    private record Route(Handler handler, boolean needsSession) {
    }

    /** A plain HTML page that a WebView GETs: the query parameters in, the page out (null: 404). */
    @FunctionalInterface
    public interface Page {
        String render(Map<String, String> query);
    }

    private final HttpServer http;
    private final StubData data;
    private final Sessions sessions;
    private final String xmppDomain;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Page> pages = new LinkedHashMap<>();
    private final Pushes pushes;
    private final Uploads uploads = new Uploads();
    private final Pushes roomPushes;
    private MeEndpoints me;
    private final Map<String, Uploads.Handler> uploadRoutes = new LinkedHashMap<>();
    private boolean verbose;
    private Prosody prosody;
    private RegisterEndpoints register;

    private ApiServer(HttpServer http, StubData data, String xmppDomain) {
        this.http = http;
        this.data = data;
        this.sessions = new Sessions(data.tokenExpiresIn());
        this.xmppDomain = xmppDomain;
        this.pushes = new Pushes(xmppDomain);
        this.roomPushes = new Pushes(xmppDomain, "10005");
    }

    /** The endpoint table: one line per endpoint. */
    private void registerEndpoints() {
        AccountEndpoints account = new AccountEndpoints(data, sessions, xmppDomain);
        OrgEndpoints org = new OrgEndpoints(data);

        open("/api/base/config.do", account::config);
        open("/api/userLogin.do", account::login);
        open("/api/autoLogin.do", account::autoLogin);
        secured("/api/findOrgGroupByUserId.do", org::orgGroupsOfUser);
        // contacts
        ContactEndpoints contacts = new ContactEndpoints(data, pushes);
        secured("/api/user/findUsersByOrgId.do", contacts::usersOfOrg);
        secured("/api/friends/list.do", contacts::friends);
        secured("/api/user/group/update.do", contacts::updateGroups);
        secured("/api/friends/updateFriendsGroup.do", contacts::moveFriend);
        secured("/api/friends/remark.do", contacts::remark);
        secured("/api/friends/delete.do", contacts::deleteFriend);
        secured("/api/user/get.do", contacts::profile);
        secured("/api/user/finduserbykey.do", contacts::findByKey);
        secured("/api/user/query.do", contacts::queryUsers);
        secured("/api/org/query.do", contacts::queryOrgs);
        secured("/api/org/getOrgByParentId.do", contacts::childOrgs);
        secured("/api/org/orgsort.do", contacts::sortOrgs);
        secured("/api/user/usersort.do", contacts::sortUsers);
        secured("/api/friends/attention/add", contacts::follow);
        secured("/api/friends/attention/delete", contacts::unfollow);
        secured("/api/friends/blacklist/add", contacts::block);
        secured("/api/friends/blacklist/delete", contacts::unblock);
        // C: chat attachments and room images
        upload("/upload/UploadServlet", Uploads.signedIn(sessions, uploads::chatFiles));
        upload("/upload/UploadRoomImgServlet", uploads::roomImage);
        upload("/upload/UploadRoomBackgroundImgServlet", uploads::roomBackground);
        // accounts
        register = new RegisterEndpoints(data, uploads, this::createXmppAccount);
        open("/api/user/phonecode.do", register::phoneCode);
        open("/api/user/verifycode.do", register::verifyCode);
        open("/api/user/resetpassword.do", register::resetPassword);
        open("/api/org/getTopOrgList.do", register::topOrgs);
        open("/api/user/findOrgByUserName.do", register::findOrgUser);
        open("/api/user/phonecodebyuserid.do", register::phoneCodeByUserId);
        open("/api/user/activateAccount.do", register::activate);
        open("/api/user/register.do", register::register);
        secured("/api/user/certification.do", register::certification);
        secured("/api/user/binduserdetail.do", request -> contacts.memberChanged(request, register.bindUserDetail(request)));
        upload("/upload/UploadIDcard", register::idCards);
        // notices
        NoticeEndpoints notice = new NoticeEndpoints(data, pushes);
        secured("/api/org/sendNotice.do", notice::sendNotice);
        secured("/api/org/findNoticeByOrgId.do", notice::noticesOfOrg);
        secured("/api/org/readNotice.do", notice::readNotice);
        secured("/api/org/deleteNoticeById.do", notice::deleteNotice);
        secured("/api/org/findAnnouncementByOrgId.do", notice::announcementsOfOrg);
        page("/api/org/getAnnouncementPageById.do", notice::announcementPage);
        // work tab
        WorkEndpoints work = new WorkEndpoints(data, pushes);
        secured("/api/web/wap/applylist.do", work::applications);
        secured("/api/web/wap/approved.do", work::answer);
        secured("/api/org/getTreeById.do", work::tree);
        secured("/api/org/addOrgApply.do", work::apply);
        secured("/api/org/syncOrgInfofromim.do", request -> contacts.orgAdded(work.addOrg(request)));
        secured("/api/user/syncUserInfofromim.do", request -> contacts.memberAdded(work.addUser(request)));
        secured("/api/findUserServiceByUserId.do", work::services);
        secured("/api/addUserService.do", work::addService);
        secured("/api/delUserServiceById.do", work::deleteService);
        // C: group chat rooms
        RoomEndpoints rooms = new RoomEndpoints(data, roomPushes);
        secured("/api/room/list/his.do", rooms::listMine);
        secured("/api/room/add.do", rooms::add);
        secured("/api/room/join.do", rooms::join);
        secured("/api/room/update.do", rooms::update);
        secured("/api/room/member/update.do", rooms::updateMember);
        secured("/api/room/member/list/update.do", rooms::addMemberList);
        secured("/api/room/member/delete.do", rooms::deleteMember);
        secured("/api/room/delete.do", rooms::delete);
        // a custom room of RoomEndpoints, else an org room of WorkEndpoints
        secured("/api/room/get.do", request -> rooms.has(request) ? rooms.get(request) : work.room(request));
        // M, P: me tab, wallet, anonymity and circle
        me = new MeEndpoints(data, uploads, pushes);
        secured("/api/user/update.do", request -> contacts.memberChanged(request, me.update(request)));
        secured("/api/terminal/feedback.do", me::feedback);
        secured("/api/user/coinexchange.do", me::coinExchange);
        secured("/api/user/coinlist.do", me::coinList);
        secured("/api/orderpay/findorderbyuserid.do", me::orderList);
        secured("/api/anonymous/updateanonymous.do", me::updateAnonymous);
        upload("/upload/UploadAvatarServlet", me::avatar);
        CircleEndpoints circle = new CircleEndpoints(data);
        secured("/api/b/circle/msg/add.do", circle::add);
        secured("/api/b/circle/msg/user.do", circle::ofUser);
        open("/api/b/circle/msg/hot", circle::hot);
    }

    /** A page anyone may GET, answered as HTML rather than in the wire format. */
    private void page(String path, Page page) {
        pages.put(path, page);
    }

    /** An endpoint anyone may call. Request.userId is 0. */
    private void open(String path, Handler handler) {
        routes.put(path, new Route(handler, false));
    }

    /**
     * An endpoint that needs the "accessToken" of a logged-in user. When the request also names a
     * "userId", it must be the token's owner. Otherwise the reply is returncode 3001.
     */
    private void secured(String path, Handler handler) {
        routes.put(path, new Route(handler, true));
    }

    /**
     * An upload servlet: a multipart POST with a plain JSON reply (see {@link Uploads}); no
     * session check, as the room image uploads send no token.
     */
    private void upload(String path, Uploads.Handler handler) {
        uploadRoutes.put(path, handler);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port), XMPP domain from zenlevio.xmppDomain. */
    public static ApiServer start(int port, Path seedFile) throws IOException {
        return start(port, seedFile, System.getProperty("zenlevio.xmppDomain", "localhost"));
    }

    public static ApiServer start(int port, Path seedFile, String xmppDomain) throws IOException {
        StubData data = StubData.load(seedFile);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ApiServer server = new ApiServer(http, data, xmppDomain);
        server.registerEndpoints();
        for (String path : server.routes.keySet()) {
            http.createContext(path, server::serve);
        }
        for (String path : server.pages.keySet()) {
            http.createContext(path, server::servePage);
        }
        server.uploadRoutes.forEach((path, handler) -> http.createContext(path,
                exchange -> server.uploads.serveUpload(exchange, handler, "http://" + server.hostOf(exchange) + "/")));
        http.createContext("/", server::serve); // stored uploads, anything else: 404
        http.start();
        return server;
    }

    /** The system account's pushes, for a test to send one that no call implies. */
    public Pushes pushes() {
        return pushes;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /**
     * Creates (or resets) the XMPP account of every user on the chat server: the user id with the
     * password the app logs in with, the MD5 hex that login stores; and the system account 10000
     * that sends the server's pushes (10005 for room changes).
     */
    public void createXmppAccounts(Prosody prosody) throws IOException {
        this.prosody = prosody;
        for (StubData.User user : data.users()) {
            prosody.register(String.valueOf(user.userId), xmppDomain, user.password.toLowerCase());
        }
        pushes.connect(prosody);
        roomPushes.connect(prosody);
    }

    /** A new password is the user's chat password too (when this server has the chat server). */
    private void createXmppAccount(StubData.User user) {
        try {
            if (prosody != null) {
                prosody.register(String.valueOf(user.userId), xmppDomain, user.password);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The last phone code this server issued for a number (the SMS it cannot send), or null. */
    public String phoneCode(String telephone) {
        return register.code(telephone);
    }

    public void stop() {
        http.stop(0);
    }

    /** Args: [port, default 8080] [seed file, default stubs/data/seed.json]. Runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/data/seed.json");
        ApiServer server = start(port, seed);
        server.verbose = true;
        System.out.println("API stand-in server (not the real backend) on http://127.0.0.1:"
                + server.port() + "/api/ , seed " + seed.toAbsolutePath());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (uploads.serveFile(exchange)) {
            return;
        }
        int status = 200;
        Reply reply;
        Route route = routes.get(path);
        if (route == null) {
            status = 404;
            reply = Reply.fail(404, "no such endpoint: " + path);
        } else {
            JSONObject body = decodeBody(exchange.getRequestBody().readAllBytes());
            if (body == null) {
                status = 400;
                reply = Reply.fail(1, "request body is not Base64 of a JSON object");
            } else {
                reply = call(route, body, hostOf(exchange));
            }
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status
                    + " returncode " + reply.code());
        }
        byte[] out = encodeReply(reply);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private void servePage(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String html = pages.get(exchange.getRequestURI().getPath()).render(query);
        byte[] out = (html == null ? "<html><body>not found</body></html>" : html).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        exchange.sendResponseHeaders(html == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply call(Route route, JSONObject body, String host) {
        long userId = 0;
        if (route.needsSession()) {
            Sessions.Session session = sessions.find(body.getString("accessToken"));
            if (session == null) {
                return Reply.fail(SESSION_EXPIRED, "login expired, please log in again");
            }
            Long claimed = StubData.toUserId(body.get("userId"));
            if (body.containsKey("userId") && (claimed == null || claimed != session.userId())) {
                return Reply.fail(SESSION_EXPIRED, "access token does not belong to this user");
            }
            userId = session.userId();
        }
        try {
            return route.handler().handle(new Request(body, host, userId));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return Reply.fail(1, "server error: " + e);
        }
    }

    private String hostOf(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? "127.0.0.1:" + port() : host.trim();
    }

    /** Base64 (line breaks tolerated) of UTF-8 JSON; plain JSON too; empty body = {}. Null if bad. */
    static JSONObject decodeBody(byte[] raw) {
        String text = new String(raw, StandardCharsets.UTF_8).trim();
        try {
            if (text.isEmpty()) {
                return new JSONObject();
            }
            if (!text.startsWith("{")) {
                text = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
            }
            JSONObject body = JSON.parseObject(text);
            return body == null ? new JSONObject() : body;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The envelope as JSON (result written even when null), then Base64 without line breaks. */
    static byte[] encodeReply(Reply reply) {
        JSONObject envelope = new JSONObject(true);
        envelope.put("returncode", reply.code());
        envelope.put("returnmsg", reply.msg());
        envelope.put("result", reply.result());
        if (reply.extra() != null) {
            envelope.putAll(reply.extra());
        }
        String json = JSON.toJSONString(envelope, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect);
        return Base64.getEncoder().encode(json.getBytes(StandardCharsets.UTF_8));
    }

    /** A payment at a shop's till (outside the app): the user's order row and the pay push (5100). */
    public void pay(long userId, String shop, String money, String date) {
        me.pay(userId, shop, money, date);
    }

    /** The feedback received so far (terminal/feedback.do), oldest first. */
    public java.util.List<JSONObject> feedbacks() {
        return me.feedbacks();
    }
}
