package com.lanreza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.lanreza.util.SharedPref;

import org.robolectric.Robolectric;

/**
 * Test helpers: start the app, run what waits on the main thread, sign the player in.
 */
final class TestApp {

    private TestApp() {
    }

    /** Creates, starts and resumes TavlaActivity with empty realtime databases. */
    static TavlaActivity start() {
        for (FirebaseDatabase db : new FirebaseDatabase[]{FirebaseDatabase.getInstance(), FirebaseDatabase.getInstance(TavlaActivity.FRIENDS_DB_URL)}) {
            db.deniedPaths.clear();
            db.getReference().setValue(null);
        }
        TavlaActivity act = Robolectric.buildActivity(TavlaActivity.class).setup().get();
        idle();
        return act;
    }

    /** Runs everything queued on the main thread, callbacks of the stand-ins included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the player in under the given name and returns its id. */
    static String signIn(TavlaActivity act, String name) {
        SharedPref.instance().setValue("PlayerName", name);
        act.beginUserInitiatedSignIn(null, true, -1);
        idle();
        return TavlaActivity.GetPlayerID();
    }
}
