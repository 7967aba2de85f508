/*
 * Tests the FirebaseFixStats service, which reconciles the local GAMESTATS SQLite table with
 * GAMESTATS documents in Firestore, and tests how the database helper creates and upgrades the
 * file. A test sets the player's id, provider and name in SharedPref, seeds documents with doc and
 * rows with local, then sends message codes through a Messenger on the bound binder. drain
 * alternates main-looper idling with empty tasks on the service's executor until the service's
 * message queue is empty. Results are compared as comma-joined strings of the eight stat fields in
 * F order, read back by row or docVals.
 */
package com.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.lanreza.Interface.ChooseName;
import com.lanreza.services.FirebaseFixStats;
import com.lanreza.util.SharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StatsSyncTest {

    /**
     * Stat columns in the order local inserts them and row and docVals report them. doc maps its
     * varargs onto these names by index, so a shorter list leaves the trailing fields out of the
     * document.
     */
    static final String[] F = {"BESTTIME", "TOTALTIME", "GAMESCOUNT", "WINS", "GAMMONWINS", "MARSWINS", "LOSES", "TOTALPOINTS"};
    /**
     * One hour in milliseconds. Tests move LastTimeSync back by multiples of it to land either
     * side of the 72-hour wait.
     */
    static final long H = 3600 * 1000L;
    /**
     * Set by startApp, so send only works after startApp has run in the same test.
     */
    IBinder binder;
    SharedPref pref;

    @Before
    public void reset() {
        FirebaseAuth.getInstance().signOut(); // a sign-in of an earlier test would replace the player's id
        FirebaseFixStats.getMassages().clear(); // a stuck test must not hold up the next one
        FirebaseFixStats.finishTask();
        pref = SharedPref.instance();
        // LastTimeSync set to now makes the throttled SYNCALL sent at start-up find a recent sync,
        // unless a test moves the time back before calling startApp.
        prefs("", "", "");
        pref.setValue("LastTimeSync", System.currentTimeMillis());
    }

    void prefs(String id, String provider, String name) {
        pref.setValue("PlayerNameIDFireBase", id);
        pref.setValue("ProviderId", provider);
        pref.setValue("PlayerName", name);
    }

    /** Starts the app with the service bound as the system would, and runs the INIT and SYNCALL it sends. */
    TavlaActivity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly and its binder is kept, so send can reach the same
        // instance the activity binds to.
        binder = Robolectric.buildService(FirebaseFixStats.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FirebaseFixStats.class), binder);
        TavlaActivity act = TestApp.start();
        drain();
        return act;
    }

    void send(int... what) throws Exception {
        // All codes are sent before a single drain, so they sit in the service's queue together
        // rather than running one at a time.
        for (int w : what) new Messenger(binder).send(Message.obtain(null, w));
        drain();
    }

    /**
     * Gives the queue up to 20 rounds to empty. Each round idles the main looper, then blocks on a
     * no-op task on the service executor, which on a single-thread executor means every task
     * queued before it has finished. It then idles again for the callbacks those tasks posted.
     */
    static void drain() throws Exception {
        for (int i = 0; i < 20; i++) {
            TestApp.idle();
            FirebaseFixStats.FB_EXEC_serv.submit(() -> {}).get();
            TestApp.idle();
            if (FirebaseFixStats.getMassages().isEmpty()) {
                // a tick that is still running posts the last callbacks of its task
                FirebaseFixStats.FB_EXEC_serv.submit(() -> {}).get();
                TestApp.idle();
                return;
            }
        }
        // Twenty rounds without an empty queue fail the test, with the remaining messages shown.
        fail("queue stuck at " + FirebaseFixStats.getMassages());
    }

    static CollectionReference gs() {
        return FirebaseFirestore.getInstance().collection("GAMESTATS");
    }

    /** A GAMESTATS document (VID 1, year 2031); game or month -1 leaves that key out. */
    static void doc(String user, long game, long month, long... v) {
        Map<String, Object> m = new HashMap<>();
        m.put("USER", user);
        m.put("VID", 1L);
        m.put("GAMEYEAR", 2031L);
        // A negative game or month leaves the key out of the document, but the -1 still appears in
        // the document id.
        if (game >= 0) m.put("GAME_ID", game);
        if (month >= 0) m.put("GAMEMONTH", month);
        for (int i = 0; i < v.length; i++) m.put(F[i], v[i]);
        // The id joins user, game, VID 1, year 2031 and month with underscores, so doc("upd3", 3,
        // 3, ...) writes upd3_3_1_2031_3. Merge keeps fields written by earlier calls.
        gs().document(user + "_" + game + "_1_2031_" + month).set(m, SetOptions.merge());
    }

    static DocumentSnapshot get(String id) {
        return gs().document(id).get(Source.DEFAULT).getResult();
    }

    static String docVals(String id) {
        DocumentSnapshot d = get(id);
        // Returning null for an absent document lets tests assert that the service deleted it.
        if (!d.exists()) return null;
        StringBuilder s = new StringBuilder();
        // getLong gives null for a missing field, which is appended as the text null.
        for (String f : F) s.append(s.length() > 0 ? "," : "").append(d.getLong(f));
        return s.toString();
    }

    static void local(long game, long month, long... v) {
        // Values go in by position: GAME_ID, VID 1, year 2031 and month, then v. The call
        // therefore needs as many values as the table has columns after those four.
        StringBuilder s = new StringBuilder("INSERT INTO GAMESTATS VALUES(" + game + ",1,2031," + month);
        for (long x : v) s.append(",").append(x);
        DatabaseManager.getInstance().execSQL(s + ")");
    }

    static String row(long game, long month) {
        try (Cursor c = DatabaseManager.getInstance().openSelect("SELECT " + String.join(",", F)
                + " FROM GAMESTATS WHERE VID=1 AND GAMEYEAR=2031 AND GAME_ID=" + game + " AND GAMEMONTH=" + month)) {
            if (!c.moveToFirst()) return null;
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < F.length; i++) s.append(i > 0 ? "," : "").append(c.getLong(i));
            return s.toString();
        }
    }

    @Test
    public void startupSyncInsertsCloudStatsWithRebuiltCountAndPoints() throws Exception {
        prefs("boot1", "firebase", "B1");
        long t0 = System.currentTimeMillis();
        // Seventy-three hours back is past the 72-hour wait, so the SYNCALL sent at start-up runs.
        pref.setValue("LastTimeSync", t0 - 73 * H);
        // The count 99 and points 999 are rebuilt. Ten wins with 3 gammons and 1 mars give
        // 6*1+3*2+1*3 = 15 points, and 10 wins + 4 loses give a count of 14.
        doc("boot1", 3, 1, 60000, 500, 99, 10, 3, 1, 4, 999);
        doc("boot1", 10, 1, 60000, 500, 99, 10, 3, 1, 4, 999);
        startApp();
        // count = wins + loses; points: win 1, gammon 2, mars 3 - but GAME_ID 10 keeps the cloud points
        assertEquals("60000,500,14,10,3,1,4,15", row(3, 1));
        assertEquals("60000,500,14,10,3,1,4,999", row(10, 1));
        // A completed sync stamps LastTimeSync at or after the test's start time.
        assertTrue(pref.getValuelong("LastTimeSync", 0) >= t0);
    }

    @Test
    public void syncAllWaits72HoursWhileForceAlwaysRuns() throws Exception {
        startApp();
        prefs("thr2", "firebase", "T2");
        // Seventy-one hours is under the 72-hour wait, so SYNCALL leaves both the row and
        // LastTimeSync untouched, while FORCE ignores the wait.
        long last = System.currentTimeMillis() - 71 * H;
        pref.setValue("LastTimeSync", last);
        doc("thr2", 3, 2, 60000, 500, 5, 3, 0, 0, 2, 3);
        send(FirebaseFixStats.MSG_SYNCALL);
        assertNull(row(3, 2));
        assertEquals(last, pref.getValuelong("LastTimeSync", 0));
        send(FirebaseFixStats.MSG_FORCE);
        // The document already matches the rebuild: 3 wins + 2 loses = 5, and 3 plain wins give 3
        // points, so it comes back unchanged.
        assertEquals("60000,500,5,3,0,0,2,3", row(3, 2));
        assertTrue(pref.getValuelong("LastTimeSync", 0) > last + 70 * H);
    }

    @Test
    public void forceOnlyRaisesExistingRowAndWritesMergedRowBack() throws Exception {
        startApp();
        prefs("upd3", "firebase", "U3");
        local(3, 3, 90000, 800, 10, 12, 1, 0, 2, 5);
        doc("upd3", 3, 3, 60000, 500, 3, 9, 2, 1, 5, 0);
        send(FirebaseFixStats.MSG_FORCE);
        // The row takes the cloud's lower best time 60000 and the higher total time 800, wins 12,
        // gammons 2, mars 1 and loses 5. Its count 14 and points 13 match the document's own 9
        // wins and 5 loses: 9+5 = 14, and 6*1+2*2+1*3 = 13.
        assertEquals("60000,800,14,12,2,1,5,13", row(3, 3));
        // the document gets the merged row, its count as local wins + loses
        assertEquals("60000,800,17,12,2,1,5,13", docVals("upd3_3_1_2031_3"));
        assertEquals("U3", get("upd3_3_1_2031_3").getString("USERNAME"));
    }

    @Test
    public void bestTimeOnlyLoweredToMoreThanFiveSeconds() throws Exception {
        startApp();
        prefs("bt4", "firebase", "B4");
        local(3, 4, 30000, 0, 0, 0, 0, 0, 0, 0);
        doc("bt4", 3, 4, 60000, 0, 0, 0, 0, 0, 0, 0);
        local(3, 5, 90000, 0, 0, 0, 0, 0, 0, 0);
        doc("bt4", 3, 5, 4000, 0, 0, 0, 0, 0, 0, 0);
        local(3, 6, 0, 0, 0, 0, 0, 0, 0, 0); // 0 = no best time yet
        doc("bt4", 3, 6, 60000, 0, 0, 0, 0, 0, 0, 0);
        send(FirebaseFixStats.MSG_FORCE);
        // The cloud's 60000 is worse than the local 30000, so the local value stays.
        assertEquals("30000", row(3, 4).split(",")[0]);
        // The cloud's 4000 is better but not above 5000 ms, so the local 90000 stays.
        assertEquals("90000", row(3, 5).split(",")[0]);
        // A local 0 has nothing to compare against, so the cloud's 60000 is taken.
        assertEquals("60000", row(3, 6).split(",")[0]);
    }

    static ChooseName find(View v) {
        // Depth-first search over the view tree that returns the first ChooseName found, or null.
        if (v instanceof ChooseName) return (ChooseName) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ChooseName c = find(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        return null;
    }

    @Test
    public void savedNameGoesToStatsDocumentsAndFriendships() throws Exception {
        TavlaActivity act = startApp();
        // Signing in with an empty saved name leaves the ChooseName dialog open, and the test
        // finds it below.
        String me = TestApp.signIn(act, "");
        doc(me, 3, 9, 1, 1, 1, 1, 0, 0, 0, 1);
        doc(me, 4, 9, 1, 1, 1, 1, 0, 0, 0, 1);
        // Friendships live in the separate friends database under fr, with both players' ids and
        // names per entry.
        DatabaseReference fr = FirebaseDatabase.getInstance(TavlaActivity.FRIENDS_DB_URL).getReference().child("fr");
        fr.child("a").setValue(new HashMap<>(Map.of("p1", me, "p2", "x", "p1n", "OLD", "p2n", "X")));
        fr.child("b").setValue(new HashMap<>(Map.of("p1", "y", "p2", me, "p1n", "Y", "p2n", "OLD")));
        ChooseName cn = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Typed in lower case, the name is saved upper-cased, as the NEO assertions show.
        cn.et.setText("neo");
        new Messenger(binder).send(Message.obtain(null, FirebaseFixStats.MSG_FORCE)); // still running when the name is saved
        cn.b_send.performClick();
        drain();
        assertEquals("NEO", get(me + "_3_1_2031_9").getString("USERNAME"));
        assertEquals("NEO", get(me + "_4_1_2031_9").getString("USERNAME"));
        Map<?, ?> all = (Map<?, ?>) fr.get().getResult().getValue();
        // Only the name on the player's own side changes, p1n in entry a and p2n in entry b. The
        // other player's name stays as it was.
        assertEquals(Map.of("p1", me, "p2", "x", "p1n", "NEO", "p2n", "X"), all.get("a"));
        assertEquals(Map.of("p1", "y", "p2", me, "p1n", "Y", "p2n", "NEO"), all.get("b"));
    }

    @Test
    public void beginFixMergesOldProviderStatsAndDeletesThem() throws Exception {
        startApp();
        // The provider preference holds the old id whose documents are merged into the current id.
        prefs("newp6", "oldp6", "N6");
        doc("oldp6", 3, 8, 40000, 100, 2, 2, 1, 0, 0, 3);
        doc("newp6", 3, 8, 50000, 200, 5, 3, 0, 1, 2, 6);
        doc("oldp6", 4, 8, 70000, 10, 1, 1, 0, 0, 0, 1);
        send(FirebaseFixStats.MSG_BEGINFIX);
        // Best time takes the lower value, 40000. Every other field is summed: 100+200, 2+5, 2+3,
        // 1+0, 0+1, 0+2 and 3+6.
        assertEquals("40000,300,7,5,1,1,2,9", docVals("newp6_3_1_2031_8"));
        // A game that only the old id had is copied over as is, with USER switched to the new id.
        assertEquals("70000,10,1,1,0,0,0,1", docVals("newp6_4_1_2031_8"));
        assertEquals("newp6", get("newp6_4_1_2031_8").getString("USER"));
        // Both old documents are deleted once merged.
        assertNull(docVals("oldp6_3_1_2031_8"));
        assertNull(docVals("oldp6_4_1_2031_8"));
    }

    @Test
    public void messagesSentTogetherAllRunAndClearCacheEmptiesCaches() throws Exception {
        startApp();
        Application app = RuntimeEnvironment.getApplication();
        File cached = new File(app.getCacheDir(), "image_manager_disk_cache/img");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // throttled sync, an unknown message, a fix without an old id, then the cache clean-up
        send(FirebaseFixStats.MSG_SYNCALL, 99, FirebaseFixStats.MSG_BEGINFIX, FirebaseFixStats.MSG_CLEARCHACHE);
        // The whole directory is removed, not only its file. This also shows that the three
        // earlier messages did not stop the queue.
        assertFalse(cached.exists());
        assertFalse(cached.getParentFile().exists());
    }

    @Test
    public void documentsMissingKeysAloneAreSkippedWithoutStallingTheQueue() throws Exception {
        startApp();
        prefs("bad7", "oldp7", "B7");
        // This document has no GAME_ID key.
        doc("bad7", -1, 7, 1, 1, 1, 1, 0, 0, 0, 1);
        doc("bad7", 3, 7, 60000, 500, 3, 2, 0, 0, 1, 2);
        doc("bad7", 4, -1, 1, 1, 1, 1, 0, 0, 0, 1); // comes after month 7 and must not take it
        send(FirebaseFixStats.MSG_FORCE);
        // Only the complete month-7 document becomes a row. Neither keyless document creates one.
        assertEquals("60000,500,3,2,0,0,1,2", row(3, 7));
        assertNull(row(4, 7));
        // This old-provider document has no GAMEMONTH key.
        doc("oldp7", 3, -1, 1, 1, 1, 1, 0, 0, 0, 1);
        doc("oldp7", 4, 7, 60000, 1, 1, 1, 0, 0, 0, 1);
        send(FirebaseFixStats.MSG_BEGINFIX);
        // The merge still reaches the complete old document, whose values are copied into the new
        // id's month-7 document for game 4, which did not exist before.
        assertEquals("60000,1,1,1,0,0,0,1", docVals("bad7_4_1_2031_7"));
    }

    @Test
    public void refusedUploadsAndQueriesEndTheirTaskOnce() throws Exception {
        startApp();
        prefs("den10", "firebase", "D10");
        // Zeroed local rows for two games, so FORCE has two rows to write back.
        local(3, 10, 0, 0, 0, 0, 0, 0, 0, 0);
        local(4, 10, 0, 0, 0, 0, 0, 0, 0, 0);
        doc("den10", 3, 10, 60000, 1, 1, 1, 0, 0, 0, 1);
        doc("den10", 4, 10, 60000, 1, 1, 1, 0, 0, 0, 1);
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_manager_disk_cache/img");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        // the first upload shuts GAMESTATS for the next one (the listener's call at registration is undone)
        Set<String> denied = FirebaseFirestore.getInstance().deniedCollections;
        // With Runnable::run the listener fires at once, and again on each later GAMESTATS write.
        // The first upload therefore goes through, and its own event puts GAMESTATS in the denied
        // set before the second.
        ListenerRegistration shut = gs().addSnapshotListener(Runnable::run, (s, e) -> denied.add("GAMESTATS"));
        denied.clear();
        try {
            send(FirebaseFixStats.MSG_FORCE);
            assertTrue(denied.contains("GAMESTATS")); // the second upload was refused
            // the refused name query must end its task once, not also drop the message behind it
            send(FirebaseFixStats.MSG_CHANGENAME, FirebaseFixStats.MSG_CLEARCHACHE);
            // The cache file being gone shows that CLEARCHACHE still ran after the refused query.
            assertFalse(cached.exists());
        } finally {
            // Removing the listener and emptying the set lets later tests write GAMESTATS again.
            shut.remove();
            denied.clear();
        }
    }

    static File freshDbFile() {
        // Registers the helper again, closes the open database for real and deletes its file, so
        // the next openDatabase builds it from nothing.
        DatabaseManager.initializeInstance(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
        DatabaseManager.getInstance().closeDatabaseReal();
        File f = new File(DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabaseName());
        SQLiteDatabase.deleteDatabase(f);
        return f;
    }

    @Test
    public void databaseIsCreatedOnFirstOpen() {
        freshDbFile();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        ArrayList<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("GAMESTATS", "DAILY", "ACHIEV", "MSG_HEAD", "MSG_TEXT")));
        // A new file is set up straight to version 6, with all five tables.
        assertEquals(6, db.getVersion());
    }

    @Test
    public void failedSetupOrUpgradeIsDoneAgainOnTheNextOpen() {
        freshDbFile();
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        // The number of onUpgrade calls still to throw, reset to 1 before each round.
        int[] fails = {1};
        // Swaps DatabaseManager's static helper for a subclass on the same file whose onUpgrade
        // can fail.
        ReflectionHelpers.setStaticField(DatabaseManager.class, "mDatabaseHelper", new DatabaseHelper(app, helper.getDatabaseName()) {
            @Override
            public void onUpgrade(SQLiteDatabase db, int from, int to) {
                // Post-decrement: with 1 the call throws and leaves 0, so the next open goes
                // through.
                if (fails[0]-- > 0) throw new SQLiteFullException();
                super.onUpgrade(db, from, to);
            }
        });
        try {
            // The first round starts with no file and the second from version 4, set at the end of
            // the first. In both, the first open must throw and the second must reach version 6
            // with ACHIEV present.
            for (int i = 0; i < 2; i++) {
                try {
                    DatabaseManager.getInstance().openDatabase();
                    // Sits inside the try, but its AssertionError is not a SQLiteFullException, so
                    // it still fails the test.
                    fail();
                } catch (SQLiteFullException expected) {
                }
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                assertEquals(6, db.getVersion());
                db.rawQuery("SELECT * FROM ACHIEV", null).close(); // a table only onCreate makes
                db.setVersion(4); // then an older one
                DatabaseManager.getInstance().closeDatabaseReal();
                fails[0] = 1;
            }
        } finally {
            // Restores the real helper even on failure, then deletes the file for the next test.
            ReflectionHelpers.setStaticField(DatabaseManager.class, "mDatabaseHelper", helper);
            freshDbFile();
        }
    }

    @Test
    public void olderDatabaseIsUpgraded() {
        File f = freshDbFile();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
        // A version-4 DAILY without GAMMON_WIN, holding one row with REG_WIN 5.
        old.execSQL("CREATE TABLE DAILY (DDAY INT, DMONTH INT, DYEAR INT, DGAMEINDEX INT, REG_WIN BIGINT DEFAULT 0,"
                + " NO_UNDO_WIN BIGINT DEFAULT 0, RUSH_7 BIGINT DEFAULT 0, RUSH_5 BIGINT DEFAULT 0)");
        old.execSQL("INSERT INTO DAILY(DDAY,DMONTH,DYEAR,DGAMEINDEX,REG_WIN) VALUES(1,2,2020,0,5)");
        old.execSQL("CREATE TABLE GAMESTATS (GAME_ID INT, VID INT, GAMEYEAR INT, GAMEMONTH INT, BESTTIME INT, TOTALTIME INT,"
                + " GAMESCOUNT INT, WINS INT, GAMMONWINS INT, MARSWINS INT, LOSES INT, TOTALPOINTS INT)");
        // Two rows with identical counts that differ only in VID, 1 and 2.
        old.execSQL("INSERT INTO GAMESTATS VALUES(3,1,2031,10,0,0,12,10,2,1,2,0),(3,2,2031,10,0,0,12,10,2,1,2,0)");
        old.setVersion(4);
        old.close();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        assertEquals(6, db.getVersion());
        try (Cursor c = db.rawQuery("SELECT REG_WIN, GAMMON_WIN FROM DAILY", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(5, c.getLong(0));
            // The added GAMMON_WIN reads 0 for the old row, and REG_WIN keeps its 5.
            assertEquals(0, c.getLong(1));
        }
        try (Cursor c = db.rawQuery("SELECT TOTALPOINTS FROM GAMESTATS ORDER BY VID", null)) {
            assertTrue(c.moveToNext());
            assertEquals("VID 1: 7 plain wins + 2 gammons + 1 mars", 14, c.getLong(0));
            assertTrue(c.moveToNext());
            // The VID 2 row keeps 0 points, so only the VID 1 row is rebuilt.
            assertEquals(0, c.getLong(0));
        }
        freshDbFile(); // the later tests get a newly created database
    }
}
