/*
 * LocalServer: a stand-in for the claims server the app calls, which can't be had here. It is a small
 * working replacement on 127.0.0.1, started in-process by the tests and the start command, and it
 * answers from its own data file, claims.json beside this class (claims with PIN, customer, address,
 * claim handler and service data; the questionnaires; the section files served by GetFile).
 *
 * Served: /B2CService.svc/ValidateLoginReturnCustomerDetails, GetQuestionnaire, GetFile and
 * SaveQuestionnaire, and the chunked media upload LogIn.ashx, Start.ashx, Middle2.ashx, End2.ashx.
 * What it receives (saved questionnaire bodies, rebuilt files) is kept for the tests to read.
 * The video calls (LiveViewService.svc and the signalling websocket) are served by calls(), a CallServer;
 * other endpoints are added with handle(path, handler).
 *
 * Data file conventions: ServiceData values may hold {self} (this server's address,
 * http://127.0.0.1:port) and {host}; questionnaire elements list only the keys that differ from
 * the defaults in ELEMENT_DEFAULTS; a claim's Prefill gives Values for elements by name; Files
 * holds GetFile payloads by address: audio (t=1) as base64, sequence XML (t=2) as text.
 */
package com.lanlara.b2c.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalServer {

    /** The key Login_Connector hashes in for this package. */
    public static final String API_KEY = "YOUR_API_KEY";
    /** The prefix VRAFUploader puts before the SDK password on LogIn.ashx. */
    private static final String PASSWORD_PREFIX = "YRFREEINFO";
    private static final String[][] ELEMENT_DEFAULTS = {{"Title", ""}, {"Instructions", ""}, {"FormatType", ""},
            {"MediaOptions", ""}, {"Repeatable", "false"}, {"ListGroup", ""}, {"IsRequired", "false"}, {"DefaultValue", ""}};

    /** Handler body that may throw; an exception answers 500. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** One media upload: Start.ashx parameters, the chunks by index, and the file once End2 rebuilt it. */
    public static class Upload {
        public final String videoCode, user;
        public final Map<String, String> params;
        public final Map<Integer, byte[]> chunks = new ConcurrentSkipListMap<>();
        public volatile byte[] file;

        Upload(String videoCode, String user, Map<String, String> params) {
            this.videoCode = videoCode;
            this.user = user;
            this.params = params;
        }

        /** The client's media GUID (Start's mc), else the video code, with the content type as extension. */
        public String name() {
            String mc = params.get("mc");
            return (mc != null && !mc.isEmpty() ? mc : videoCode) + "." + params.getOrDefault("ct", "bin");
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final JSONObject data;
    private final Map<String, Set<String>> authCodes = new ConcurrentHashMap<>();      // claim -> issued codes
    private final Map<String, String> uploadLogins = new ConcurrentHashMap<>();       // upload auth code -> user
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();            // video code -> upload
    private final Map<String, List<JSONObject>> saved = new ConcurrentHashMap<>();    // claim -> bodies
    private final CallServer calls;

    public LocalServer(int port) throws IOException {
        try (InputStream in = LocalServer.class.getResourceAsStream("claims.json")) {
            if (in == null) throw new IOException("claims.json not on the classpath");
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "LocalServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        route("/B2CService.svc/ValidateLoginReturnCustomerDetails", this::login);
        route("/B2CService.svc/GetQuestionnaire", this::questionnaire);
        route("/B2CService.svc/GetFile", this::file);
        route("/B2CService.svc/SaveQuestionnaire", this::save);
        route("/LogIn.ashx", this::uploadLogin);
        route("/Start.ashx", this::uploadStart);
        route("/Middle2.ashx", this::uploadChunk);
        route("/End2.ashx", this::uploadEnd);
        calls = new CallServer(this);
    }

    /** Creates and starts a server on 127.0.0.1:port (0 picks a free port; see port()). */
    public static LocalServer start(int port) throws IOException {
        LocalServer server = new LocalServer(port);
        server.start();
        return server;
    }

    public void start() throws IOException {
        http.start();
        calls.startAndWait();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        try {
            calls.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The video-call endpoints and signalling websocket (on port 10000). */
    public CallServer calls() {
        return calls;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The address the app is pointed at, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public String address() {
        return "http://127.0.0.1:" + port();
    }

    /** Adds an endpoint; the path matches as a prefix, as HttpServer contexts do. */
    public void handle(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** Adds an endpoint whose exceptions are answered with 500. */
    public void route(String path, Handler handler) {
        handle(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", "Error");
            } finally {
                ex.close();
            }
        });
    }

    // ---- what the server holds and received ----

    /** The claim's record from the data file, or null. */
    public JSONObject claim(String claimRef) {
        JSONArray claims = data.optJSONArray("Claims");
        for (int i = 0; claims != null && claimRef != null && i < claims.length(); i++) {
            JSONObject c = claims.optJSONObject(i);
            if (c != null && claimRef.equals(c.optString("ClaimRef"))) return c;
        }
        return null;
    }

    /** True when code was issued by a successful login of this claim. */
    public boolean authorised(String claimRef, String code) {
        Set<String> codes = claimRef == null ? null : authCodes.get(claimRef);
        return code != null && codes != null && codes.contains(code);
    }

    /** Every SaveQuestionnaire body accepted for the claim, oldest first. */
    public List<JSONObject> savedQuestionnaires(String claimRef) {
        List<JSONObject> list = saved.get(claimRef);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** The files rebuilt by End2.ashx, by Upload.name() (client media GUID + "." + ct). */
    public Map<String, byte[]> files() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (Upload u : uploads.values()) if (u.file != null) files.put(u.name(), u.file);
        return files;
    }

    /** Every upload started, complete or not. */
    public List<Upload> uploads() {
        return new ArrayList<>(uploads.values());
    }

    // ---- B2CService.svc ----

    private void login(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        JSONObject claim = claim(q.get("c"));
        String d = q.get("d"), h = q.get("h");
        if (!"auth".equals(q.get("r")) || claim == null || d == null || h == null
                || !h.equals(sha1Hex(d + sha1Hex(claim.getString("Pin")) + API_KEY))) {
            sendJson(ex, 200, new JSONObject().put("ServiceResult",
                    new JSONObject().put("Status", "Failed").put("AuthCode", "")));
            return;
        }
        String code = UUID.randomUUID().toString();
        authCodes.computeIfAbsent(claim.getString("ClaimRef"), k -> ConcurrentHashMap.newKeySet()).add(code);
        JSONArray sections = new JSONArray();
        for (String name : new String[]{"Customer", "Address", "ClaimHandlerDetails", "ServiceData"}) {
            JSONObject values = claim.getJSONObject(name);
            JSONArray elements = new JSONArray();
            for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = values.getString(key).replace("{self}", address()).replace("{host}", "127.0.0.1");
                elements.put(new JSONObject().put("Key", key).put("Value", value));
            }
            sections.put(new JSONObject().put("Section", name).put("Elements", elements));
        }
        sendJson(ex, 200, new JSONObject()
                .put("ServiceResult", new JSONObject().put("Status", "Successful").put("AuthCode", code))
                .put("Sections", sections));
    }

    private void questionnaire(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        JSONObject claim = authorisedClaim(ex, q.get("c"), q.get("a"));
        if (claim == null) return;
        JSONObject quest = new JSONObject(questionnaireOf(claim).toString());
        JSONObject prefill = claim.optJSONObject("Prefill");
        for (String list : new String[]{"TemplateSections", "Sections", "SubSections"}) {
            JSONArray sections = quest.getJSONArray(list);
            for (int i = 0; i < sections.length(); i++) {
                JSONArray elements = sections.getJSONObject(i).getJSONArray("Elements");
                for (int j = 0; j < elements.length(); j++) {
                    JSONObject el = elements.getJSONObject(j);
                    for (String[] def : ELEMENT_DEFAULTS) if (!el.has(def[0])) el.put(def[0], def[1]);
                    JSONArray values = new JSONArray();
                    if (!list.equals("TemplateSections") && prefill != null && prefill.has(el.getString("Element")))
                        values.put(new JSONObject().put("Value", prefill.getString(el.getString("Element"))));
                    el.put("Values", values);
                }
            }
        }
        sendJson(ex, 200, new JSONObject().put("Questionnaire", quest));
    }

    /** GetFile: t=1 is a section's Mp3Address (base64 in the data), t=2 its SequenceAddress (text). */
    private void file(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        JSONObject claim = authorisedClaim(ex, q.get("c"), q.get("a"));
        if (claim == null) return;
        String f = q.get("f"), t = q.get("t");
        String key = "1".equals(t) ? "Mp3Address" : "2".equals(t) ? "SequenceAddress" : null;
        JSONArray sections = questionnaireOf(claim).getJSONArray("Sections");
        boolean listed = false;
        for (int i = 0; key != null && i < sections.length(); i++)
            listed |= sections.getJSONObject(i).getJSONObject("AvatarDetails").optString(key).equals(f);
        String content = data.getJSONObject("Files").optString(f, null);
        if (!listed || content == null) {
            sendJson(ex, 404, new JSONObject().put("Status", "NotFound"));
            return;
        }
        String base64 = key.equals("Mp3Address") ? content
                : Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
        sendJson(ex, 200, new JSONObject().put("FileBase64", base64));
    }

    /** Stores the answers when the auth code is the claim's and every MediaStreamId was uploaded. */
    private void save(HttpExchange ex) throws Exception {
        String text = new String(body(ex), StandardCharsets.UTF_8).trim();
        JSONObject body = text.startsWith("{") ? new JSONObject(text) : null;
        String claimRef = body == null ? null : body.optString("ClaimRef", null);
        boolean ok = body != null && authorised(claimRef, body.optString("AuthCode", null))
                && claim(claimRef) != null && mediaUploaded(body.optJSONArray("Sections"))
                && mediaUploaded(body.optJSONArray("SubSections"));
        if (ok) saved.computeIfAbsent(claimRef, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
        sendJson(ex, 200, new JSONObject().put("Status", ok ? "Successful" : "Failed"));
    }

    private boolean mediaUploaded(JSONArray sections) {
        Set<String> done = new HashSet<>();
        for (Upload u : uploads.values())
            if (u.file != null) {
                done.add(u.videoCode.toLowerCase());
                if (u.params.get("mc") != null) done.add(u.params.get("mc").toLowerCase());
            }
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONArray elements = sections.optJSONObject(i).optJSONArray("Elements");
            for (int j = 0; elements != null && j < elements.length(); j++) {
                JSONArray values = elements.optJSONObject(j).optJSONArray("Values");
                for (int k = 0; values != null && k < values.length(); k++) {
                    JSONArray media = values.optJSONObject(k).optJSONArray("MediaItems");
                    for (int m = 0; media != null && m < media.length(); m++)
                        if (!done.contains(media.optJSONObject(m).optString("MediaStreamId").toLowerCase())) return false;
                }
            }
        }
        return true;
    }

    private JSONObject questionnaireOf(JSONObject claim) throws JSONException {
        return data.getJSONObject("Questionnaires").getJSONObject(claim.getString("Questionnaire"));
    }

    /** The claim when the code is its auth code; otherwise answers 403 and returns null. */
    private JSONObject authorisedClaim(HttpExchange ex, String claimRef, String code) throws Exception {
        JSONObject claim = claim(claimRef);
        if (claim != null && authorised(claimRef, code)) return claim;
        sendJson(ex, 403, new JSONObject().put("ServiceResult", new JSONObject().put("Status", "Failed")));
        return null;
    }

    // ---- chunked media upload ----

    /** u=<SdkUser>&p=YRFREEINFO<SdkPass>; answers a new upload auth code (lowercase GUID). */
    private void uploadLogin(HttpExchange ex) throws Exception {
        Map<String, String> form = form(ex);
        String user = form.get("u"), pass = form.get("p");
        JSONArray claims = data.getJSONArray("Claims");
        for (int i = 0; user != null && i < claims.length(); i++) {
            JSONObject sd = claims.getJSONObject(i).getJSONObject("ServiceData");
            if (user.equals(sd.getString("SdkUser")) && (PASSWORD_PREFIX + sd.getString("SdkPass")).equals(pass)) {
                String code = UUID.randomUUID().toString();
                uploadLogins.put(code, user);
                send(ex, 200, "text/plain", code);
                return;
            }
        }
        send(ex, 403, "text/plain", "Invalid username or password");
    }

    /** The media parameters plus ac; answers the video code the chunks are sent under. */
    private void uploadStart(HttpExchange ex) throws Exception {
        Map<String, String> form = form(ex);
        String user = uploadLogins.get(String.valueOf(form.get("ac")));
        if (user == null) {
            send(ex, 403, "text/plain", "Not logged in");
            return;
        }
        String videoCode = UUID.randomUUID().toString();
        uploads.put(videoCode, new Upload(videoCode, user, form));
        send(ex, 200, "text/plain", videoCode);
    }

    /** Multipart ac, mc, in (chunk index) and md (the bytes); a re-sent chunk replaces the earlier one. */
    private void uploadChunk(HttpExchange ex) throws Exception {
        Map<String, byte[]> parts = multipart(ex);
        Upload upload = upload(text(parts.get("ac")), text(parts.get("mc")));
        String in = text(parts.get("in"));
        if (upload == null || in == null || !in.matches("\\d{1,9}") || parts.get("md") == null) {
            send(ex, 400, "text/plain", "FAILED");
            return;
        }
        upload.chunks.put(Integer.valueOf(in), parts.get("md"));
        send(ex, 200, "text/plain", "SUCCESS");
    }

    /** ac and mc; rebuilds the file from chunks 0..n in order, which must be complete and even. */
    private void uploadEnd(HttpExchange ex) throws Exception {
        Map<String, String> form = form(ex);
        Upload upload = upload(form.get("ac"), form.get("mc"));
        Map<Integer, byte[]> chunks = upload == null ? Collections.emptyMap() : new TreeMap<>(upload.chunks);
        boolean ok = !chunks.isEmpty();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int i = 0, first = chunks.containsKey(0) ? chunks.get(0).length : 0;
        for (Map.Entry<Integer, byte[]> chunk : chunks.entrySet()) {
            // indices 0..n-1 with no gap; every chunk but the last has the first one's size, the last no more
            int size = chunk.getValue().length;
            ok &= chunk.getKey() == i++ && size > 0 && (i == chunks.size() ? size <= first : size == first);
            file.write(chunk.getValue());
        }
        if (ok) upload.file = file.toByteArray();
        send(ex, 200, "text/plain", ok ? "SUCCESS" : "FAIL");
    }

    /** The upload for a video code, when the auth code came from a LogIn.ashx of its user (a later login may resume it). */
    private Upload upload(String authCode, String videoCode) {
        String user = authCode == null ? null : uploadLogins.get(authCode);
        Upload upload = videoCode == null ? null : uploads.get(videoCode);
        return upload != null && upload.user.equals(user) ? upload : null;
    }

    // ---- HTTP helpers (public for added handlers) ----

    public static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    /** The URL query, decoded. */
    public static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** A form body as the uploader sends it (application/x-www-form-urlencoded): split on & and the first =, values decoded. */
    public static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : new String(body(ex), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** multipart/form-data parts by name. */
    public static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        byte[] body = body(ex);
        if (b < 0) return parts;
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersFrom = start + delimiter.length + 2; // past the delimiter and its CRLF
            int next = indexOf(body, delimiter, headersFrom);
            int headersTo = indexOf(body, headerEnd, headersFrom);
            if (next < 0 || headersTo < 0 || headersTo > next) break;
            String headers = new String(body, headersFrom, headersTo - headersFrom, StandardCharsets.ISO_8859_1);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int from = headersTo + headerEnd.length, to = next - 2; // content ends before CRLF--boundary
                byte[] content = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, content, 0, content.length);
                parts.put(name, content);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json", json.toString());
    }

    /** Hex SHA-1 of the UTF-8 text, upper case, as the app's sha1Hash gives it. */
    public static String sha1Hex(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
            sb.append(String.format("%02X", b));
        return sb.toString();
    }
}
