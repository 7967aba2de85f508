/*
 * Renders the app's first screen to target/screen.png under Robolectric with native graphics, in a
 * landscape 800x480 dp mdpi configuration. Before the activity exists, it registers media info for
 * the raw sound, starts the match maker and supplies a binder for the stats service. It then
 * builds TavlaActivity through its lifecycle, creates the board's surface by hand and waits for
 * the board to publish a frame. The decor view is drawn into a bitmap, and the board's frame is
 * painted over it at the board's window position.
 */
package com.lanreza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.google.firebase.database.FirebaseDatabase;
import com.lanreza.services.FirebaseFixStats;

import gameserver.MatchMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its host would (README: mvn -q test -Dtest=StartApp): the application and
 * TavlaActivity through create, start and resume, the board's surface created, then the screen
 * with the board's frame written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The shadow media player only prepares sources that have media info. This one gets a 1000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.lanreza/" + R.raw.a),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MatchMaker.start(FirebaseDatabase.getInstance(), TavlaActivity.online_timer);
        // The host creates the stats sync service that TavlaActivity binds to.
        Application app = RuntimeEnvironment.getApplication();
        // Any bind to the FirebaseFixStats component gets this binder, taken from a service
        // created directly, so the activity's bindService connects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FirebaseFixStats.class),
                Robolectric.buildService(FirebaseFixStats.class).create().get().onBind(new Intent()));
        TavlaActivity act = Robolectric.buildActivity(TavlaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainGamePanel board = act.board;
        board.surfaceCreated(board.getHolder());
        // Polls up to 100 times at 50 ms, about five seconds. If the frame is still null
        // afterwards, drawBitmap below throws.
        for (int i = 0; i < 100 && board.frame == null; i++) Thread.sleep(50);

        View root = act.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        int[] at = new int[2];
        // The decor view was drawn at the bitmap's origin, so the board's window coordinates are
        // also bitmap coordinates.
        board.getLocationInWindow(at);
        canvas.drawBitmap(board.frame, at[0], at[1], null);
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
