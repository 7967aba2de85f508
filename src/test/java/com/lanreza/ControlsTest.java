/*
 * Robolectric tests for the game's custom controls and dialogs, rendered with native graphics so
 * real pixels can be counted. draw lays a view out at an exact size and paints it into an ARGB
 * bitmap. count tallies matching or painted pixels, and views and texts walk a view tree to
 * collect its TextViews and their labels. Each test gets the activity from TestApp.start, builds
 * one control, and checks pixels, state fields or callbacks. Tests that flip a static flag or
 * start the game thread undo it in finally.
 */
package com.lanreza;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanreza.Interface.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The mdpi qualifier makes one dp equal one pixel, so the pixel coordinates and counts below do
 * not depend on the host screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ControlsTest {

    /**
     * OR-ing the size with EXACTLY forms a measure spec that forces w by h. layout then places the
     * view at the origin before it paints onto a fresh bitmap.
     */
    static Bitmap draw(View v, int w, int h) {
        v.measure(w | View.MeasureSpec.EXACTLY, h | View.MeasureSpec.EXACTLY);
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Pixels of exactly that colour, or any non-transparent pixel for color 0. */
    static int count(Bitmap b, int color) {
        // Walks every pixel. With color 0 the alpha test counts anything drawn, since a new
        // ARGB_8888 bitmap starts fully transparent.
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (color == 0 ? Color.alpha(b.getPixel(x, y)) > 0 : b.getPixel(x, y) == color) n++;
        return n;
    }

    /**
     * Depth first: a view that is itself a TextView, such as a button, is added before any
     * children. The loop condition re-checks instanceof, so a view that is not a group adds
     * nothing more.
     */
    static List<TextView> views(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Each label is followed by a bar, so a check for "Top|" matches a label ending in Top, not
     * one that merely begins with it.
     */
    static String texts(Dialog d) {
        String s = "";
        for (TextView t : views(d.getWindow().getDecorView(), new ArrayList<>())) s += t.getText() + "|";
        return s;
    }

    @Test
    public void tavlaButtonDrawsFrameAndLabelAndTracksPress() {
        TavlaActivity act = TestApp.start();
        RelativeLayout rl = new RelativeLayout(act);
        act.addContentView(rl, new ViewGroup.LayoutParams(-1, -1));
        TavlaButton b = new TavlaButton(act);
        b.setText("Play");
        rl.addView(b, new RelativeLayout.LayoutParams(200, 60));
        // The button reuses the bitmap the board already holds instead of loading its own.
        assertSame("frame from btn.webp", act.board.btn, b.btn);
        boolean[] clicked = {false};
        b.setOnClickListener(v -> clicked[0] = true);

        Bitmap up = draw(b, 200, 60);
        // More than 2000 of the 200 by 60 = 12000 pixels must be painted, so the frame covers a
        // large share of the button.
        assertTrue(count(up, 0) > 2000);
        assertTrue("label", count(up, Color.WHITE) > 20);
        // A press at the centre (100, 30) sets pressed and moves the label, so the redraw no
        // longer matches the released bitmap.
        b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 30, 0));
        assertTrue(b.pressed);
        assertFalse("pressed label is offset", up.sameAs(draw(b, 200, 60)));
        // The up event comes 50 ms later. idle runs the click the view posts on release, so the
        // listener has fired before the check.
        b.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 30, 0));
        TestApp.idle();
        assertFalse(b.pressed);
        assertTrue("the click still arrives", clicked[0]);
        b.setText("");
        // With empty text nothing at all is drawn, the frame included.
        assertEquals(0, count(draw(b, 200, 60), 0));
    }

    @Test
    public void diceButtonShowsItsDie() {
        TavlaActivity act = TestApp.start();
        DiceButton three = new DiceButton(act, 3);
        Bitmap b3 = draw(three, 60, 60);
        assertTrue(count(b3, 0) > 1000);
        // Dice 3 and 5 must render differently; equal bitmaps would mean the value passed in is
        // not drawn.
        assertFalse(b3.sameAs(draw(new DiceButton(act, 5), 60, 60)));
    }

    @Test
    public void strokeTextViewOutlinesUnlessHighContrast() {
        TavlaActivity act = TestApp.start();
        StrokeTextView v = new StrokeTextView(act);
        v.setText("WWW");
        v.setTextColor(Color.RED);
        v.setTextSize(40);
        // In normal mode red text at size 40 gets black pixels around its strokes.
        assertTrue("black outline", count(draw(v, 150, 60), Color.BLACK) > 0);
        // HighTextContrast is static and shared by every test, so finally resets it even when an
        // assertion fails.
        TavlaActivity.HighTextContrast = true;
        try {
            Bitmap hc = draw(v, 150, 60);
            // In high-contrast mode no black remains and white pixels appear instead.
            assertEquals(0, count(hc, Color.BLACK));
            assertTrue(count(hc, Color.WHITE) > 0);
        } finally {
            TavlaActivity.HighTextContrast = false;
        }
    }

    @Test
    public void calendarViewDrawsProgressBarOrGlyph() {
        TavlaActivity act = TestApp.start();
        _CalendarTextView c = new _CalendarTextView(act);
        c.tip = 1;
        c.alldays = 4;
        c.fulldays = 2;
        // Bar from x 50 to 150 in the bottom third; 2 of 4 fills up to x 125.
        Bitmap half = draw(c, 200, 90);
        // (100, 80) lies in the filled part of the bar and (138, 80) in the unfilled part, which
        // stays transparent until fulldays reaches alldays.
        int white = act.board.fill_font;
        assertEquals(white, half.getPixel(100, 80));
        assertEquals(0, half.getPixel(138, 80));
        // Cropping the top 55 of 90 rows keeps only the area above the bar, where a glyph appears
        // once every day is full.
        assertEquals("no glyph yet", 0, count(Bitmap.createBitmap(half, 0, 0, 200, 55), 0));
        c.fulldays = 4;
        Bitmap full = draw(c, 200, 90);
        assertEquals(white, full.getPixel(138, 80));
        assertTrue("done glyph", count(Bitmap.createBitmap(full, 0, 0, 200, 55), 0) > 0);

        // With tip 0 the colour follows which of the five data entries are set. An all-zero array
        // draws nothing at all.
        c.tip = 0;
        c.data = new int[]{1, 0, 0, 0, 0};
        assertTrue(count(draw(c, 90, 90), Color.parseColor("#B0C4DE")) > 50);
        c.data = new int[]{1, 1, 1, 1, 0};
        assertTrue(count(draw(c, 90, 90), Color.parseColor("#9ACD32")) > 50);
        c.data[4] = 1;
        assertTrue(count(draw(c, 90, 90), Color.parseColor("#FFD700")) > 50);
        c.data = new int[5];
        assertEquals(0, count(draw(c, 90, 90), 0));
    }

    @Test
    public void chooseNameEnforcesMinimumLength() {
        TavlaActivity act = TestApp.start();
        String[] got = new String[2];
        ChooseName cn = new ChooseName(act, "name", "ab", new TavlaDialog(act), (d, v) -> got[0] = v, (d, v) -> got[1] = v, 15, 3, true);
        // The initial text "ab" is shorter than the minimum 3, so both buttons are refused:
        // neither callback runs, and a dialog states the minimum.
        cn.b_send.performClick();
        cn.b_OK.performClick();
        assertArrayEquals(new String[2], got);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Minimum length: 3"));
        cn.et.setText("abc");
        cn.b_send.performClick();
        cn.b_OK.performClick();
        assertArrayEquals(new String[]{"abc", "abc"}, got);

        // With a null send callback and false as the last argument, the one-letter "a" is accepted
        // by OK without the minimum-length check.
        ChooseName free = new ChooseName(act, "name", "a", new TavlaDialog(act), null, (d, v) -> got[1] = v, 15, 3, false);
        free.b_OK.performClick();
        assertEquals("not forced", "a", got[1]);
    }

    @Test
    public void tavlaDialogListsRowsPausesGameAndBackResumes() {
        TavlaActivity act = TestApp.start();
        // The game thread is started so its state can be watched. finally destroys the surface, so
        // the thread stops even when a check fails.
        act.board.surfaceCreated(act.board.getHolder());
        try {
            User_Stats_list list = new User_Stats_list();
            list.add(new User_Stats("1", "ANN", 5L, null));
            act.show_list("Top", list);
            TestApp.idle();
            TavlaDialog dlg = (TavlaDialog) ShadowDialog.getLatestDialog();
            // Showing the list puts the game thread into state 2 and registers the dialog in
            // act.Dialogs.
            assertEquals(2, act.board.thread.state);
            assertTrue(act.Dialogs.contains(dlg));
            assertTrue(texts(dlg), texts(dlg).contains("Top|"));
            assertEquals("1. ANN : 5", ((TextView) dlg.lv.getAdapter().getView(0, null, dlg.lv)).getText().toString());
            // All 8000 pixels of the 100 by 80 background are painted, so it has no transparent
            // gaps.
            assertEquals("background", 8000, count(draw(dlg.RL, 100, 80), 0));

            TavlaAdapter<String> ad = new TavlaAdapter<>(act, R.layout.list_item, new ArrayList<>(List.of("x")));
            ad.add("x");
            ad.list.clear();
            // After ad.list is cleared, getView for position 0 returns null instead of throwing,
            // even though add was called first.
            assertNull(ad.getView(0, null, dlg.lv));

            // The Back button is found by its string resource, so the test does not depend on the
            // current language.
            for (TextView b : views(dlg.getWindow().getDecorView(), new ArrayList<>()))
                if (b instanceof TavlaButton && b.getText().toString().equals(act.getString(R.string.id_Back))) b.performClick();
            assertFalse(dlg.isShowing());
            assertFalse(act.Dialogs.contains(dlg));
            assertEquals(MainThread.RUNNING, act.board.thread.state);

            TavlaDialog bare = new TavlaDialog(act); // content set but no list: it cannot be built
            bare.RL = new backGroundView(act, act);
            bare.lay = new RelativeLayout.LayoutParams(100, 100);
            bare.show();
            assertFalse(bare.isShowing());
            assertEquals("the game runs again", MainThread.RUNNING, act.board.thread.state);
        } finally {
            act.board.surfaceDestroyed(act.board.getHolder());
        }
    }

    @Test
    public void rushViewEndsAfterItsSecondsAndPauseKeepsTime() throws Exception {
        TavlaActivity act = TestApp.start();
        // With rush_mode 9, sec = 10 - 9 = 1. That is short enough to end inside the polling loop
        // of at most 250 times 20 ms = 5 s.
        RushView rush = act.board.rush;
        act.board.rush_mode = 9;
        rush.Start();
        assertEquals("10 - rush_mode for a double", 1, rush.sec);
        long t0 = System.currentTimeMillis();
        Thread.sleep(300);
        rush.Pause();
        long ran = System.currentTimeMillis() - t0;
        Thread.sleep(50);
        long kept = rush.Segment;
        // Segment keeps the time run before the pause. It must be positive, a multiple of 20, and
        // no more than the measured run plus 40 ms of slack.
        assertTrue(kept > 0 && kept <= ran + 40 && kept % 20 == 0);
        Thread.sleep(300);
        // While paused, Segment does not move and the view stays visible.
        assertEquals(kept, rush.Segment);
        assertTrue(rush.Visible);
        rush.Resume();
        // Resume continues from the kept time rather than starting again from zero.
        assertTrue(rush.Segment >= kept);
        for (int i = 0; i < 250 && rush.Visible; i++) Thread.sleep(20);
        assertFalse("RushEnd stopped it", rush.Visible);
        // Once the second is used up, the view is hidden and Segment is cleared.
        assertEquals(0, rush.Segment);
    }
}
