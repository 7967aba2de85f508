/*
 * Plain stand-in for the game's presence server, for PresenceClient. Listens on 127.0.0.1 only,
 * on a free port. Each POST records the asker's last-seen time and room, and answers with the
 * presence of the asked opponent ids (online = seen within the last 30 s).
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PresenceServer {
    private static final long ONLINE_MS = 30_000;

    /** Per player: last-seen time (ms) and room ("" for none). */
    private static final class Seen {
        final long atMs;
        final String room;

        Seen(long atMs, String room) {
            this.atMs = atMs;
            this.room = room;
        }
    }

    private final Map<String, Seen> seen = new ConcurrentHashMap<>();
    private final HttpServer server;

    private PresenceServer(HttpServer server) {
        this.server = server;
    }

    public static PresenceServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            PresenceServer ps = new PresenceServer(http);
            http.createContext("/presence", ps::handle);
            http.start();
            return ps;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/presence";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code;
        JSONObject out;
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                code = 405;
                out = new JSONObject().put("error", "POST only");
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                out = answer(new JSONObject(body));
                code = 200;
            }
        } catch (JSONException | IllegalArgumentException e) {
            code = 400;
            out = error(e);
        } catch (Exception e) {
            code = 500;
            out = error(e);
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject answer(JSONObject in) throws JSONException {
        String me = in.optString("player_id", "").trim();
        if (me.isEmpty()) throw new IllegalArgumentException("missing player_id");
        String room = in.optString("room_id", "").trim();
        long now = System.currentTimeMillis();
        seen.put(me, new Seen(now, room));

        JSONArray ids = new JSONArray();
        JSONArray online = new JSONArray();
        JSONArray inRoom = new JSONArray();
        JSONArray lastSeen = new JSONArray();
        JSONArray asked = in.optJSONArray("opponent_ids");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            String id = asked.optString(i, "");
            Seen s = seen.get(id);
            boolean on = s != null && now - s.atMs <= ONLINE_MS;
            ids.put(id);
            online.put(on ? 1 : 0);
            inRoom.put(on && !room.isEmpty() && room.equals(s.room) ? 1 : 0);
            lastSeen.put(s == null ? -1L : (now - s.atMs) / 1000);
        }

        JSONObject out = new JSONObject().put("you", 1);
        if (!room.isEmpty()) out.put("room_id", room);
        return out.put("opponent_ids", ids)
                .put("opponents", online)
                .put("opponents_in_room", inRoom)
                .put("opponent_last_seen_sec", lastSeen)
                .put("server_time_utc", Instant.ofEpochMilli(now).toString());
    }

    private static JSONObject error(Exception e) {
        try {
            return new JSONObject().put("error", String.valueOf(e.getMessage()));
        } catch (JSONException je) {
            return new JSONObject();
        }
    }
}
