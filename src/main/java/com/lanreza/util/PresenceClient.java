/*
 * Sends the local player's id, an optional room id and optional opponent ids as a JSON POST to a
 * presence endpoint, and reports the parsed reply to a listener on the main thread. One-off checks
 * (checkOnceList, checkOnceSingle) and the repeating autoCheck build an id list and hand it to
 * postPresence, which does the HTTP call on a worker thread. parseResult turns the reply into a
 * PresenceResult, and classify maps any failure to a NetworkState. Automatic checks store their
 * latest result in a static field. The static isOpponent* helpers read that field together with
 * the static autoIntervalMs. The ids come from setters and are read again at each request, so set
 * them before starting checks.
 */
package com.lanreza.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.lanreza.TavlaActivity;
import com.lanreza.TavlaApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PresenceClient {

    // Failure categories passed to PresenceListener.onError; classify returns every value except
    // OK.
    public enum NetworkState {
        OK,
        NO_INTERNET,
        SERVER_DOWN,
        DNS_OR_SSL_ERROR,
        TIMEOUT,
        UNKNOWN_ERROR
    }


    // Every listener callback is posted through this handler, so listeners always run on the main
    // looper.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    // A cached pool lets overlapping requests, such as an automatic tick and a manual check, each
    // run on their own thread.
    private final ExecutorService networkExecutor = Executors.newCachedThreadPool();
    private String endpointUrl = "https://status.host.example/presence";
    private String playerId;
    private String opponentId;
    private String roomId;
    @Nullable
    private ScheduledFuture<?> autoTask;
    public PresenceListener autoListener;

    // Static and volatile, so all instances share one latest automatic result and the static
    // helpers can read it from any thread.
    private static volatile PresenceResult lastAutoResult = null;

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public void setOpponentId(String opponentId) {
        this.opponentId = opponentId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public interface PresenceListener {

        void onSuccess(PresenceResult result);

        void onError(NetworkState state, Throwable cause);
    }

    public static class PresenceResult {

        /**
         * The lists below are parallel by index: element i of each list describes opponentIds[i].
         * A list the reply omits stays empty.
         */
        public int you;
        public String roomId;
        public List<String> opponentIds = Collections.emptyList();
        public List<Integer> opponentsOnline = Collections.emptyList();
        public List<Integer> opponentsInRoom = Collections.emptyList();
        public List<Long> opponentLastSeenSec = Collections.emptyList();
        public String serverTimeUtc;

        public boolean hasOpponents() {
            return opponentIds != null && !opponentIds.isEmpty();
        }

        @Nullable
        public Integer singleOnline() {
            // Returns the first opponent's value and falls back to 0 when the list is absent or
            // empty, so an unknown state reads as offline.
            if (opponentsOnline == null || opponentsOnline.isEmpty()) return 0;
            return opponentsOnline.get(0);
        }

        @Nullable
        public Integer singleInRoom() {
            if (opponentsInRoom == null || opponentsInRoom.isEmpty()) return 0;
            return opponentsInRoom.get(0);
        }

        @Nullable
        public Long singleLastSeenSec() {
            // -1 marks "no data"; opponentLastSeenSec() and isOpponentGone rely on this sentinel.
            if (opponentLastSeenSec == null || opponentLastSeenSec.isEmpty()) return -1L;
            return opponentLastSeenSec.get(0);
        }
    }


    /**
     * İki kontrol metodu: listeden API, tekil ID string'den API
     */
    public void checkOnceList(@Nullable List<String> opponentIds, @Nullable PresenceListener l) {
        // With no listener, nothing is sent at all, since there would be nobody to report to.
        if (l == null) return;

        String me = safeTrim(playerId);
        if (me.isEmpty()) {
            // A missing playerId is reported as UNKNOWN_ERROR, posted to the main thread so the
            // caller never gets a synchronous callback.
            postToMain(() -> missingIdForList(l));
            return;
        }

        List<String> dst = new ArrayList<>();
        if (opponentIds != null) {
            for (String s : opponentIds) {
                // Each element may itself hold several comma-separated ids; duplicates are kept
                // here and removed later in postPresence.
                addIdsFromPossiblyCommaString(dst, s);
            }
        }

        String room = safeTrim(roomId);
        postPresence(me, room, dst, l);
    }

    public void checkOnceSingle(@Nullable String opponentId, @Nullable PresenceListener l) {
        if (l == null) return;

        String me = safeTrim(playerId);
        if (me.isEmpty()) {
            postToMain(() -> missingIdForSingle(l));
            return;
        }

        List<String> dst = new ArrayList<>();
        addIdsFromPossiblyCommaString(dst, opponentId);

        String room = safeTrim(roomId);
        postPresence(me, room, dst, l);

    }

    /**
     * Otomatik kontrol başlat. Önceki otomatik kontrol varsa iptal edilir.
     */
    public synchronized void startAuto(long intervalMs,
                                       @Nullable PresenceListener l) {
        // Cancels any previous schedule first so that at most one repeating task and listener are
        // active per instance.
        stopAuto();
        autoListener = l;

        // Stored statically, so isOpponentOnline uses the interval of whichever instance started
        // auto mode last.
        autoIntervalMs = intervalMs;

        // An initial delay of 0 runs the first check at once. The delay counts from the end of
        // each autoCheck, which only queues the request, so ticks are roughly intervalMs apart
        // whatever the network latency.
        autoTask = scheduler.scheduleWithFixedDelay(
                PresenceClient.this::autoCheck, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    public static Long autoIntervalMs = 0L;

    /**
     * Otomatik kontrolü durdur.
     */
    public synchronized void stopAuto() {
        if (autoTask != null) {
            // cancel(true) stops future ticks, but a request already handed to networkExecutor
            // still completes; its callback is dropped because autoListener is nulled below.
            autoTask.cancel(true);
            autoTask = null;
        }
        autoListener = null;
    }

    /**
     * Otomatik tek--id kontrolü
     */
    private void autoCheck() {
        final String me = safeTrim(playerId);

        // Unlike the one-off checks, a missing playerId skips the tick silently, with no error
        // callback.
        if (me.isEmpty()) return;

        final String room = safeTrim(roomId);

        final List<String> dst;
        String opp = safeTrim(opponentId);

        if (!opp.isEmpty()) {
            dst = new ArrayList<>(1);
            dst.add(opp);
        } else {
            // With no opponent set, dst is null and the body carries no opponent_ids field.
            dst = null;
        }

        postPresence(me, room, dst, new PresenceListener() {
            @Override
            public void onSuccess(PresenceResult result) {
                // This wrapper already runs on the main thread (postPresence posts it). The result
                // is cached even after stopAuto, but forwarding happens only while a listener is
                // set.
                lastAutoResult = result;
                // autoListener is read at callback time, not at request time, so a listener
                // swapped by startAuto receives replies to requests made before the swap.
                PresenceListener l = autoListener;
                if (l != null) postToMain(() -> l.onSuccess(result));
            }

            @Override
            public void onError(NetworkState state, Throwable cause) {
                PresenceListener l = autoListener;
                if (l != null) postToMain(() -> l.onError(state, cause));
            }
        });
    }

    @Nullable
    public PresenceResult getLastAutoResult() {
        return lastAutoResult;
    }

    private void postPresence(String playerIdArg,
                              @Nullable String roomIdArg,
                              @Nullable List<String> opponentIdsArg,
                              PresenceListener l) {
        networkExecutor.execute(() -> {
            try {
                // Called before every request; anything it throws is swallowed so it can never
                // prevent the presence call.
                TavlaActivity.GetWebCountry();
            } catch (Throwable ignore) {
            }
            try {
                JSONObject body = new JSONObject();
                body.put("player_id", playerIdArg);
                if (roomIdArg != null && !roomIdArg.isEmpty()) {
                    body.put("room_id", roomIdArg);
                }

                if (opponentIdsArg != null && !opponentIdsArg.isEmpty()) {
                    // Trims again and drops repeats, keeping first-seen order, e.g. ["b"," b","a"]
                    // → ["b","a"]; if nothing survives, opponent_ids is omitted.
                    List<String> deduped = dedupeAndTrim(opponentIdsArg);
                    if (!deduped.isEmpty()) {
                        JSONArray arr = new JSONArray();
                        for (String s : deduped) arr.put(s);
                        body.put("opponent_ids", arr);
                    }
                }

                String json = body.toString();
                String response = httpPostJson(endpointUrl, json);

                PresenceResult result = parseResult(response);
                postToMain(() -> emitSuccess(l, result));
            } catch (Throwable t) {
                NetworkState state = classify(t);
                postToMain(() -> emitError(l, state, t));
            }
        });
    }

    private static String httpPostJson(String url, String jsonBody) throws IOException {
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("POST");
            // The connect and read timeouts are 2 s each; exceeding either surfaces as
            // SocketTimeoutException, which classify maps to TIMEOUT.
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Connection", "close");

            byte[] payload = jsonBody.getBytes(StandardCharsets.UTF_8);
            // The length must be the UTF-8 byte count, not the character count: an id containing
            // "ğ" adds 2 bytes but 1 char.
            c.setFixedLengthStreamingMode(payload.length);
            try (OutputStream os = c.getOutputStream()) {
                os.write(payload);
            }

            int code = c.getResponseCode();
            // Non-2xx replies are read from the error stream so their body can be logged and
            // included in the exception message.
            InputStream body = (code >= 200 && code < 300) ? c.getInputStream() : c.getErrorStream();
            String text = readFully(body);
            TavlaApplication.log("TavlaPresence", text);
            if (code < 200 || code >= 300) {
                // The message starts "HTTP <code>", so classify ends at UNKNOWN_ERROR unless the
                // body happens to contain one of its matched phrases.
                throw new IOException("HTTP " + code + ": " + text);
            }

            return text;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // Online means the first opponent's flag is 1 and its last-seen age is under interval/1000 + 1
    // seconds. With an interval of 5000 ms the limit is 6, so an age of 4 passes and an age of 6
    // fails. Integer division makes 1500 ms give a limit of 2. An age of -1 (no data) always
    // passes.
    public static boolean isOpponentOnline() {
        if (lastAutoResult != null) {
            int onlineCount = lastAutoResult.singleOnline();
            if (onlineCount == 1) {
                // Son görülme, otomatik kontrol aralığı + 1 saniyeden küçük olmalı
                if ((autoIntervalMs / 1000) + 1 > opponentLastSeenSec())
                    return true;
            }
        }
        return false;
    }

    public static boolean isOpponentGone() {
        // True only for a known age over 12 seconds; the -1 "no data" value never counts as gone.
        if (opponentLastSeenSec() > 12) return true;
        else return false;
    }

    public static long opponentLastSeenSec() {
        if (lastAutoResult != null) {
            Long lastSeenSec = lastAutoResult.singleLastSeenSec();
            if (lastSeenSec != null) return lastSeenSec;
        }
        return -1;
    }

    public static boolean isOpponentInRoom() {
        if (lastAutoResult != null) {
            // In room requires both the room flag and isOpponentOnline, so a stale last-seen age
            // overrides a room flag of 1.
            Integer inRoom = lastAutoResult.singleInRoom();

            if (inRoom != null && inRoom == 1) {
                // Eğer isOpponentOnline true dönüyorsa
                if (isOpponentOnline()) return true;
            }
        }
        return false;
    }

    private PresenceResult parseResult(String json) throws Exception {
        PresenceResult out = new PresenceResult();
        // Throws on a non-JSON reply (for example an empty body), and postPresence reports that as
        // an error.
        JSONObject o = new JSONObject(json);
        out.you = o.optInt("you", 0);
        out.roomId = o.optString("room_id", null);
        out.serverTimeUtc = o.optString("server_time_utc", null);

        JSONArray ids = o.optJSONArray("opponent_ids");
        JSONArray online = o.optJSONArray("opponents");
        JSONArray inRoom = o.optJSONArray("opponents_in_room");
        JSONArray lastSeen = o.optJSONArray("opponent_last_seen_sec");

        if (ids != null) {
            ArrayList<String> l = new ArrayList<>(ids.length());
            for (int i = 0; i < ids.length(); i++) l.add(ids.optString(i, ""));
            out.opponentIds = l;
        }
        if (online != null) {
            ArrayList<Integer> l = new ArrayList<>(online.length());
            // Non-numeric entries become 0 (offline, not in room), and last-seen entries below
            // become -1, keeping the lists the same length as the JSON arrays.
            for (int i = 0; i < online.length(); i++) l.add(online.optInt(i, 0));
            out.opponentsOnline = l;
        }
        if (inRoom != null) {
            ArrayList<Integer> l = new ArrayList<>(inRoom.length());
            for (int i = 0; i < inRoom.length(); i++) l.add(inRoom.optInt(i, 0));
            out.opponentsInRoom = l;
        } else {
            out.opponentsInRoom = Collections.emptyList();
        }

        if (lastSeen != null) {
            ArrayList<Long> l = new ArrayList<>(lastSeen.length());
            for (int i = 0; i < lastSeen.length(); i++) l.add(lastSeen.optLong(i, -1L));
            out.opponentLastSeenSec = l;
        }
        return out;
    }

    private static void addIdsFromPossiblyCommaString(List<String> dst, @Nullable String in) {
        if (dst == null) return;
        String s = safeTrim(in);
        if (s.isEmpty()) return;
        if (s.contains(",")) {
            // " a, ,b " gives ["a","b"]; blank pieces between commas are skipped.
            String[] parts = s.split(",");
            for (String p : parts) {
                String t = safeTrim(p);
                if (!t.isEmpty()) dst.add(t);
            }
        } else {
            dst.add(s);
        }
    }

    private static List<String> dedupeAndTrim(@Nullable List<String> in) {
        if (in == null || in.isEmpty()) return Collections.emptyList();
        // küçük liste: O(n^2) basit tekilleştirme + trim
        ArrayList<String> out = new ArrayList<>(in.size());
        // The label lets a match in the inner scan skip straight to the next input string; the
        // quadratic scan is acceptable for short id lists.
        outer:
        for (String s0 : in) {
            if (s0 == null) continue;
            String s = s0.trim();
            if (s.isEmpty()) continue;
            for (int i = 0, n = out.size(); i < n; i++) {
                if (out.get(i).equals(s)) continue outer;
            }
            out.add(s);
        }
        return out;
    }

    private static String safeTrim(@Nullable String s) {
        return s == null ? "" : s.trim();
    }

    private void postToMain(Runnable r) {
        mainHandler.post(r);
    }

    private static void emitSuccess(PresenceListener l, PresenceResult res) {
        l.onSuccess(res);
    }

    private static void emitError(PresenceListener l, NetworkState state, Throwable cause) {
        l.onError(state, cause);
    }

    private static void missingIdForList(PresenceListener l) {
        l.onError(NetworkState.UNKNOWN_ERROR, new IllegalArgumentException("Missing playerId"));
    }

    private static void missingIdForSingle(PresenceListener l) {
        l.onError(NetworkState.UNKNOWN_ERROR, new IllegalArgumentException("Missing playerId"));
    }

    public static NetworkState classify(Throwable t) {
        if (t instanceof UnknownHostException) return NetworkState.DNS_OR_SSL_ERROR;
        if (t instanceof SSLHandshakeException) return NetworkState.DNS_OR_SSL_ERROR;
        if (t instanceof SocketTimeoutException) return NetworkState.TIMEOUT;
        if (t instanceof ConnectException) return NetworkState.SERVER_DOWN;
        if (t instanceof NoRouteToHostException) return NetworkState.NO_INTERNET;

        // This fallback matches exceptions whose type is not checked above but whose message names
        // the cause, e.g. "Failed to connect to …" becomes SERVER_DOWN after lowercasing.
        String m = t.getMessage() == null ? "" : t.getMessage().toLowerCase();
        if (m.contains("failed to connect") || m.contains("connection refused"))
            return NetworkState.SERVER_DOWN;
        if (m.contains("unable to resolve host")) return NetworkState.DNS_OR_SSL_ERROR;

        return NetworkState.UNKNOWN_ERROR;
    }

    private static String readFully(@Nullable InputStream in) throws IOException {
        if (in == null) return "";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String ln;
            while ((ln = br.readLine()) != null) sb.append(ln);
            return sb.toString();
        }
    }
}
