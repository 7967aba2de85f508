/*
 * Robolectric tests of online play. They follow a random search through the wr2/vg3 queue, where
 * the MatchMaker pairs players into a room. Moves, chat and control strings then pass through that
 * room, with the client writing room/cd and the server writing room/sd. Native graphics and a
 * fixed 800x480 landscape mdpi screen let the test read pixels from the drawn frame at known
 * spots. setUp resets the static timers online_timer and OP_TIME, which tests change, and signs in
 * ALICE. It also starts a MatchMaker that tearDown stops together with the board's rush timer, so
 * neither runs into the next test.
 */
package com.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanreza.FirebaseMultiplayer.FireRealtimeMultiplayer;
import com.lanreza.Interface.MessageView;

import gameserver.MatchMaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OnlineGameTest {

    /**
     * Shared for all tests: RT holds queues and rooms, FR holds per-user records under u/.
     */
    static final FirebaseDatabase RT = FirebaseDatabase.getInstance(), FR = FirebaseDatabase.getInstance(TavlaActivity.FRIENDS_DB_URL);
    TavlaActivity act;
    String me;
    MatchMaker mm;

    @Before
    public void setUp() {
        // Static timers outlive a test, so they are reset here every time.
        TavlaActivity.online_timer = 60;
        FireRealtimeMultiplayer.OP_TIME = 90;
        act = TestApp.start();
        me = TestApp.signIn(act, "alice");
        mm = MatchMaker.start(RT, 1);
    }

    @After
    public void tearDown() {
        mm.stop();
        act.board.rush.Stop();
    }

    static Object get(FirebaseDatabase db, String path) {
        DatabaseReference r = db.getReference().child(path);
        // Reads the value from the task result without waiting.
        return r.get().getResult().getValue();
    }

    static void put(String path, Object v) {
        RT.getReference().child(path).setValue(v);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments alternate key and value; an odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * TestApp.idle() plus 20 ms of looper time: once frames have run (idleFor), a pending frame
     * (its sync barrier) can hold the posted callbacks back, and idle() alone leaves them queued.
     */
    static void idle() {
        TestApp.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Timers run on their own threads: waits (up to 5 s) until ok, running the main looper. */
    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static TextView find(View v, String text) {
        // contentEquals compares the text with a CharSequence that may be styled; the search is
        // depth-first and returns the first match.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** What the missing menu would do: a random search for game type 3. */
    FireRealtimeMultiplayer search() {
        // Stored in the static currentFB so app code that reads it uses this instance.
        FireRealtimeMultiplayer.currentFB = new FireRealtimeMultiplayer(me, "alice", 3);
        FireRealtimeMultiplayer.currentFB.BeginSearchForPlayers();
        idle();
        return FireRealtimeMultiplayer.currentFB;
    }

    /** BOB waited first, so he is the server; he answers "start" with the game type. */
    FireRealtimeMultiplayer playAsClient() {
        put("wr2/vg3/bob_1", map("id", "bob", "n", "BOB", "rr", "", "ct", 1L));
        FireRealtimeMultiplayer fb = search();
        // Bob's entry is older (ct 1), so ALICE becomes the client and writes "start" into cd.
        assertFalse(fb.isServer());
        assertEquals("start", get(RT, fb.room + "/cd"));
        put(fb.room + "/sd", "3");
        idle();
        assertEquals(2, act.board.current_screen);
        assertEquals(3, act.board.GetActiveGame().vid_game);
        // The client starts with current_player 2, while the server starts with 1, as the later
        // test shows.
        assertEquals(2, act.board.GetActiveGame().current_player);
        return fb;
    }

    @Test
    public void randomGameFromSearchToEnd() throws Exception {
        TavlaActivity.online_presence = 500;
        // Bob's user record gives his version, token and country; the country DE leads to the flag
        // file flags/de.png written below.
        FR.getReference().child("u/bob").setValue(map("v", 7L, "t", "tokB", "st", "waiting", "c", "DE", "a", "1"));
        File flag = new File(System.getProperty("firebase.storage.dir", "target/storage"), "flags/de.png");
        flag.getParentFile().mkdirs();
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(flag)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, o);
        }

        FireRealtimeMultiplayer fb = search();
        String key = FireRealtimeMultiplayer.getWaitingPlayer(fb);
        Map<?, ?> e = (Map<?, ?>) get(RT, "wr2/vg3/" + key);
        // The queue entry stores the name in uppercase, the app version and a Long timestamp in
        // ct, with rr empty until the match maker names a room.
        assertEquals(map("id", me, "n", "ALICE", "rr", "", "v", (long) TavlaActivity.app_version, "ct", e.get("ct")), e);
        assertTrue(e.get("ct") instanceof Long);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("waiting", get(FR, "u/" + me + "/st"));

        // BOB waits later, so the match maker makes ALICE the server.
        put("wr2/vg3/bob_1", map("id", "bob", "n", "BOB", "rr", "", "ct", System.currentTimeMillis() + 60000));
        idle();
        String room = fb.room;
        // Bob's entry also receives the room name, and the room carries both names, ids and move
        // times, with 1500 as the starting rating.
        assertEquals(room, get(RT, "wr2/vg3/bob_1/rr"));
        for (Object[] kv : new Object[][]{{"s", me}, {"sn", "ALICE"}, {"c", "bob"}, {"cn", "BOB"}, {"cot", 1L}, {"sot", 1L}, {"s_elo_cm", 1500L}, {"s_elo_all", 1500L}}) {
            assertEquals(kv[0].toString(), kv[1], get(RT, room + "/" + kv[0]));
        }
        assertNull("left the queue", get(RT, "wr2/vg3/" + key));
        assertTrue(fb.isServer());
        assertEquals("BOB", fb.opponent_name);
        assertEquals("bob", fb.opponent_id);
        // The move time comes from the room's cot and sot fields, which are both 1 here.
        assertEquals(1, FireRealtimeMultiplayer.OP_TIME);
        assertEquals(Long.valueOf(7), act.board.last_opponent.game_ver);
        assertEquals("tokB", act.board.last_opponent.token);
        // The 8x8 red flag is read at pixel (32, 32), so the loaded flag has been scaled up.
        assertEquals(Color.RED, act.board.opponent_country_flag.getPixel(32, 32));
        put(room + "/c_elo_cm", 1620L);
        idle();
        assertEquals(1620, fb.OP_ELO_CM);
        // Clearing slt and running 600 ms of looper time shows that the server writes it again as
        // a keep-alive.
        put(room + "/slt", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("keep-alive", get(RT, room + "/slt") instanceof Long);

        put(room + "/cd", "start");
        idle();
        waitFor(() -> act.board.current_screen == 2 && !ShadowDialog.getLatestDialog().isShowing());
        // The client's "start" makes the server answer with the game type in sd and open the game
        // as player 1.
        assertEquals("3", get(RT, room + "/sd"));
        assertEquals(2, act.board.current_screen);
        assertEquals(1, MainGamePanel.online);
        assertEquals(3, act.board.GetActiveGame().vid_game);
        assertEquals(1, act.board.GetActiveGame().current_player);
        assertTrue(act.board.rush.Visible);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        act.board.DrawNow();
        float kw = MainGamePanel.koef_width, kh = MainGamePanel.koef_height;
        assertEquals(Color.RED, act.board.frame.getPixel((int) (650 * kw), (int) (75 * kh)));
        // The background is sampled at (790, 30). More than 20 pixels that differ from it in the
        // 620-700 x 20-45 box mean a name was drawn there.
        int bg = act.board.frame.getPixel((int) (790 * kw), (int) (30 * kh)), name = 0;
        for (int x = (int) (620 * kw); x < 700 * kw; x++) {
            for (int y = (int) (20 * kh); y < 45 * kh; y++) if (act.board.frame.getPixel(x, y) != bg) name++;
        }
        assertTrue("name drawn", name > 20);

        act.board.SendData("2,5,00,00", false, false);
        idle();
        // A move sent by the server goes to sd and hands the turn to player 2.
        assertEquals("2,5,00,00", get(RT, room + "/sd"));
        assertEquals(2, act.board.GetActiveGame().current_player);
        assertTrue(act.board.rush.Visible);
        // Own turn's rush time is 1 s * 0.8, cut to 0: RushEnd hands the turn back at once.
        TavlaActivity.online_timer = 1;
        // Clearing sd first means the later check sees a new write from RushEnd, not the old move.
        put(room + "/sd", null);
        put(room + "/cd", "2,5,00,00");
        idle();
        waitFor(() -> act.board.GetActiveGame().current_player == 2);
        assertEquals("2,5,00,00", get(RT, room + "/sd"));
        assertEquals(2, act.board.GetActiveGame().current_player);

        // The "###:" prefix marks chat text, which is shown under the sender's name and not played
        // as a move.
        put(room + "/cd", "###:hi alice");
        idle();
        MessageView mv = new MessageView(act, new Dialog(act));
        assertEquals(1, mv.adapter.getCount());
        assertTrue(mv.adapter.getItem(0).contains("BOB:</b><br></font>hi alice"));
        mv.et.setText("hello bob");
        mv.b_send.performClick();
        idle();
        assertEquals("###:hello bob", get(RT, room + "/sd"));
        mv.RefreshData();
        assertEquals(2, mv.adapter.getCount());
        find(mv, "BLOCK").performClick();
        // BLOCK stores the name between bars, and BOB's later "spam" message is not added to the
        // chat.
        assertTrue(act.BlockedUsers.contains("|BOB|"));
        put(room + "/cd", "###:spam");
        idle();
        mv.RefreshData();
        assertEquals(2, mv.adapter.getCount());

        // This move string ends the game: the screen becomes 3, the server writes sf 1, and the
        // user's status returns to "none".
        put(room + "/cd", "9,0,00,00");
        idle();
        assertEquals(3, act.board.current_screen);
        assertEquals(1L, get(RT, room + "/sf"));
        assertEquals("none", get(FR, "u/" + me + "/st"));
        waitFor(() -> FireRealtimeMultiplayer.getSelfFB(fb) == null);
        put(room + "/sf", null);
        put(room + "/cd", "2,5,00,00");
        // A second FinishGame after teardown neither reacts to the new move nor writes sf again.
        fb.FinishGame(false);
        idle();
        assertEquals("listeners off", 2, act.board.GetActiveGame().current_player);
        assertNull("finish written once", get(RT, room + "/sf"));
    }

    @Test
    public void searchWithoutAuthUserPlaysUnderThePlayerId() {
        FirebaseUser user = act.FBAuth.getCurrentUser();
        // With no auth user, the room still names ALICE by her player id; the user is restored
        // right after the search.
        act.FBAuth.signOut();
        put("wr2/vg3/bob_1", map("id", "bob", "n", "BOB", "rr", "", "ct", 1L));
        FireRealtimeMultiplayer fb = search();
        act.FBAuth.updateCurrentUser(user);
        assertEquals(me, get(RT, fb.room + "/c"));
        assertEquals("BOB", act.board.opponent_name);
        assertEquals("start", get(RT, fb.room + "/cd"));
    }

    @Test
    public void backDuringSearchEndsIt() {
        FireRealtimeMultiplayer fb = search();
        String key = FireRealtimeMultiplayer.getWaitingPlayer(fb);
        Dialog d = ShadowDialog.getLatestDialog();
        // Back removes the queue entry, closes the search dialog and resets the status to "none".
        find(d.getWindow().getDecorView(), act.getString(R.string.id_Back)).performClick();
        idle();
        assertNull(get(RT, "wr2/vg3/" + key));
        assertFalse(d.isShowing());
        assertEquals("none", get(FR, "u/" + me + "/st"));
        put("wr2/vg3/bob_1", map("id", "bob", "n", "BOB", "rr", "", "ct", 1L));
        // A room name that arrives on the old key afterwards is ignored, so bob is not paired and
        // fb.room stays empty.
        put("wr2/vg3/" + key + "/rr", "late");
        idle();
        assertEquals("", get(RT, "wr2/vg3/bob_1/rr"));
        assertEquals("", fb.room);
    }

    @Test
    public void roomNamingNeitherSideKeepsClientRoleAndOldOpponent() {
        FireRealtimeMultiplayer fb = search();
        fb.opponent_name = "OLD";
        fb.opponent_id = "old";
        // The room r9 names neither ALICE nor her current opponent.
        put("r9", map("c", "x", "s", "y", "cn", "X", "sn", "Y", "cot", 5L, "sot", 5L));
        put("wr2/vg3/" + FireRealtimeMultiplayer.getWaitingPlayer(fb) + "/rr", "r9");
        idle();
        assertFalse(fb.isServer());
        assertEquals("OLD", act.board.opponent_name);
        assertEquals("old", act.board.last_opponent.id);
        // Because neither side is ALICE, the room's move times (5) and its rating fields are not
        // used.
        assertEquals(90, FireRealtimeMultiplayer.OP_TIME);
        assertNull(get(RT, "r9/c_elo_all"));
    }

    @Test
    public void failedSendIsRetriedOnceThenOpponentCountsAsGone() throws Exception {
        FireRealtimeMultiplayer fb = playAsClient();
        // The server's move hands the turn to this client.
        put(fb.room + "/sd", "2,5,00,00");
        idle();
        assertEquals(1, act.board.GetActiveGame().current_player);
        // Writes to room/cd are refused while the path is in deniedPaths.
        RT.deniedPaths.add(fb.room + "/cd");
        act.board.SendData("2,5,00,00", false, false);
        // Denial is lifted before the idle, so the one retry succeeds, the move is stored and the
        // turn passes.
        RT.deniedPaths.clear();
        idle();
        assertEquals("2,5,00,00", get(RT, fb.room + "/cd"));
        assertEquals(2, act.board.GetActiveGame().current_player);
        assertEquals(2, act.board.current_screen);

        // Denial stays this time, so the retry also fails: the game ends, cf is set to 1 and the
        // disconnection dialog shows.
        RT.deniedPaths.add(fb.room + "/cd");
        act.board.SendData("###:hi", false, false);
        idle();
        assertEquals(3, act.board.current_screen);
        assertEquals(1L, get(RT, fb.room + "/cf"));
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                act.getString(R.string.id_You_were_disconnected_due_to_connection_error)));
        // FinishGame's clear runs 200 ms later, after the first clear has already emptied selfFB;
        // left running it would reach the next test's board.
        Thread.sleep(400);
    }

    @Test
    public void opponentOfflineEndsGameOnlyOnTheirTurn() throws Exception {
        FireRealtimeMultiplayer fb = playAsClient();
        fb.CheckOponentStatus(); // BOB's record has no "a": his turn goes on
        idle();
        // It is still bob's turn, so the game goes on.
        assertEquals(2, act.board.current_screen);
        // The move makes it ALICE's turn, so bob being offline ("0") still does not end the game.
        put(fb.room + "/sd", "2,5,00,00");
        idle();
        FR.getReference().child("u/bob/a").setValue("0");
        fb.CheckOponentStatus();
        idle();
        assertEquals(2, act.board.current_screen);
        TavlaActivity.online_timer = 1; // the opponent's move time (OP_TIME 1) runs out after 1 s
        act.board.SendData("2,5,00,00", false, false);
        waitFor(() -> act.board.current_screen == 3);
        // After ALICE's move it is bob's turn; his move time runs out while he is offline, so the
        // client writes cf 1 and reports that the opponent left.
        assertEquals(3, act.board.current_screen);
        assertEquals(1L, get(RT, fb.room + "/cf"));
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), act.getString(R.string.id_opponent_left)));
        waitFor(() -> FireRealtimeMultiplayer.getSelfFB(fb) == null);
    }

    @Test
    public void awayFromTheGameLongerThanAMoveCountsAsLeavingIt() throws Exception {
        FireRealtimeMultiplayer fb = playAsClient();
        act.onPause();
        // Pausing for one second less than online_timer and then resuming keeps the game going.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TavlaActivity.online_timer - 1));
        act.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, act.board.current_screen);
        act.onPause();
        // A pause of the full online_timer ends the game as a disconnection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TavlaActivity.online_timer));
        assertEquals(3, act.board.current_screen);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                act.getString(R.string.id_You_were_disconnected_due_to_connection_error)));
        waitFor(() -> FireRealtimeMultiplayer.getSelfFB(fb) == null);
    }
}
