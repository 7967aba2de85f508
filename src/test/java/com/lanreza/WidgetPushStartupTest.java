/*
 * Tests the home-screen widget and its configure screen, push messages handled by FireBaseService,
 * parts of TavlaActivity start-up, and language handling in LocaleHelper. Widgets are created
 * through ShadowAppWidgetManager and clicked on their rendered views. Push messages become
 * notifications or in-game messages depending on TavlaActivity.APP_STATE. Start-up is checked
 * through consent callbacks, the update offer, token and country publishing, ads and music.
 * Several tests change static fields of TavlaActivity and MainThread, so tearDown stops a running
 * board thread and restores the ad interval, ad click count and saved locale.
 */
package com.lanreza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdActivity;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.lanreza.FirebaseMultiplayer.FireBaseService;
import com.lanreza.util.LocaleHelper;
import com.lanreza.util.SharedPref;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import com.google.android.ump.FormError;

@RunWith(RobolectricTestRunner.class)
public class WidgetPushStartupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @After
    public void tearDown() throws Exception {
        TavlaActivity a = TavlaActivity.getInstance();
        // A board thread started by surfaceCreated is stopped through surfaceDestroyed and given
        // up to two seconds to end, so it does not run on into the next test.
        if (a != null && a.board.thread != null) {
            a.board.surfaceDestroyed(a.board.getHolder());
            a.board.thread.join(2000);
        }
        // Restores five minutes, because the interstitial test shortens it to 2000 ms.
        TavlaActivity.loadinterstitial_interval = 5 * 60 * 1000;
        SharedPref.instance().removeValue("AdsClicks");
        SharedPref.instance().removeValue("locale");
    }

    private ActivityController<GameWidgetConfigureActivity> configure(Intent i) {
        // setup runs create, start and resume, so the list is filled and any finish on start-up
        // has already happened.
        return Robolectric.buildActivity(GameWidgetConfigureActivity.class, i).setup();
    }

    /** Clicks the widget's button; the activity it starts, or null. */
    private Intent clickWidget(int id) {
        // The view comes from the widget's RemoteViews, so the click fires the pending intent set
        // on widgetButton.
        widgets.getViewFor(id).findViewById(R.id.widgetButton).performClick();
        // Gives null when the click started nothing, as with an unconfigured widget.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void configuredWidgetOpensTheChosenGame() {
        int id = widgets.createWidget(GameWidget.class, R.layout.game_widget);
        ActivityController<GameWidgetConfigureActivity> c =
                configure(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ListView list = c.get().findViewById(R.id.listGames);
        assertEquals(23, list.getCount());
        // Choosing position 3 finishes the screen with RESULT_OK and the widget id, as the
        // configure protocol requires.
        list.performItemClick(null, 3, 3);
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals(id, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        Intent open = clickWidget(id);
        assertEquals(TavlaActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries 5000 plus the chosen game: 3 gives 5003 here, a saved 7 gives 5007
        // below, and the activity reads 3 back into the board.
        assertEquals(5003, open.getIntExtra("GameVid", 0));
        TavlaActivity act = Robolectric.buildActivity(TavlaActivity.class, open).setup().get();
        assertEquals(3, act.board.global_vid_game);
    }

    @Test
    public void manifestRegistersWidgetAndItsConfigureScreen() throws Exception {
        PackageManager pm = app.getPackageManager();
        // The widget receiver's meta-data has to point at the provider XML, or the launcher cannot
        // offer the widget.
        assertEquals(R.xml.game_widget_info, pm.getReceiverInfo(new ComponentName(app, GameWidget.class),
                PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        Intent cfg = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName());
        assertEquals(GameWidgetConfigureActivity.class.getName(), pm.resolveActivity(cfg, 0).activityInfo.name);
    }

    @Test
    public void onlyConfiguredWidgetsAreBoundAndDeletedOnesForgotten() {
        // Without a widget id the configure screen finishes at once as cancelled.
        ActivityController<GameWidgetConfigureActivity> noId = configure(new Intent());
        assertTrue(noId.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId.get()).getResultCode());

        int[] ids = widgets.createWidgets(GameWidget.class, R.layout.game_widget, 2);
        // Only the first widget gets a saved game before the update broadcast binds both.
        GameWidgetConfigureActivity.saveGameVid(app, ids[0], 7);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, GameWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        TestApp.idle();
        assertEquals(5007, clickWidget(ids[0]).getIntExtra("GameVid", 0));
        // The widget with no saved game has no action on its button.
        assertNull(clickWidget(ids[1]));

        // Deleting a widget removes its saved game, so loadGameVid falls back to -1.
        new GameWidget().onDeleted(app, new int[]{ids[0]});
        assertEquals(-1, GameWidgetConfigureActivity.loadGameVid(app, ids[0]));
    }

    private List<Notification> receive(String... kv) {
        HashMap<String, String> m = new HashMap<>();
        // kv alternates keys and values, so an odd length throws on the last key.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Earlier notifications are cancelled so the returned list holds only this message's.
        nm.cancelAll();
        Robolectric.buildService(FireBaseService.class).create().get().onMessageReceived(new RemoteMessage(m));
        return shadowOf(nm).getAllNotifications();
    }

    private static Intent opens(Notification n) {
        // Returns the intent the notification's content PendingIntent would launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void invitationOutsideTheAppIsNotifiedAndOpensTheGame() {
        // With APP_STATE 3, an invitation becomes a notification on a channel the service also
        // creates, and it opens TavlaActivity with the invitation id.
        TavlaActivity.APP_STATE = 3;
        List<Notification> posted = receive("inv", "r1");
        assertEquals(1, posted.size());
        assertEquals("backgammon20games_channel", posted.get(0).getChannelId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("backgammon20games_channel"));
        Intent i = opens(posted.get(0));
        assertEquals(TavlaActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("r1", i.getStringExtra("invitation"));
    }

    @Test
    public void messageWithSeveralKeysPostsOneNotificationCarryingAll() {
        // With APP_STATE 0, all keys of one message go into a single notification, each as an
        // extra of the same intent.
        TavlaActivity.APP_STATE = 0;
        List<Notification> posted = receive("friendship_req", "f1", "player_id", "p9", "player_name", "Ann",
                "friendship_ans", "f2", "elo_type", "cm", "elo_lose_place", "4", "vid_game", "2",
                "improve_ans_id", "a1", "improve_ans_text", "Thanks");
        assertEquals(1, posted.size());
        Intent i = opens(posted.get(0));
        assertEquals("f1", i.getStringExtra("friendship_req"));
        assertEquals("p9", i.getStringExtra("player_id"));
        assertEquals("f2", i.getStringExtra("friendship_ans"));
        assertEquals("cm", i.getStringExtra("elo_type"));
        assertEquals("a1", i.getStringExtra("improve_ans_id"));
        assertEquals("Thanks", i.getStringExtra("improve_ans_text"));
    }

    @Test
    public void whileVisibleOnlyEloAndAnswerShowInTheGame() {
        TavlaActivity.APP_STATE = 2;
        // With APP_STATE 2, nothing is posted. The test checks that the elo text and the answer
        // text reach the game's fast messages.
        assertEquals(0, receive("inv", "r2", "friendship_req", "f3", "player_name", "Bo", "elo_type", "all",
                "elo_lose_place", "5", "vid_game", "99", "improve_ans_id", "a2").size());
        List<String> shown = MainGamePanel.getFastMessages();
        // The elo line fills %N with the place 5 and %G with Backgammon, the name the message's
        // vid_game 99 resolves to.
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.id_elo_rating_) + " : "
                + app.getString(R.string.id_lose_elo_place).replace("%N", "5").replace("%G", "Backgammon")));
        assertTrue(shown.contains(app.getString(R.string.id_answer)));
        // The answer's id is kept in a static for the game to use.
        assertEquals("a2", TavlaActivity.improve_ans_id);
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void newTokenAndDeviceCountryArePublishedInTheUserRecordOnResume() {
        // The token arrives before the activity exists, so it must be kept until the user record
        // can be written.
        Robolectric.buildService(FireBaseService.class).create().get().onNewToken("tok-7");
        // Clearing the cached country makes the code take it from the device's pt-rBR
        // configuration.
        TavlaActivity.CountryID = "";
        TavlaActivity act = TestApp.start();
        String id = TestApp.signIn(act, "TOM");
        // Runs task 3 directly, then idles so its writes to the friends database complete.
        new ActivityTaskRunnable(act, 3).run();
        TestApp.idle();
        DatabaseReference u = FirebaseDatabase.getInstance(TavlaActivity.FRIENDS_DB_URL).getReference().child("u").child(id);
        assertEquals("tok-7", u.child("t").get().getResult().getValue());
        assertEquals("the language alone is set", "pt", Locale.getDefault().toString());
        // Token and country sit under t and c in the user's record in the friends database.
        assertEquals("BR", u.child("c").get().getResult().getValue());
    }

    @Test
    public void consentAnswersLetStartUpGoOn() {
        // The value -1 marks that no interstitial load has started. Each consent path, whether
        // normal start, failed update or dismissed form with an error, must raise it, showing that
        // start-up carried on to ad loading.
        TavlaActivity.interstitial_last_load_time = -1;
        TavlaActivity act = TestApp.start();
        assertTrue(TavlaActivity.interstitial_last_load_time > -1);
        TavlaActivity.interstitial_last_load_time = -1;
        new ConsentInfoCallbacks(act).onConsentInfoUpdateFailure(new FormError(3, "offline"));
        assertTrue(TavlaActivity.interstitial_last_load_time > -1);
        TavlaActivity.interstitial_last_load_time = -1;
        new ConsentErrorListener(act).onConsentFormDismissed(new FormError(4, "form failed"));
        assertTrue(TavlaActivity.interstitial_last_load_time > -1);
    }

    private static String texts(View v) {
        // Joins the text of every TextView in the tree, each followed by |, for a contains check.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    @Test
    public void onlyANewerVersionOnOfferIsShown() {
        TavlaActivity act = TestApp.start();
        assertNull(ShadowDialog.getLatestDialog());
        // An offer whose version equals the running one shows no dialog. Only a higher version
        // does.
        new TaskSuccessListener(act, 0).onSuccess(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, TavlaActivity.app_version));
        TestApp.idle();
        assertNull(ShadowDialog.getLatestDialog());
        new TaskSuccessListener(act, 0).onSuccess(new AppUpdateInfo(UpdateAvailability.UPDATE_AVAILABLE, TavlaActivity.app_version + 1));
        TestApp.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(texts(d.getWindow().getDecorView()).contains(act.getString(R.string.id_update_available)));
    }

    @Test
    public void gameThreadPlaysMusicOnResumeAndPausesItOnPause() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.lanreza/" + R.raw.a),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] music = new MediaPlayer[1];
        // Catches the player the game creates, so its state can be read from the test thread.
        ShadowMediaPlayer.setCreateListener((p, s) -> music[0] = p);
        TavlaActivity act = TestApp.start();
        act.board.surfaceCreated(act.board.getHolder());
        // The game thread starts the music asynchronously, so this polls up to about five seconds.
        for (int i = 0; i < 100 && (music[0] == null || !music[0].isPlaying()); i++) Thread.sleep(50);
        assertTrue(music[0].isPlaying());
        act.onPause();
        for (int i = 0; i < 100 && music[0].isPlaying(); i++) Thread.sleep(50);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music[0]).getState());
    }

    @Test
    public void gameThreadLoadsAnInterstitialOnlyOnceTheIntervalPassed() throws Exception {
        TavlaActivity act = TestApp.start();
        // Resets the flag the game thread raises when an interstitial is due, and makes the
        // interval 2000 ms with the last load just now.
        MainThread.try_toload_ad = false;
        TavlaActivity.loadinterstitial_interval = 2000;
        TavlaActivity.interstitial_last_load_time = System.currentTimeMillis();
        act.board.surfaceCreated(act.board.getHolder());
        // After 300 ms the 2000 ms interval has not passed, so the flag stays down.
        Thread.sleep(300);
        assertFalse(MainThread.try_toload_ad);

        // Ten seconds ago is past the 2000 ms interval, so the running thread should raise the
        // flag within about two seconds.
        long old = System.currentTimeMillis() - 10_000;
        TavlaActivity.interstitial_last_load_time = old;
        for (int i = 0; i < 100 && !MainThread.try_toload_ad; i++) Thread.sleep(20);
        assertTrue(MainThread.try_toload_ad);
        // The load itself runs on the main looper, which lowers the flag and stamps a new load
        // time.
        TestApp.idle();
        assertFalse(MainThread.try_toload_ad);
        assertTrue(TavlaActivity.interstitial_last_load_time > old);
    }

    @Test
    public void adActivityStartCountsAClickAndStopsAdsAtThree() {
        TavlaActivity act = TestApp.start();
        SharedPref.instance().setValue("AdsClicks", 2);
        // With onPauseAfterInterstitial set, an ad screen start is not counted as a click.
        TavlaActivity.onPauseAfterInterstitial = true;
        Robolectric.buildActivity(AdActivity.class).setup();
        assertEquals(2, SharedPref.instance().getValue("AdsClicks", 0));
        assertTrue(act.canLoadAds());
        TavlaActivity.onPauseAfterInterstitial = false;
        Robolectric.buildActivity(AdActivity.class).setup();
        // The uncounted start leaves 2, the counted one makes 3, and at 3 canLoadAds turns false.
        assertEquals(3, SharedPref.instance().getValue("AdsClicks", 0));
        assertFalse(act.canLoadAds());
    }

    @Test
    public void chosenLanguageIsSavedAndKeptThroughConfigurationChanges() {
        // Index 10 is saved under locale and applied at once: strings switch language and the
        // layout runs right to left.
        LocaleHelper.SaveAndChange(app, 10);
        assertEquals(10, SharedPref.instance().getValue("locale", -1));
        assertEquals("موافق", app.getString(R.string.id_OK));
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.getResources().getConfiguration().getLayoutDirection());

        // Switching to en changes strings only until the next configuration change, which applies
        // the saved locale again.
        LocaleHelper.ResetLang(app, "en");
        assertEquals("Back", app.getString(R.string.id_Back));
        app.onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals("رجوع", app.getString(R.string.id_Back));

        TavlaApplication fresh = new TavlaApplication();
        // A new application attaching the same base context also starts in the saved language.
        fresh.attachBaseContext(app.getBaseContext());
        assertEquals("رجوع", fresh.getString(R.string.id_Back));
    }

    @Test
    public void languageIsTheSavedOneElseTheDevicesElseEnglish() {
        // tearDown has removed the saved locale, so the device language decides. An unsupported xx
        // falls back to en, and a saved 10 gives ar.
        Locale.setDefault(Locale.GERMAN);
        assertEquals("de", LocaleHelper.getLanguage(app));
        Locale.setDefault(new Locale("xx"));
        assertEquals("en", LocaleHelper.getLanguage(app));
        SharedPref.instance().setValue("locale", 10);
        assertEquals("ar", LocaleHelper.getLanguage(app));
    }
}
