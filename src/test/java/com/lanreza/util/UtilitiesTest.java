/*
 * Robolectric tests, in native graphics mode, for the game's helper classes: the backgammon loss
 * evaluator, BalancedDice, ObjectSerializer round trips of saved games, BitmapLoader scaling and
 * caching, AdsDataStorePurger and the transactions of SharedPref. Native graphics makes Bitmap
 * decoding and scaling produce real pixel sizes, which the BitmapLoader test checks.
 */
package com.lanreza.util;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.lanreza.GameClass;
import com.lanreza.ObjectSerializer;
import com.lanreza.SaveLoadClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilitiesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The loser (turn) to move, out checkers off for the winner; pts are {index, owner, count}. */
    private static boolean lossFinal(int turn, int bar, int out, int... pts) {
        // Every other cell stays 0, so only the listed points hold checkers; for example
        // lossFinal(1, 0, 15, 20, 1, 2) puts two checkers of player 1 on index 20.
        int[][] field = new int[24][5];
        for (int i = 0; i < pts.length; i += 3) {
            field[pts[i]][0] = pts[i + 1];
            field[pts[i]][2] = pts[i + 2];
        }
        // The 0 and the 2 are passed the same way in every case; only turn, bar, out and the board
        // change between assertions.
        return new BackgammonLossEvaluator().isLossFinalAndUnchangeable(field, bar, 0, out, turn, 2);
    }

    @Test
    public void lossIsFinalOnlyWithoutAWayOut() {
        // Checkers left in the winner's home and none that can bear off.
        assertTrue(lossFinal(1, 0, 15, 20, 1, 2));
        assertTrue(lossFinal(2, 0, 15, 3, 2, 1));
        // Index 2 bears off with a 3 for player 1, index 21 for player 2.
        assertFalse(lossFinal(1, 0, 15, 20, 1, 2, 2, 1, 1));
        assertFalse(lossFinal(2, 0, 15, 3, 2, 1, 21, 2, 1));
        // On the bar against a closed board, then with one entry point open.
        assertTrue(lossFinal(1, 1, 15, 18, 2, 2, 19, 2, 2, 20, 2, 2, 21, 2, 2, 22, 2, 2, 23, 2, 2));
        // Index 20 now holds a single checker, so the bar checker has a point to enter on and the
        // loss is not yet final.
        assertFalse(lossFinal(1, 1, 15, 18, 2, 2, 19, 2, 2, 20, 2, 1, 21, 2, 2, 22, 2, 2, 23, 2, 2));
        // Nothing in the winner's home and nothing on the bar, or not all 15 off yet.
        assertFalse(lossFinal(1, 0, 15, 2, 1, 1));
        assertFalse(lossFinal(1, 0, 14, 20, 1, 2));
    }

    @Test
    public void balancedDiceRollsFacesAndRerollsExtraDoubles() {
        BalancedDice dice = new BalancedDice();
        int doubles = 0;
        // At fair odds 600 rolls give about 600 / 6 = 100 doubles, and at about 1 in 36 they give
        // about 17, so a limit of 50 tells the two apart.
        for (int i = 0; i < 600; i++) {
            int[] r = dice.rollTwoDiceForPlayer(1);
            assertTrue(Arrays.toString(r), r[0] >= 1 && r[0] <= 6 && r[1] >= 1 && r[1] <= 6);
            if (r[0] == r[1]) doubles++;
        }
        // Once player 1 leads in doubles each double is rolled again: about 1 in 36, not 1 in 6.
        assertTrue("doubles: " + doubles, doubles < 50);
    }

    @Test
    public void serializerRoundTripsSavedGames() throws Exception {
        GameClass g = new GameClass();
        g.winner = 2;
        g.current_game[5][2] = 7;
        g.Game_dices.add(Arrays.asList(6, 6));
        g.GameType = 4;
        String s = ObjectSerializer.serialize(g);
        assertTrue(s.matches("([a-p][a-p])+"));
        GameClass back = (GameClass) ObjectSerializer.deserialize(s);
        assertEquals(2, back.winner);
        assertEquals(7, back.current_game[5][2]);
        assertEquals(g.Game_dices, back.Game_dices);
        // GameType was set to 4 but is not written out, so after deserializing it holds the int
        // default 0.
        assertEquals("transient", 0, back.GameType);

        SaveLoadClass sl = new SaveLoadClass();
        // The non-ASCII name checks that characters outside ASCII survive encoding, and -1 and 300
        // check that ints are not cut down to bytes.
        sl.Name = "Ünï";
        sl.SaveLoadArray.add(new ArrayList<>(Arrays.asList(-1, 300)));
        SaveLoadClass sl2 = (SaveLoadClass) ObjectSerializer.deserialize(ObjectSerializer.serialize(sl));
        assertEquals("Ünï", sl2.Name);
        assertEquals(sl.SaveLoadArray, sl2.SaveLoadArray);
    }

    @Test
    public void bitmapLoaderScalesAndCachesPerSize() {
        // The loader scales the image to the size of the Rect, here 41x17.
        Bitmap b = BitmapLoader.load(ctx, "btn.webp", new Rect(0, 0, 41, 17), false);
        assertEquals(41, b.getWidth());
        assertEquals(17, b.getHeight());
        // The same asset at the same size returns the cached Bitmap instance itself.
        assertSame(b, BitmapLoader.load(ctx, "btn.webp", new Rect(0, 0, 41, 17), false));
        // A different size is a separate cache entry with its own scaled bitmap.
        Bitmap other = BitmapLoader.load(ctx, "btn.webp", new Rect(0, 0, 20, 20), false);
        assertEquals(20, other.getWidth());
        // With a null Rect and true, the asset loads at its own 64x48 size without scaling.
        Bitmap raw = BitmapLoader.load(ctx, "bg_diag.png", null, true);
        assertEquals(64, raw.getWidth());
        assertEquals(48, raw.getHeight());
        b.recycle();
        // A cached bitmap that has been recycled is not handed out again; the loader decodes a
        // fresh one.
        Bitmap again = BitmapLoader.load(ctx, "btn.webp", new Rect(0, 0, 41, 17), false);
        assertNotSame(b, again);
        assertFalse(again.isRecycled());
        // A missing asset gives null instead of an exception.
        assertNull(BitmapLoader.load(ctx, "missing.png", new Rect(0, 0, 5, 5), false));
    }

    @Test
    public void purgerDeletesOnlyAdAndDataStoreFiles() throws Exception {
        File dir = new File(ctx.getFilesDir(), "datastore");
        dir.mkdirs();
        String[] gone = {"UnityAds.txt", "admob_x", "settings.preferences_pb", "x.pb", "fan_cache"};
        for (String n : gone) assertTrue(new File(dir, n).createNewFile());
        assertTrue(new File(dir, "keep.txt").createNewFile());
        AdsDataStorePurger.purgeUnityAdsDataStore(ctx);
        // Only keep.txt is left, so the order of dir.list() does not matter here.
        assertEquals(Arrays.asList("keep.txt"), Arrays.asList(dir.list()));
    }

    @Test
    public void sharedPrefTransactionAppliesTogether() {
        // Clearing the cached singleton makes instance() build a new SharedPref against this
        // test's application context.
        SharedPref._instance = null;
        SharedPref p = SharedPref.instance(ctx);
        p.setValue("kept", 1);
        assertEquals(1, p.getValue("kept", 0));

        p.startTransaction();
        p.setValue("s", "v");
        p.setValue("l", 5L);
        p.setValue("b", Boolean.TRUE);
        p.removeValue("kept");
        // During a transaction, writes and removals are held back, so contains still shows the
        // state from before startTransaction.
        assertFalse(p.contains("s"));
        assertTrue(p.contains("kept"));
        p.endTransaction();
        assertEquals("v", p.getValue("s", ""));
        // Longs are read through the separate getValuelong method.
        assertEquals(5L, p.getValuelong("l", 0));
        assertTrue(p.getValue("b", Boolean.FALSE));
        assertFalse(p.contains("kept"));
        p.setValue("s", "w");
        assertEquals("applied at once again", "w", p.getValue("s", ""));
    }
}
