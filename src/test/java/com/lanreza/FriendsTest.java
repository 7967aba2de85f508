/*
 * Robolectric tests of the friendship features, run with ALICE signed in through TestApp before
 * each test. Each test writes database records directly to stand for the other player's device,
 * runs TestApp.idle() so listeners and posted work can run, and then checks what was written back
 * and which dialog or fast message appeared. Codes live under gc/ and invitations under wf/ in the
 * main database. Play requests go under pr_r/ in the main database, while friendships and per-user
 * status go under fr/ and u/ in the friends database. Static flags such as
 * TavlaExecParams.__playWithFriend and FireRealtimeMultiplayer.currentFB are shared with the app
 * code, so tests set them before the calls that read them.
 */
package com.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.lanreza.FirebaseMultiplayer.FireRealtimeMultiplayer;
import com.lanreza.Interface.TavlaDialog;
import com.lanreza.Interface.TavlaExecParams;
import com.lanreza.util.SharedPref;

import gameserver.MatchMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * Root of the default database, which holds codes (gc), invitations (wf) and play requests
     * (pr_r).
     */
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    /**
     * Root of the separate friends database, which holds friendships (fr) and per-user records
     * (u).
     */
    private final DatabaseReference fdb = FirebaseDatabase.getInstance(TavlaActivity.FRIENDS_DB_URL).getReference();
    private TavlaActivity act;
    private String me;

    @Before
    public void setUp() {
        act = TestApp.start();
        me = TestApp.signIn(act, "ALICE");
    }

    private FireRealtimeMultiplayer fb() {
        // Also stores the new instance in the static currentFB, so app code that reads currentFB
        // works with the same object the test drives.
        return FireRealtimeMultiplayer.currentFB = new FireRealtimeMultiplayer(me, "ALICE", 0);
    }

    private static Object get(DatabaseReference r) {
        // Reads the value straight from the task result without waiting, so it relies on the task
        // having finished when get() returns.
        return r.get().getResult().getValue();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments alternate key and value, so map("id", "bob") gives {id=bob}; an odd count
        // throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static void has(Object m, Object... kv) {
        // The key doubles as the assertion message, so a failure names the field that differed;
        // keys left out are not checked.
        for (int i = 0; i < kv.length; i += 2) assertEquals((String) kv[i], kv[i + 1], ((Map) m).get(kv[i]));
    }

    private static Object only(Object m) {
        // Fails unless the map has exactly one entry, then returns that entry's key, for example
        // the generated friendship id.
        assertEquals(1, ((Map) m).size());
        return ((Map) m).keySet().iterator().next();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Walks the tree depth-first and adds every TextView, which includes Buttons and EditTexts
     * because both extend TextView.
     */
    private static List<TextView> views(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    private static String shown(Dialog d) {
        StringBuilder s = new StringBuilder();
        // Joins every text with '|', so contains() checks on the result can match text in any view
        // of the dialog.
        for (TextView t : views(d.getWindow().getDecorView(), new ArrayList<>())) s.append(t.getText()).append('|');
        return s.toString();
    }

    private static TextView view(Dialog d, String text) {
        for (TextView t : views(d.getWindow().getDecorView(), new ArrayList<>())) {
            // Matches the whole text exactly, so view(ask, "") at the name prompt finds the empty
            // EditText.
            if (t.getText().toString().equals(text)) return t;
        }
        // Lists everything the dialog shows in the failure message; the return below is reached
        // only in theory.
        fail(text + " not in " + shown(d));
        return null;
    }

    private static View row(TavlaDialog d, int i) {
        // Passing null as the convertView makes the adapter inflate a fresh row each time.
        View v = d.lv.getAdapter().getView(i, null, d.lv);
        // Idles after binding, so any work the row queued has run before its views are read.
        TestApp.idle();
        return v;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String lastFast() {
        List<String> m = MainGamePanel.getFastMessages();
        // Throws if no fast message has been shown yet.
        return m.get(m.size() - 1);
    }

    private static MainGamePanel.OnlineOpponent bob() {
        MainGamePanel.OnlineOpponent op = new MainGamePanel.OnlineOpponent();
        op.id = "bob";
        op.name = "BOB";
        op.token = "t";
        return op;
    }

    private static TavlaActivity start(Intent extras) {
        TavlaActivity a = Robolectric.buildActivity(TavlaActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), TavlaActivity.class)).setup().get();
        TestApp.idle();
        return a;
    }

    @Test
    public void generatedCodeIsSharedAndAnsweredWithNewFriendship() {
        FireRealtimeMultiplayer fb = fb();
        fb.GenerateCodeForFriendShip();
        TestApp.idle();
        String code = FireRealtimeMultiplayer.getFriendshipCode(fb);
        // The code must be exactly six characters, each a digit or an uppercase A-F.
        assertTrue(code, code.matches("[0-9A-F]{6}"));
        // The op and fr fields stay empty until another device joins and a friendship is written.
        has(get(db.child("gc/" + code)), "id", me, "n", "ALICE", "op", "", "fr", "");
        Dialog d = dialog();
        assertTrue(shown(d).contains(code));
        view(d, "Send the code").performClick();
        // Clicking "Send the code" starts a chooser that wraps an ACTION_SEND intent whose text
        // ends with the code.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(code));

        db.child("gc/" + code + "/op").setValue(map("id", "bob", "n", "BOB")); // bob's device enters the code
        TestApp.idle();
        // Exactly one friendship must exist, with the code owner ALICE as p1 and the joiner as p2.
        Object frs = get(fdb.child("fr"));
        Object id = only(frs);
        has(((Map) frs).get(id), "p1", me, "p2", "bob", "p1n", "ALICE", "p2n", "BOB");
        // The friendship id is copied back under the code so the joining device can learn it.
        assertEquals(id, get(db.child("gc/" + code + "/fr")));
        assertFalse(d.isShowing());
        assertTrue(shown(dialog()).contains("You and BOB are friends now"));
    }

    @Test
    public void enteredCodeIsCleanedJoinsAndSeesFriendship() {
        db.child("gc/AB12CD").setValue(map("id", "bob", "n", "BOB", "op", "", "fr", ""));
        // The punctuation is stripped, so this input looks up the code AB12CD written above.
        fb().CheckCodeForFriendShip("A.B#1$2[C]D,");
        TestApp.idle();
        assertEquals(map("id", me, "n", "ALICE"), get(db.child("gc/AB12CD/op")));
        // Joining alone announces nothing; the message waits until the code owner fills in fr.
        assertFalse(shown(dialog()).contains("friends now"));
        db.child("gc/AB12CD/fr").setValue("F12345"); // bob's device answers with the friendship
        TestApp.idle();
        assertTrue(shown(dialog()).contains("You and BOB are friends now"));
    }

    @Test
    public void unknownCodeTearsDownAndKnownFriendIsNotAddedTwice() {
        FireRealtimeMultiplayer fb = fb();
        fb.CheckCodeForFriendShip("ZZZZZZ");
        TestApp.idle();
        // The lookup fails, so the instance tears itself down: selfFB is cleared and the code
        // dialog is closed.
        assertEquals("Not found", lastFast());
        assertNull(FireRealtimeMultiplayer.getSelfFB(fb));
        assertFalse(dialog().isShowing());

        // A friendship with bob already exists, this time with ALICE as p2.
        fdb.child("fr/F1").setValue(map("p1", "bob", "p2", me, "p1n", "BOB", "p2n", "ALICE"));
        fb = fb();
        fb.GenerateCodeForFriendShip();
        TestApp.idle();
        String code = FireRealtimeMultiplayer.getFriendshipCode(fb);
        db.child("gc/" + code + "/op").setValue(map("id", "bob", "n", "BOB"));
        TestApp.idle();
        // The existing friendship id F1 is answered instead of a new one, and fr still holds only
        // that entry.
        assertEquals("F1", get(db.child("gc/" + code + "/fr")));
        assertEquals("F1", only(get(fdb.child("fr"))));
    }

    @Test
    public void invitationSignsInAsksNameAndIsSentUnderMd5Key() {
        FirebaseAuth.getInstance().signOut(); // a device not signed in yet and without a name
        // An empty PlayerName makes the invitation ask for a name first.
        SharedPref.instance().setValue("PlayerName", "");
        fb().sendInvitationForFriendship(bob());
        TestApp.idle();
        Dialog ask = dialog();
        ((EditText) view(ask, "")).setText("carl");
        view(ask, "OK").performClick();
        TestApp.idle();
        String id = TavlaActivity.GetPlayerID();
        assertNotEquals(me, id);
        // The typed name is stored in uppercase.
        assertEquals("CARL", SharedPref.instance().getValue("PlayerName", ""));
        // The invitation key is the md5 of the new player id followed by the friend's id; numbers
        // come back from the database as Long.
        has(get(db.child("wf/" + TavlaActivity.md5(id + "bob"))), "p_id", id, "f_id", "bob", "f_n", "BOB", "f_ans", 0L);
        assertEquals("Friend request sent", lastFast());
    }

    @Test
    public void waitingInvitationFromThatPlayerIsAcceptedInstead() {
        // There are two invitations to ALICE, but only k2 comes from bob, the player she invites.
        db.child("wf/k1").setValue(map("p_id", "carol", "p_n", "CAROL", "f_id", me, "f_ans", 0));
        db.child("wf/k2").setValue(map("p_id", "bob", "p_n", "BOB", "f_id", me, "f_ans", 0));
        act.board.current_screen = 3;
        fb().sendInvitationForFriendship(bob());
        TestApp.idle();
        // Only bob's pending invitation is accepted (f_ans 1); carol's stays at 0.
        assertEquals(1L, get(db.child("wf/k2/f_ans")));
        assertEquals(0L, get(db.child("wf/k1/f_ans")));
        // No new invitation is written under ALICE's own md5 key.
        assertNull(get(db.child("wf/" + TavlaActivity.md5(me + "bob"))));
        Object frs = get(fdb.child("fr"));
        Object id = only(frs);
        has(((Map) frs).get(id), "p1", me, "p2", "bob");
        assertEquals(id, act.board.last_opponent.friendship_id);
        assertEquals("You and BOB are friends now", lastFast());
    }

    @Test
    public void friendsListShowsFriendsWithStatsDeleteAndBack() {
        fdb.child("fr/A").setValue(map("p1", me, "p2", "bob", "p1n", "ALICE", "p2n", "BOB"));
        fdb.child("fr/B").setValue(map("p1", "carol", "p2", me, "p1n", "CAROL", "p2n", "ALICE",
                "1", map("tc", 5, "u1w", 1, "u2w", 4, "u2p", 9)));
        // Friendship C does not include ALICE, so the list shows two rows.
        fdb.child("fr/C").setValue(map("p1", "bob", "p2", "carol", "p1n", "BOB", "p2n", "CAROL"));
        // A user's "a" field controls the online marker: "1" shows it and "0" hides it, as the row
        // checks below show.
        fdb.child("u/bob/a").setValue("1");
        fdb.child("u/carol/a").setValue("0");
        // Game type 1 matches the "1" key that holds carol's stats in friendship B.
        act.board.global_vid_game = 1;
        TavlaExecParams.__playWithFriend = true;
        act.firebaseGetAllFriends();
        TestApp.idle();
        TavlaDialog list = (TavlaDialog) dialog();
        assertEquals(2, list.lv.getAdapter().getCount());
        View bob = row(list, 0), carol = row(list, 1);
        assertEquals("BOB", text(bob, R.id.textView));
        assertEquals(View.VISIBLE, bob.findViewById(R.id.onlineView).getVisibility());
        assertEquals("CAROL", text(carol, R.id.textView));
        assertEquals(View.INVISIBLE, carol.findViewById(R.id.onlineView).getVisibility());

        carol.findViewById(R.id.id_stats).performClick();
        TestApp.idle();
        ListAdapter stats = ((TavlaDialog) dialog()).lv.getAdapter();
        assertEquals("Total games: 5", stats.getItem(0));
        // ALICE is p2 in B, so u2w 4 and u2p 9 count as hers and u1w 1 as CAROL's; missing gammon
        // and backgammon fields show as 0.
        assertEquals("You: Total wins 4, gammon 0, backgammon 0, points 9", stats.getItem(1));
        assertEquals("CAROL: Total wins 1, gammon 0, backgammon 0, points 0", stats.getItem(2));

        bob.findViewById(R.id.id_delete).performClick();
        TestApp.idle();
        // Deleting removes the friendship record, then the list is closed and reopened without
        // that friend.
        assertNull(get(fdb.child("fr/A")));
        assertFalse(list.isShowing());
        list = (TavlaDialog) dialog();
        assertEquals(1, list.lv.getAdapter().getCount());
        assertEquals("CAROL", list.lv.getAdapter().getItem(0));
        // The flag is set again so the check below shows that Back clears it.
        TavlaExecParams.__playWithFriend = true;
        view(list, "Back").performClick();
        TestApp.idle();
        assertFalse(list.isShowing());
        assertFalse(TavlaExecParams.__playWithFriend);
    }

    @Test
    public void inviteFromListWaitsForFriendAndIsToldOfRejection() {
        fdb.child("fr/B").setValue(map("p1", "carol", "p2", me, "p1n", "CAROL", "p2n", "ALICE"));
        act.board.global_vid_game = 1;
        act.firebaseGetAllFriends();
        TestApp.idle();
        TavlaDialog list = (TavlaDialog) dialog();
        row(list, 0).findViewById(R.id.id_invite).performClick();
        TestApp.idle();
        assertFalse(list.isShowing());
        Object reqs = get(db.child("pr_r"));
        String key = (String) only(reqs);
        // The request names the friendship (fs_id B) and the game type (vg 1), with no room yet
        // (rr empty) and no answer (f_ans 0).
        has(((Map) reqs).get(key), "id", me, "id_n", "ALICE", "f_id", "carol", "f_ans", 0L, "fs_id", "B", "vg", 1L, "rr", "");
        // The friend's user record gets "inv#" plus the request key.
        assertEquals("inv#" + key, get(fdb.child("u/carol/le")));
        assertEquals(6, act.board.current_screen);

        // Deleting the request is what a rejection looks like from this side.
        db.child("pr_r/" + key).setValue(null); // carol rejects
        TestApp.idle();
        assertTrue(shown(dialog()).contains("Your request was rejected"));
        // After the rejection the instance is torn down.
        assertNull(FireRealtimeMultiplayer.getSelfFB(FireRealtimeMultiplayer.currentFB));
    }

    @Test
    public void staleFriendRowDeletesNothingAndInviteReloads() {
        fdb.child("fr/A").setValue(map("p1", me, "p2", "bob", "p1n", "ALICE", "p2n", "BOB"));
        act.firebaseGetAllFriends();
        TestApp.idle();
        TavlaDialog list = (TavlaDialog) dialog();
        ((ArrayAdapter<String>) list.lv.getAdapter()).add("GHOST"); // a row past the friends
        // The extra row is at index 1, past the single friend, so no friendship matches it.
        View ghost = row(list, 1);
        ghost.findViewById(R.id.id_stats).performClick();
        ghost.findViewById(R.id.id_delete).performClick();
        TestApp.idle();
        // Stats and delete on that row do nothing: the list stays open and fr/A is kept.
        assertTrue(list.isShowing());
        assertNotNull(get(fdb.child("fr/A")));
        ghost.findViewById(R.id.id_invite).performClick();
        TestApp.idle();
        // Invite on that row writes no request; it opens a new list reloaded with the one real
        // friend.
        assertNull(get(db.child("pr_r")));
        assertTrue(dialog() != list && dialog().isShowing());
        assertEquals(1, ((TavlaDialog) dialog()).lv.getAdapter().getCount());
    }

    @Test
    public void invitationPushListsRequestsRejectsAndPlaysGame() {
        // Five requests are set up. R3 is already answered and R4 is for another player, so only
        // R0, R1 and R2 are listed.
        db.child("pr_r/R0").setValue(map("id", "ann", "id_n", "ANN", "f_id", me, "f_ans", 0, "rr", ""));
        db.child("pr_r/R1").setValue(map("id", "bob", "id_n", "BOB", "f_id", me, "f_n", "ALICE", "f_ans", 0, "fs_id", "F1", "vg", 0, "rr", ""));
        db.child("pr_r/R2").setValue(map("id", "carol", "id_n", "CAROL", "f_id", me, "f_n", "ALICE", "f_ans", 0, "fs_id", "F2", "vg", 1, "rr", ""));
        db.child("pr_r/R3").setValue(map("id", "dave", "id_n", "DAVE", "f_id", me, "f_ans", 1, "rr", ""));
        db.child("pr_r/R4").setValue(map("id", "dave", "id_n", "DAVE", "f_id", "erin", "f_ans", 0, "rr", ""));
        act = start(new Intent().putExtra("invitation", "1"));
        TavlaDialog d = (TavlaDialog) dialog();
        ListAdapter a = d.lv.getAdapter();
        assertEquals(3, a.getCount());
        assertEquals("BOB", a.getItem(1));
        // R2 asks for game type 1, and its row shows this label in the onlineView slot.
        assertEquals("Gul Bara", text(row(d, 2), R.id.onlineView));

        View ann = row(d, 0), bob = row(d, 1);
        ann.findViewById(R.id.id_stats).performClick(); // Reject, twice before the deletes end
        bob.findViewById(R.id.id_stats).performClick();
        TestApp.idle();
        assertNull(get(db.child("pr_r/R0")));
        assertNull(get(db.child("pr_r/R1")));
        // Both rejections apply, even though the second starts before the first delete has
        // finished; only CAROL's request is left.
        assertEquals(1, a.getCount());
        assertEquals("CAROL", a.getItem(0));

        db.child("wr2/vg1/erin_1").setValue(map("id", "erin", "n", "ERIN", "rr", "", "ct", 1L)); // a random search
        // The match maker runs so that a request accepted from this list could be paired with
        // erin's random search; the finally block stops it even when an assertion fails.
        MatchMaker mm = MatchMaker.start(FirebaseDatabase.getInstance(), 60);
        try {
            row(d, 0).findViewById(R.id.id_invite).performClick(); // Play
            TestApp.idle();
            assertFalse(d.isShowing());
            assertEquals(1L, get(db.child("pr_r/R2/f_ans")));
            // Accepting sets f_ans to 1 and stores the room path in rr; this device then writes
            // "start" into the room's cd.
            String room = (String) get(db.child("pr_r/R2/rr"));
            assertEquals("start", get(db.child(room + "/cd")));
            db.child(room + "/sd").setValue("1"); // carol's device, the server, starts the game
            TestApp.idle();
            assertEquals(2, act.board.current_screen);
            assertEquals(1, act.board.GetActiveGame().vid_game);
            assertEquals("CAROL", act.board.last_opponent.name);
            assertEquals("F2", FireRealtimeMultiplayer.currentFB.friendship_id);
            // The accepted request opens its own room, so erin's random-search entry is left in
            // the queue.
            assertNotNull("the stranger still waits", get(db.child("wr2/vg1/erin_1")));
        } finally {
            mm.stop();
        }
    }

    @Test
    public void friendshipPushesAskThenCreateAndTell() {
        act = start(new Intent().putExtra("friendship_req", "1").putExtra("player_id", "bob").putExtra("player_name", "BOB"));
        // The friendship_req extras open a question dialog that names the asking player.
        Dialog ask = act.alert_dialog_friend_request;
        assertTrue(ask.isShowing());
        assertTrue(shown(ask).contains("BOB asks to be your friend"));
        view(ask, "OK").performClick();
        TestApp.idle();
        Object frs = get(fdb.child("fr"));
        // Accepting writes a friendship with ALICE as p1 and the asker as p2.
        has(((Map) frs).get(only(frs)), "p1", me, "p2", "bob", "p2n", "BOB");
        assertTrue(shown(dialog()).contains("You and BOB are friends now"));

        // The friendship_ans extra only announces the new friendship under the given name.
        start(new Intent().putExtra("friendship_ans", "1").putExtra("player_name", "CAROL"));
        assertTrue(shown(dialog()).contains("You and CAROL are friends now"));
    }
}
