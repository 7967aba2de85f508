/*
 * Holds process-wide state: a static application Context, a sound buffer cache and a three-thread
 * executor. On startup it sets Firestore logging, prefers Conscrypt as the security provider and
 * initializes Firebase once. It watches activity lifecycles so that while the ads AdActivity is
 * shown, older devices have music muted and TavlaActivity hears of an ad click. Memory callbacks
 * drop the sound cache and Glide's memory cache.
 */
package com.lanreza;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;

import com.bumptech.glide.Glide;
import com.facebook.s_2;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.util.Logger;
import com.lanreza.util.LocaleHelper;
import com.lanreza.util.SharedPref;

import java.nio.ByteBuffer;
import java.security.Security;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import androidx.multidex.MultiDex;

import org.conscrypt.Conscrypt;

public class TavlaApplication extends Application implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Set in onCreate and nulled in onTerminate; getTavlaString reads it.
     */
    public static Context mContext;
    private static final HashMap<Integer, String> strings = new HashMap<>();
    public static final ExecutorService FB_EXEC = Executors.newFixedThreadPool(3);
    /**
     * True only while the music stream is muted by _muteSound, so _unmuteSound never unmutes a
     * mute the user set.
     */
    public Boolean MuteSoundbyApp = false;
    public final SparseArray<ByteBuffer> sounds = new SparseArray<>();

    public TavlaApplication() {
    }

    private void _muteSound() {
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A stream already at zero is left alone and not flagged.
        if (streamVolume > 0) {
            mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            MuteSoundbyApp = true;
        }
    }

    private void _unmuteSound() {
        if (!MuteSoundbyApp) {
            return;
        }
        AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);

        MuteSoundbyApp = false;
    }

    public static void clearStrings() {
        try {
            strings.clear();
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("unused")
    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Returns an empty string instead of throwing when mContext is not yet set or the id is not
     * found.
     */
    public static String getTavlaString(int id) {
        try {
            return mContext.getString(id);
        } catch (Exception ee) {

        }
        return "";
    }

    /**
     * Asks for a TLSv1.2 SSLContext, discarding the instance, and inserts Conscrypt at position 1,
     * the highest provider priority; each step's failure is swallowed so startup continues.
     */
    public static void initializeSSLContext() {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (Throwable t) {
            log("", "");
        }
        try {
            Security.insertProviderAt(Conscrypt.newProvider(),1
            );
        } catch (Throwable t) {
            log("", "");
        }
    }

    public static void log(@SuppressWarnings("SameParameterValue") String aTag, String aMsg) {
    }

    public static void setAppContext(Context cntx) {
        mContext = cntx;
    }

    @Override
    public void attachBaseContext(Context base)
    {
        // SharedPref gets the raw base context first, before the context is wrapped by
        // LocaleHelper and passed to super.
        SharedPref.instance(base);

        super.attachBaseContext(LocaleHelper.onAttach(base));
        // MultiDex needs the base context attached, so it runs after super.
        MultiDex.install(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity.getLocalClassName().equalsIgnoreCase("com.google.android.gms.ads.AdActivity")) {

        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // getLocalClassName gives the full name here because AdActivity is outside the app
        // package.
        if (activity.getLocalClassName().equalsIgnoreCase("com.google.android.gms.ads.AdActivity")) {
            // Mute is applied only on API 24 and below; onActivityStopped undoes it under the same
            // check.
            if (Build.VERSION.SDK_INT <= 24) {
                _muteSound();
            }
            // An ad screen started while onPauseAfterInterstitial is false counts as an ad click.
            if (!TavlaActivity.onPauseAfterInterstitial) {
                if (TavlaActivity.getInstance() != null) {
                    TavlaActivity.getInstance().AdsClicked();
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

        if (activity.getLocalClassName().equalsIgnoreCase("com.google.android.gms.ads.AdActivity")) {
            if (Build.VERSION.SDK_INT <= 24) {
                _unmuteSound();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies LocaleHelper.locale after every configuration change.
        LocaleHelper.ChangeLang(this, LocaleHelper.locale);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.setLogLevel(Logger.Level.WARN);

        initializeSSLContext();

        s_2.s = true;

        registerActivityLifecycleCallbacks(this);

        // Initializes Firebase only when no FirebaseApp exists yet, avoiding a duplicate default
        // app.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }

        // mContext is set last, so getTavlaString returns empty strings until onCreate finishes.
        mContext = getApplicationContext();
    }

    @Override
    public void onLowMemory() {
        // Drops every cached sound buffer along with Glide's in-memory images.
        if (sounds != null) {
            sounds.clear();
        }
        Glide.get(this).clearMemory();
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        TavlaApplication.mContext = null;
        unregisterActivityLifecycleCallbacks(this);
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        // Any trim level clears all sounds; only Glide scales its trim to the level.
        if (sounds != null) {
            sounds.clear();
        }
        Glide.get(this).trimMemory(level);
        super.onTrimMemory(level);
    }
}
