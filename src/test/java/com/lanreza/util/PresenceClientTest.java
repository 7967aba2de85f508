package com.lanreza.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanreza.util.PresenceClient.NetworkState;
import com.lanreza.util.PresenceClient.PresenceResult;
import com.sun.net.httpserver.HttpServer;

import gameserver.PresenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PresenceClientTest {

    /** Records the callbacks, which must come on the main thread. */
    static class Got implements PresenceClient.PresenceListener {
        PresenceResult result;
        NetworkState state;
        Throwable cause;
        int calls;

        /**
         * Routing through onError keeps the main-thread assert and the call count in one place, so
         * calls counts successes and errors alike, and a success first sets state and cause back
         * to null.
         */
        public void onSuccess(PresenceResult r) {
            onError(null, null);
            result = r;
        }

        public void onError(NetworkState s, Throwable t) {
            assertTrue(Looper.getMainLooper().isCurrentThread());
            state = s;
            cause = t;
            calls++;
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s in all; each round runs whatever has been posted to
        // the paused Robolectric main looper, which is where Got's callbacks arrive.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static PresenceClient client(String url, String me, String room) {
        PresenceClient c = new PresenceClient();
        c.setEndpointUrl(url);
        c.setPlayerId(me);
        c.setRoomId(room);
        return c;
    }

    /** Answers every request with code and body[0]. */
    static HttpServer fixed(int code, String[] body) throws Exception {
        // Port 0 lets the OS pick a free port; url() later reads the real port back from
        // getAddress().
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> {
            // body[0] is read on every request, so a test can change the response while the server
            // is running by assigning a new string into the array.
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        return s;
    }

    static String url(HttpServer s) {
        // The "/" context catches every path, so the "/presence" suffix only has to look like a
        // real endpoint.
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/presence";
    }

    @Test
    public void checkOnceReportsAskedOpponents() throws Exception {
        PresenceServer server = PresenceServer.start();
        try {
            Got a = new Got();
            client(server.url(), "a", "r1").checkOnceSingle("b", a);
            waitFor(() -> a.result != null);
            assertEquals(1, a.result.you);
            assertEquals("r1", a.result.roomId);
            assertEquals(Arrays.asList("b"), a.result.opponentIds);
            // b has never checked in, so for the single opponent the server reports offline (0)
            // and a last-seen value of -1.
            assertEquals(0, (int) a.result.singleOnline());
            assertEquals(-1L, (long) a.result.singleLastSeenSec());

            // Comma lists are split, blanks and duplicates dropped.
            Got b = new Got();
            client(server.url(), "b", "r1").checkOnceList(Arrays.asList(" a, a ,", "c", "a"), b);
            waitFor(() -> b.result != null);
            // " a, a ," gives a and a blank, "c" gives c, and the later "a" is a duplicate; order
            // of first appearance is kept.
            assertEquals(Arrays.asList("a", "c"), b.result.opponentIds);
            // a checked in during the first request, so it counts as online and in the room with 0
            // s since last seen; c never checked in, so it gets 0 and -1.
            assertEquals(Arrays.asList(1, 0), b.result.opponentsOnline);
            assertEquals(Arrays.asList(1, 0), b.result.opponentsInRoom);
            assertEquals(Arrays.asList(0L, -1L), b.result.opponentLastSeenSec);
        } finally {
            server.stop();
        }
    }

    @Test
    public void failuresReachOnErrorWithTheirState() throws Exception {
        PresenceServer server = PresenceServer.start();
        // The URL is taken before stop(), so it points at a port where nothing listens any more,
        // which the client reports as SERVER_DOWN.
        String downUrl = server.url();
        server.stop();

        Got noId = new Got();
        // A blank player id is rejected before any request goes out, so the listener gets
        // UNKNOWN_ERROR with an IllegalArgumentException.
        client(downUrl, " ", null).checkOnceSingle("b", noId);
        Got noIdList = new Got();
        client(downUrl, null, null).checkOnceList(null, noIdList);
        Got down = new Got();
        client(downUrl, "a", null).checkOnceSingle("b", down);
        // A 500 with a JSON body checks that an HTTP error status becomes UNKNOWN_ERROR with a
        // message that starts with the status, and is not parsed as a result.
        HttpServer broken = fixed(500, new String[]{"{\"error\":\"boom\"}"});
        Got status = new Got();
        try {
            client(url(broken), "a", null).checkOnceSingle("b", status);
            waitFor(() -> down.state != null && status.state != null);
        } finally {
            broken.stop(0);
        }

        assertEquals(NetworkState.UNKNOWN_ERROR, noId.state);
        assertTrue(noId.cause instanceof IllegalArgumentException);
        assertEquals(NetworkState.UNKNOWN_ERROR, noIdList.state);
        assertEquals(NetworkState.SERVER_DOWN, down.state);
        assertEquals(NetworkState.UNKNOWN_ERROR, status.state);
        assertTrue(status.cause.getMessage().startsWith("HTTP 500"));
        // Exactly one callback: a failed request must not also report success or report the error
        // twice.
        assertEquals(1, status.calls);
    }

    @Test
    public void autoCheckKeepsOpponentStateCurrent() throws Exception {
        PresenceServer server = PresenceServer.start();
        String[] body = {""};
        HttpServer scripted = fixed(200, body);
        PresenceClient me = client(server.url(), "me", "r1");
        Got auto = new Got();
        try {
            Got opp = new Got();
            // opp checks in to room r1 with no opponent, so the server knows opp as present before
            // me starts polling.
            client(server.url(), "opp", "r1").checkOnceSingle(null, opp);
            waitFor(() -> opp.result != null);

            me.setOpponentId("opp");
            me.startAuto(1000, auto);
            waitFor(() -> auto.result != null);
            assertTrue(PresenceClient.isOpponentOnline());
            assertTrue(PresenceClient.isOpponentInRoom());
            assertFalse(PresenceClient.isOpponentGone());

            // Online per the server but last seen longer ago than the interval allows.
            body[0] = "{\"opponents\":[1],\"opponents_in_room\":[1],\"opponent_last_seen_sec\":[5]}";
            // The running auto loop picks up the new endpoint on a later poll, so it starts
            // reading the scripted body without being restarted.
            me.setEndpointUrl(url(scripted));
            waitFor(() -> PresenceClient.opponentLastSeenSec() == 5);
            assertFalse(PresenceClient.isOpponentOnline());
            assertFalse(PresenceClient.isOpponentInRoom());
            assertFalse(PresenceClient.isOpponentGone());

            // Offline and 20 s since last seen is what flips isOpponentGone to true.
            body[0] = "{\"opponents\":[0],\"opponent_last_seen_sec\":[20]}";
            waitFor(PresenceClient::isOpponentGone);

            me.stopAuto();
            int calls = auto.calls;
            // Any poll or callback still pending after stopAuto would raise auto.calls within
            // these 400 ms plus one idle of the main looper.
            Thread.sleep(400);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("no callbacks after stopAuto", calls, auto.calls);
        } finally {
            // stopAuto is called again here so the auto loop is stopped even when an assertion
            // above failed before the first call.
            me.stopAuto();
            server.stop();
            scripted.stop(0);
        }
    }
}
