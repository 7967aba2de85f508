/*
 * Robolectric tests for rating lookups, rating lists and statistics leaderboards. They run against
 * a FirebaseFirestore whose deniedCollections set makes reads of the listed collections fail. put
 * and elo write documents, rows and text read back what a dialog shows, and stats runs a GAMESTATS
 * query into a LeaderboardProcessor. After each call, TestApp.idle lets the queued callbacks
 * finish before the test checks anything. setUp signs the player in and sets EloRating2's batch
 * counters. tearDown clears denied collections, static flags and this player's rating documents,
 * so no test sees another test's data.
 */
package com.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.lanreza.FirebaseMultiplayer.EloRating2;
import com.lanreza.FirebaseMultiplayer.user_elo;
import com.lanreza.Interface.TavlaDialog;
import com.lanreza.Interface.TavlaExecParams;
import com.lanreza.Interface.User_Stats;
import com.lanreza.util.LeaderboardProcessor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EloRatingTest {

    private TavlaActivity act;
    private String me;
    private int month, other;
    private final List<String> mine = new ArrayList<>();

    @Before
    public void setUp() {
        act = TestApp.start();
        me = TestApp.signIn(act, "ME");
        month = act.board.month;
        // other is simply a month that differs from the board's month, used for documents that
        // must not count as current.
        other = month == 1 ? 2 : 1;
        // As inside a one-game batch: a single fetch neither opens the ratings view nor is refused.
        EloRating2.ELO_FULL = 1;
        EloRating2.ELO_INC = 0;
    }

    @After
    public void tearDown() {
        FirebaseFirestore.getInstance().deniedCollections.clear();
        // The player stays the same for the whole JVM, so its rating documents are emptied.
        for (String id : mine) put("ELORATING", id);
        // Static fields would otherwise carry over into the next test.
        TavlaActivity.forbidden_players = "";
        TavlaExecParams.Clear();
    }

    /**
     * kv alternates field names and values, and an odd-length kv throws at kv[i + 1]. With no
     * pairs, put writes an empty document.
     */
    private static void put(String coll, String id, Object... kv) {
        Map<String, Object> d = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) d.put((String) kv[i], kv[i + 1]);
        FirebaseFirestore.getInstance().collection(coll).document(id).set(d, null);
    }

    /**
     * Rating documents are keyed user_game, for example ME's id followed by _1. Only the signed-in
     * player's keys are recorded for tearDown. The year is always the board's, so the month alone
     * decides whether a rating is current.
     */
    private void elo(String user, String vg, String un, long all, long cm, int m) {
        if (user.equals(me)) mine.add(user + "_" + vg);
        put("ELORATING", user + "_" + vg, "USERID", user, "UN", un, "VG", vg,
                "ELO_ALL", all, "ELO_CM", cm, "MONTH", m, "YEAR", act.board.year);
    }

    private static Dialog last() {
        return ShadowDialog.getLatestDialog();
    }

    private static List<String> rows(Dialog d) {
        // The cast requires a TavlaDialog. Each item is turned into text with String.valueOf, so
        // rows compare as plain strings.
        ListAdapter a = ((TavlaDialog) d).lv.getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) r.add(String.valueOf(a.getItem(i)));
        return r;
    }

    private static String text(View v) {
        // Each text is followed by a space and collected depth first; this output is used only for
        // contains checks.
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private void stats(String tag, LeaderboardProcessor p) {
        // Success and failure both go to the processor, and idle runs the query callbacks before
        // the dialog is inspected.
        act.FBDB().collection("GAMESTATS").whereEqualTo("T", tag).get().addOnSuccessListener(p).addOnFailureListener(p);
        TestApp.idle();
    }

    @Test
    public void userRatingGivesMonthlyAndAllTime() {
        elo(me, "1", "ME", 1500, 1200, month);
        long[] got = new long[2];
        // The callback receives the monthly value first, then all-time: 1200 and 1500.
        act.elo.getUserEloRating("1", me, (cm, all) -> { got[0] = cm; got[1] = all; });
        TestApp.idle();
        assertEquals("[1200, 1500]", Arrays.toString(got));

        MainGamePanel board = act.board; // without a board the month can't match: all-time only
        act.board = null;
        act.elo.getUserEloRating("1", me, (cm, all) -> { got[0] = cm; got[1] = all; });
        TestApp.idle();
        // The board is put back at once, so the rest of the test and tearDown can use it again.
        act.board = board;
        assertEquals("[0, 1500]", Arrays.toString(got));
    }

    @Test
    public void userRatingIsZeroWithoutDocumentOrReadAndBlankUserNeverCallsBack() {
        List<String> got = new ArrayList<>();
        // The missing game 2 and the denied read each call back with 0/0. The blank user " " never
        // calls back, so exactly two entries arrive.
        act.elo.getUserEloRating("2", me, (cm, all) -> got.add(cm + "/" + all));
        act.elo.getUserEloRating("1", " ", (cm, all) -> got.add("blank"));
        elo(me, "1", "ME", 1500, 1200, month);
        FirebaseFirestore.getInstance().deniedCollections.add("ELORATING");
        act.elo.getUserEloRating("1", me, (cm, all) -> got.add(cm + "/" + all));
        TestApp.idle();
        assertEquals(Arrays.asList("0/0", "0/0"), got);
    }

    @Test
    public void monthlyRatingsCountOnlyForTheBoardsMonth() {
        elo(me, "6", "ME", 1000, 300, month);
        elo("a6", "6", "ANN", 2000, 100, month);
        elo("o6", "6", "OLD", 3000, 900, other);
        long[] got = new long[2];
        // o6's only monthly value belongs to another month, so it reads as 0, with 3000 all-time.
        act.elo.getUserEloRating("6", "o6", (cm, all) -> { got[0] = cm; got[1] = all; });
        user_elo u = new user_elo();
        // The monthly list keeps only ME and ANN from the board's month, ordered 300 then 100,
        // with the signed-in player shown as You; POS_CM 1 is ME's place.
        act.elo.getEloRating("6", true, u, false);
        TestApp.idle();
        assertEquals("[0, 3000]", Arrays.toString(got));
        assertEquals("You 300, ANN 100", u.list_cm.get(0).u_name + " " + u.list_cm.get(0).u_value + ", "
                + u.list_cm.get(1).u_name + " " + u.list_cm.get(1).u_value);
        assertEquals(2, u.list_cm.size());
        assertEquals(1, u.POS_CM);
    }

    @Test
    public void ratingListShowsEachGamesRatingAndPlaceOnce() {
        elo(me, "0", "ME", 1500, 1200, month);
        elo(me, "3", "ME", 1300, 900, other);
        elo("p0", "0", "PIA", 1600, 1100, month);
        mine.add(me + "_4"); // no monthly rating: left out, and the view still opens
        put("ELORATING", me + "_4", "USERID", me, "VG", "4", "ELO_ALL", 1000L);
        // With -1 each of the player's games is looked up. __showElovidgame stays true while this
        // request is pending.
        act.elo.getUserEloRatingList(-1);
        Dialog wait = last();
        assertTrue(TavlaExecParams.__showElovidgame);
        act.elo.getUserEloRatingList(-1); // refused while the first one sets up
        TestApp.idle();
        assertFalse(wait.isShowing());
        assertFalse(TavlaExecParams.__showElovidgame);
        // In Backgammon, 1500 all-time places #2 behind PIA's 1600, while 1200 monthly beats 1100
        // for #1. Narde's monthly value is from another month, so it shows 0 and place -1.
        assertEquals(Arrays.asList("Backgammon - All time: 1500 (#2), This month: 1200 (#1)",
                "Narde - All time: 1300 (#1), This month: 0 (#-1)"), rows(last()));
    }

    @Test
    public void ratingListWithoutRatingSaysNoEloYetAndFailedReadReleasesIt() {
        // Game 4 has no rating document for this player, so the view shows the no-rating text.
        act.elo.getUserEloRatingList(4);
        TestApp.idle();
        assertTrue(text(last().getWindow().getDecorView()).contains(act.getString(R.string.id_noyetelo)));

        // A denied read must still close the wait dialog and clear the flag, or later requests
        // would keep being refused.
        FirebaseFirestore.getInstance().deniedCollections.add("ELORATING");
        act.elo.getUserEloRatingList(-1);
        Dialog wait = last();
        TestApp.idle();
        assertFalse(wait.isShowing());
        assertFalse(TavlaExecParams.__showElovidgame);
    }

    @Test
    public void topListLabelsYouRecordsPlaceLeavesOutForbiddenAndShowsCache() {
        // Names are listed between commas; BADGUY's rating is left out of the shown list.
        TavlaActivity.forbidden_players = ",X,BADGUY,";
        elo("a5", "5", "ALICE", 1600, 0, month);
        elo("b5", "5", "BADGUY", 1500, 0, month);
        elo(me, "5", "ME", 1400, 0, month);
        act.elo.getEloRating("5", false, new user_elo(), true); // an empty list is fetched, then shown
        TestApp.idle();
        // Places are numbered after BADGUY is removed, so ME shows as "2. You".
        assertEquals(Arrays.asList("1. ALICE : 1600", "2. You : 1400"), rows(last()));
        user_elo u = new user_elo();
        act.elo.getEloRating("5", false, u, false);
        TestApp.idle();
        // POS_ALL still counts BADGUY: ME at 1400 is third, behind 1600 and 1500.
        assertEquals(3, u.POS_ALL);

        elo("c5", "5", "CARL", 1700, 0, month); // not fetched: the cached list is shown
        act.elo.getEloRating("5", false, u, true);
        TestApp.idle();
        assertEquals(Arrays.asList("1. ALICE : 1600", "2. You : 1400"), rows(last()));
    }

    @Test
    public void batchCounterOpensViewOncePerBatchAndResetsForTheNext() {
        elo(me, "7", "ME", 1500, 1200, month);
        // With ELO_FULL 1 and ELO_INC 0 from setUp, this first fetch for game 7 opens the view.
        act.elo.getUserEloRatingList(7);
        TestApp.idle();
        Dialog first = last();
        assertEquals(Arrays.asList("Race Backgammon - All time: 1500 (#1), This month: 1200 (#1)"), rows(first));

        act.elo.getEloRating("7", true, new user_elo(), false); // a late fetch: counted, no second view
        TestApp.idle();
        assertSame(first, last());
        user_elo late = new user_elo();
        act.elo.getEloRating("7", false, late, false); // past two per game: refused
        TestApp.idle();
        assertTrue(late.list_all.isEmpty());

        // A new getUserEloRatingList starts a fresh batch, so a second view opens with the same
        // rows.
        act.elo.getUserEloRatingList(7);
        TestApp.idle();
        assertNotSame(first, last());
        assertEquals(rows(first), rows(last()));
    }

    @Test
    public void statsLeaderboardMergesPerPlayerSortsAndShows() {
        TavlaActivity.forbidden_players = ",EVIL,";
        // s1 and s2 share REALUSERID r1, so ANNA merges to 5+3 = 8 wins of 10+6 = 16 games, 50%.
        // s1 counts under r1 even though it carries USER me. ME's s3 gives 9 of 9, 100%, and EVIL
        // is left out.
        put("GAMESTATS", "s1", "T", "w", "REALUSERID", "r1", "USER", me, "USERNAME", "ANNA", "WINS", 5, "GAMESCOUNT", 10);
        put("GAMESTATS", "s2", "T", "w", "REALUSERID", "r1", "USERNAME", "ANNA", "WINS", 3, "GAMESCOUNT", 6);
        put("GAMESTATS", "s3", "T", "w", "USER", me, "USERNAME", "ME", "WINS", 9, "GAMESCOUNT", 9);
        put("GAMESTATS", "s4", "T", "w", "USER", "e1", "USERNAME", "EVIL", "WINS", 50, "GAMESCOUNT", 50);
        TavlaExecParams.__showStats = true;
        // Year 2024 and month 0 appear in the title as "Year: 2024  Month: all".
        stats("w", new LeaderboardProcessor(act, "Wins", "WINS", "GAMESCOUNT", 2024, 0));
        TavlaDialog d = (TavlaDialog) last();
        assertEquals("Wins - Year: 2024  Month: all<br>% Total games", d.title);
        assertEquals(Arrays.asList("1. You : 9 (100%)", "2. ANNA : 8 (50%)"), rows(d));
        assertFalse(TavlaExecParams.__showStats);
    }

    @Test
    public void scoreAddsRatioBestTimeKeepsLaterValueCapIs100AndFailureReleases() {
        // a scores 30 + 10 = 40 and b scores 32 + 0 = 32, so a sorts first: the two values are
        // added and the higher total leads.
        assertTrue(LeaderboardProcessor.compareByScore(new User_Stats("a", "a", 30L, 10L), new User_Stats("b", "b", 32L, 0L)) < 0);

        put("GAMESTATS", "b1", "T", "b", "USER", "x1", "BESTTIME", 50);
        put("GAMESTATS", "b2", "T", "b", "USER", "x1", "BESTTIME", 40);
        put("GAMESTATS", "b3", "T", "b", "USER", "x2", "BESTTIME", 70);
        // x1's two documents become one row holding 40, the value from b2.
        stats("b", new LeaderboardProcessor(act, "Time", "BESTTIME", null, 0, 0));
        assertEquals(Arrays.asList("1. x1 : 40", "2. x2 : 70"), rows(last()));

        // 101 players with 0 to 100 wins: only 100 rows remain, highest first, so y100 leads.
        for (int i = 0; i < 101; i++) put("GAMESTATS", "c" + i, "T", "c", "USER", "y" + i, "WINS", i);
        stats("c", new LeaderboardProcessor(act, "Wins", "WINS", "", 0, 0));
        List<String> r = rows(last());
        assertEquals(100, r.size());
        assertEquals("1. y100 : 100", r.get(0));

        // With GAMESTATS denied, the failure path must close the open wait dialog and clear
        // __showStats.
        FirebaseFirestore.getInstance().deniedCollections.add("GAMESTATS");
        TavlaExecParams.__showStats = true;
        act.ShowWait("wait");
        Dialog wait = last();
        stats("c", new LeaderboardProcessor(act, "Wins", "WINS", "", 0, 0));
        assertFalse(wait.isShowing());
        assertFalse(TavlaExecParams.__showStats);
    }

    @Test
    public void pushExtrasOpenTheRatings() {
        elo(me, "9", "ME", 1500, 1200, month);
        elo(me, "10", "ME", 1400, 1000, month);
        // The push extras name game 10, so only its rating is listed and game 9's is not.
        Intent push = new Intent(act, TavlaActivity.class).putExtra("elo_type", "lose")
                .putExtra("vid_game", "10").putExtra("elo_lose_place", "2");
        Robolectric.buildActivity(TavlaActivity.class, push).setup();
        TestApp.idle();
        assertEquals(Arrays.asList("Tawla 31 - All time: 1400 (#1), This month: 1000 (#1)"), rows(last()));
    }
}
