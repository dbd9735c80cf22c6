// API stand-in server for local runs and tests (not the real backend): the upload servlets and the
// files they store. Unlike the API, these take multipart/form-data and answer plain JSON.
package com.zenlevio.im.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Multipart uploads ("/upload/..." servlets) and the files they store in memory, which a GET of
 * the returned URL's path on the same server answers.
 */
public final class Uploads {

    /** One file part: its form name ("file1"...), the client's file name and the bytes. */
    public record Part(String name, String fileName, byte[] bytes) {
    }

    /** A parsed multipart request: the text fields, the file parts and this server's base URL. */
    public record Form(Map<String, String> fields, List<Part> files, String baseUrl) {
    }

    /** One upload servlet: the plain JSON reply for a form. */
    @FunctionalInterface
    public interface Handler {
        JSONObject handle(Form form);
    }

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int next;

    /** Stores bytes under a path ("dir/name.ext", no leading slash); returns the URL that GETs them. */
    public String store(String path, byte[] bytes, String baseUrl) {
        files.put("/" + path, bytes);
        return baseUrl + path;
    }

    /**
     * The reply the app's upload callers read: {resultCode 0, success, total, data:{images|audios|
     * videos|others:[{oUrl, tUrl}]}}.
     */
    public static JSONObject reply(List<String> urls) {
        JSONObject data = new JSONObject(true);
        for (String url : urls) {
            JSONObject file = new JSONObject(true);
            file.put("oUrl", url);
            file.put("tUrl", url);
            String kind = kind(url);
            if (!data.containsKey(kind)) {
                data.put(kind, new JSONArray());
            }
            data.getJSONArray(kind).add(file);
        }
        JSONObject reply = new JSONObject(true);
        reply.put("resultCode", urls.isEmpty() ? 1 : 0);
        reply.put("success", urls.size());
        reply.put("total", urls.size());
        reply.put("data", data);
        return reply;
    }

    /** The handler for a form whose "accessToken" is a session of its "userId"; else no file is taken. */
    static Handler signedIn(Sessions sessions, Handler handler) {
        return form -> {
            Sessions.Session session = sessions.find(form.fields().get("accessToken"));
            return session != null && String.valueOf(session.userId()).equals(form.fields().get("userId"))
                    ? handler.handle(form) : reply(List.of());
        };
    }

    /** UploadServlet: the chat attachments file1..fileN, each stored under a new folder. */
    JSONObject chatFiles(Form form) {
        List<String> urls = new ArrayList<>();
        for (Part part : form.files()) {
            String name = part.fileName().replaceAll("[^A-Za-z0-9._-]", "_");
            urls.add(store("files/" + nextId() + "/" + name, part.bytes(), form.baseUrl()));
        }
        return reply(urls);
    }

    /** UploadRoomImgServlet: the avatar of the room "userId", where the app reads room avatars. */
    JSONObject roomImage(Form form) {
        return roomFile(form, "");
    }

    /** UploadRoomBackgroundImgServlet: the room's background, the avatar's name with a "_" prefix. */
    JSONObject roomBackground(Form form) {
        return roomFile(form, "_");
    }

    private JSONObject roomFile(Form form, String prefix) {
        String roomId = form.fields().getOrDefault("userId", "");
        List<String> urls = new ArrayList<>();
        if (roomId.length() >= 7 && !form.files().isEmpty()) {
            String name = roomId.substring(roomId.length() - 7) + "/" + prefix + roomId + ".jpg";
            byte[] bytes = form.files().get(0).bytes();
            store("room/t/" + name, bytes, form.baseUrl());
            urls.add(store("room/o/" + name, bytes, form.baseUrl()));
        }
        return reply(urls);
    }

    private synchronized int nextId() {
        return ++next;
    }

    private static String kind(String url) {
        String ext = url.substring(url.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "webp":
                return "images";
            case "amr": case "mp3": case "aac": case "m4a": case "wav":
                return "audios";
            case "mp4": case "3gp": case "mov":
                return "videos";
            default:
                return "others";
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** Answers a POST to an upload servlet: parses the multipart body and replies plain JSON. */
    void serveUpload(HttpExchange exchange, Handler handler, String baseUrl) throws IOException {
        Form form = parse(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes(), baseUrl);
        JSONObject reply = form == null ? reply(List.of()) : handler.handle(form);
        send(exchange, 200, "application/json;charset=UTF-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Answers a GET of a stored file; false when the path holds none. */
    boolean serveFile(HttpExchange exchange) throws IOException {
        byte[] bytes = files.get(exchange.getRequestURI().getPath());
        if (bytes == null || !"GET".equals(exchange.getRequestMethod())) {
            return false;
        }
        send(exchange, 200, "application/octet-stream", bytes);
        return true;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** multipart/form-data with a boundary; null for any other body. */
    static Form parse(String contentType, byte[] body, String baseUrl) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        // ISO-8859-1 keeps one char per byte, so indexes into the text are indexes into the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new LinkedHashMap<>();
        List<Part> parts = new ArrayList<>();
        int start = text.indexOf(boundary);
        while (start >= 0) {
            int headerStart = start + boundary.length();
            if (text.startsWith("--", headerStart)) {
                break;
            }
            int headerEnd = text.indexOf("\r\n\r\n", headerStart);
            int end = text.indexOf("\r\n" + boundary, headerEnd);
            if (headerEnd < 0 || end < 0) {
                break;
            }
            String headers = text.substring(headerStart, headerEnd);
            String name = param(headers, "name");
            String fileName = param(headers, "filename");
            byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, end);
            if (fileName != null) {
                parts.add(new Part(name, new String(fileName.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8), value));
            } else if (name != null) {
                fields.put(name, new String(value, StandardCharsets.UTF_8));
            }
            start = end + 2;
        }
        // the client numbers its files (file1, file2, ... file10) in the order picked, but may send them in any order
        parts.sort(Comparator.comparingInt((Part p) -> p.name().length()).thenComparing(Part::name));
        return new Form(fields, parts, baseUrl);
    }

    private static String param(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }
}
