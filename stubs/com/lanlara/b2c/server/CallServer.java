/*
 * CallServer: a stand-in for the video-call side of the claims server, which can't be had here: LiveViewService.svc
 * on the LocalServer, and the signalling websocket the app's WebRTC_Client joins. LocalServer creates, starts and
 * stops it with itself. The media server behind it (recorder, the claim handler's video) is not rebuilt: a join to a
 * started stream is answered with status 20 (recording started), r=stopjanus sends status 30, and tests make the
 * remote viewer speak with send().
 *
 * Served: /LiveViewService.svc/?r=start|location|stopjanus and /LiveViewService.svc/AddBookmark, each checked against
 * the claim's SdkUser and SdkPass as the app hashes them, and kept by kind for the tests (received). r=start answers
 * response OK, guidid (the new stream id) and message (the signalling address). The websocket listens on port
 * 10000 of 127.0.0.1, where the login screen puts the signalling address.
 */
package com.lanlara.b2c.server;

import com.lanlara.b2c.SDK.WebRTC.WebRTC_Client;
import com.sun.net.httpserver.HttpExchange;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class CallServer extends WebSocketServer {
    private static final String SALT = "HASH_SALT_PLACEHOLDER", STOP_SALT = "<service-salt>";

    /** A started stream: its claim's SDK login, and whether it is still live. */
    private static class Stream {
        final String user, pass;
        volatile boolean live = true;

        Stream(String user, String pass) {
            this.user = user;
            this.pass = pass;
        }
    }

    private final LocalServer http;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    /** Every join message, with its room filled in from the address when the app left it out. */
    public final List<JSONObject> joins = new CopyOnWriteArrayList<>();

    private final CountDownLatch bound = new CountDownLatch(1);
    private volatile Exception bindError;

    /** The port the login screen puts the signalling address on. */
    public static final int SIGNALLING_PORT = 10000;

    CallServer(LocalServer http) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), SIGNALLING_PORT));
        setReuseAddr(true);
        this.http = http;
        http.route("/LiveViewService.svc/", this::liveView);
    }

    /** The accepted requests of a kind (start, location, stopjanus, AddBookmark), oldest first, as decoded queries. */
    public List<Map<String, String>> received(String kind) {
        List<Map<String, String>> list = received.get(kind);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** Sends a signalling message (WebRTC_Client.MSG_*, fields as name, value pairs) to every joined app. */
    public void send(String type, Object... fields) {
        for (WebSocket c : getConnections()) if (c.getAttachment() != null) c.send(WebRTC_Client.message(type, fields));
    }

    /** Apps connected to the websocket. */
    public int connected() {
        return getConnections().size();
    }

    private void liveView(HttpExchange ex) throws Exception {
        Map<String, String> q = LocalServer.query(ex);
        String kind = ex.getRequestURI().getPath().endsWith("/AddBookmark") ? "AddBookmark" : q.getOrDefault("r", "");
        Stream stream = null;
        boolean ok = false;
        switch (kind) {
            case "start":
                JSONObject claim = http.claim(q.get("p6"));
                JSONObject sd = claim == null ? null : claim.getJSONObject("ServiceData");
                stream = sd == null ? null : new Stream(sd.getString("SdkUser"), sd.getString("SdkPass"));
                ok = signed(q, stream, SALT);
                String id = UUID.randomUUID().toString();
                if (ok) streams.put(id, stream);
                LocalServer.sendJson(ex, 200, new JSONObject().put("response", ok ? "OK" : "Failed")
                        .put("guidid", ok ? id : "").put("message", ok ? "ws://127.0.0.1:" + getPort() : "Invalid user"));
                break;
            case "location":
            case "AddBookmark":
                stream = streams.get(String.valueOf(q.get(kind.equals("location") ? "p1" : "id")));
                ok = stream != null && stream.live && signed(q, stream, SALT);
                LocalServer.sendJson(ex, ok ? 200 : 403, new JSONObject().put("response", ok ? "OK" : "Failed"));
                break;
            case "stopjanus":
                // the app names no stream here (p1 is a Janus room): the user's live streams stop
                for (Map.Entry<String, Stream> e : streams.entrySet())
                    if (e.getValue().live && signed(q, e.getValue(), STOP_SALT)) {
                        ok = true;
                        e.getValue().live = false;
                        for (WebSocket c : getConnections())
                            if (e.getKey().equals(c.getAttachment()))
                                try {
                                    c.send(WebRTC_Client.message(WebRTC_Client.MSG_STATUS, "code", 30, "message", "Recorder stopped"));
                                } catch (WebsocketNotConnectedException closed) {
                                    // the app may close its socket while its stop request is on the way
                                }
                    }
                LocalServer.sendJson(ex, ok ? 200 : 403, new JSONObject().put("response", ok ? "OK" : "Failed").put("message", ok ? "Stopped" : "No live stream"));
                break;
            default:
                LocalServer.sendJson(ex, 404, new JSONObject().put("response", "Failed"));
        }
        if (ok) received.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>()).add(q);
    }

    /** True when u is the stream's SDK user and h = SHA-1(d + password + salt). */
    private static boolean signed(Map<String, String> q, Stream stream, String salt) throws Exception {
        String h = q.get("h");
        return stream != null && stream.user.equals(q.get("u")) && h != null && h.equalsIgnoreCase(LocalServer.sha1Hex(q.get("d") + stream.pass + salt));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    /** A join to a live stream (room, else the address's RoomId) is answered with status 20, else 30. */
    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            join(conn, new JSONObject(text));
        } catch (JSONException e) {
            conn.close();
        }
    }

    private void join(WebSocket conn, JSONObject msg) throws JSONException {
        if (!WebRTC_Client.MSG_JOIN.equals(msg.optString("type"))) return;
        String room = msg.optString("room", null);
        for (String pair : room != null ? new String[0] : String.valueOf(URI.create(conn.getResourceDescriptor()).getQuery()).split("&"))
            if (pair.startsWith("RoomId=")) room = pair.substring(7);
        msg.put("room", room);
        joins.add(msg);
        conn.setAttachment(room);
        Stream stream = room == null ? null : streams.get(room);
        boolean live = stream != null && stream.live;
        conn.send(WebRTC_Client.message(WebRTC_Client.MSG_STATUS, "code", live ? WebRTC_Client.STATUS_RECORDING_STARTED : 30,
                "message", live ? "Recorder started" : "No such stream"));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    /** Starts listening and waits until the port is bound: a stop before then would leave it bound after the stop. */
    void startAndWait() throws IOException {
        start();
        try {
            bound.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (bindError != null) throw new IOException("port " + SIGNALLING_PORT, bindError);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            bindError = ex;
            bound.countDown();
        }
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        bound.countDown();
    }
}
