/*
 * Robolectric start-up check for the whole app. It builds and sets up TavlaActivity and checks
 * that the application object, the board view, the activity instance and its state are in place.
 * It then lists the database tables and checks the schema version. Last, it drives the board's
 * surface callbacks by hand: the game thread must start and draw a frame, then stop when the
 * surface goes away.
 */
package com.lanreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithBoardDatabaseAndGameThread() throws Exception {
        TavlaActivity act = Robolectric.buildActivity(TavlaActivity.class).setup().get();
        // Runs everything queued on the main looper, so work posted during setup has finished
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RuntimeEnvironment.getApplication() instanceof TavlaApplication);
        assertSame(act.getApplication(), RuntimeEnvironment.getApplication());
        ViewGroup content = act.findViewById(android.R.id.content);
        assertSame(act.board, content.getChildAt(0));
        assertSame(act, TavlaActivity.getInstance());
        assertEquals(2, TavlaActivity.APP_STATE);

        ArrayList<String> tables = new ArrayList<>();
        // Table names come from sqlite_master. containsAll allows extra tables, and the failure
        // message prints the actual list.
        try (Cursor c = DatabaseManager.getInstance().openSelect("SELECT name FROM sqlite_master WHERE type='table'")) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertTrue(tables.toString(), tables.containsAll(java.util.Arrays.asList("GAMESTATS", "DAILY", "ACHIEV", "MSG_HEAD", "MSG_TEXT")));
        assertEquals(DatabaseHelper.DATABASE_VERSION, DatabaseManager.getInstance().openDatabase().getVersion());

        // Calling surfaceCreated directly starts the game thread. The loop below polls up to 100
        // times at 50 ms, about 5 s, for its first frame.
        act.board.surfaceCreated(act.board.getHolder());
        for (int i = 0; i < 100 && act.board.frame == null; i++) Thread.sleep(50);
        assertTrue(act.board.thread.isAlive());
        assertNotNull("the game thread draws the board", act.board.frame);

        act.board.surfaceDestroyed(act.board.getHolder());
        // join waits at most 2 s, so a thread that ignores surfaceDestroyed fails the next
        // assertion instead of hanging the test.
        act.board.thread.join(2000);
        assertTrue(!act.board.thread.isAlive());
    }
}
