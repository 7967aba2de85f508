/*
 * Runs the app's single screen and its online side. onCreate sets the design-unit scale from the
 * display, builds the board and the Firebase handles, and posts ActivityTaskRunnable steps 0, 1
 * and 2 to the main looper; onStart and onResume post steps 5 and 3. The realtime database holds
 * this player's presence under u/<uid> and friendships under fr, which are read in two queries,
 * one with the player as p1 and one as p2. Messages from the online opponent come in through
 * ReadOnlineData, and chat lines are kept in the local SQLite tables. Dialogs are built in code
 * and sized in design units. The static instance lets ExecCodeUI move work to the UI thread from
 * any thread.
 */
package com.lanreza;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.lanreza.FirebaseMultiplayer.EloRating2;
import com.lanreza.FirebaseMultiplayer.FireFriendShip;
import com.lanreza.FirebaseMultiplayer.FireRealtimeMultiplayer;
import com.lanreza.FirebaseMultiplayer.GameRequest;
import com.lanreza.FirebaseMultiplayer.user_elo;
import com.lanreza.Interface.ChooseName;
import com.lanreza.Interface.TavlaAdapter;
import com.lanreza.Interface.TavlaButton;
import com.lanreza.Interface.TavlaDialog;
import com.lanreza.Interface.TavlaExecParams;
import com.lanreza.Interface.TavlaListView;
import com.lanreza.Interface.User_Stats;
import com.lanreza.Interface.User_Stats_list;
import com.lanreza.Interface.backGroundView;
import com.lanreza.services.FirebaseFixStats;
import com.lanreza.util.FirebaseGate;
import com.lanreza.util.SharedPref;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * The launcher Activity. Its start-up work runs in steps through ActivityTaskRunnable.
 */
public class TavlaActivity extends Activity {

	/**
	 * Called with null when no friendship matches or a database read is cancelled.
	 */
	public interface FriendShipFound {
		void Found(FireFriendShip f);
	}

	/**
	 * Called only after the new friendship node is written successfully.
	 */
	public interface FriendshipCreated {
		void Created(FireFriendShip f);
	}

	public interface FindELObyUser {
		void Found(long ELO_CM, long ELO_ALL);
	}

	/**
	 * Set in onCreate; until then ExecCodeUI does nothing.
	 */
	private static TavlaActivity instance = null;
	/**
	 * 1 created, 2 resumed (visible), 3 paused, 5 destroyed.
	 */
	public static int APP_STATE = 0;
	/**
	 * Filled once by GetWebCountry, and only while it is empty.
	 */
	public static String CountryID = "";
	public static String devicename = Build.MANUFACTURER + " " + Build.MODEL;
	public static String PlayerToken = "";
	public static int app_version = 0;
	/**
	 * Keep-alive tick of an online game, in ms.
	 */
	public static long online_presence = 3000;
	/**
	 * Seconds for one online move.
	 */
	public static long online_timer = 60;
	public static boolean HighTextContrast = false;
	public static String forbidden_players = "";
	public static String improve_ans_id = "", improve_ans_text = "", improve_ans_ver = "", improve_ans_date = "";
	/**
	 * -1 until consent is settled; then the time of the last interstitial load.
	 */
	public static long interstitial_last_load_time = -1;
	/**
	 * Five minutes, 300000 ms.
	 */
	public static long loadinterstitial_interval = 5 * 60 * 1000;
	/**
	 * Guards interstitial_last_load_time and MainThread.try_toload_ad, which the load callback
	 * updates together.
	 */
	public static final Object interstitial_lock = new Object();
	public static boolean onPauseAfterInterstitial = false;
	public static final String FRIENDS_DB_URL = "https://friends-db.example/";
	/**
	 * Ad clicks counted by AdsClicked; past this many no more ads are loaded.
	 */
	private static final int MAX_ADS_CLICKS = 3;

	public MainGamePanel board;
	public DisplayMetrics metrics;
	public FirebaseAuth FBAuth;
	public DatabaseReference friends_db_ref;
	public EloRating2 elo;
	public final ArrayList<Dialog> Dialogs = new ArrayList<>();
	public boolean mMultiplayer = false;
	public int recieve_single_char = 0;
	public Dialog alert_dialog_friend_request = null;
	/**
	 * Blocked chat names as ",|NAME|" entries.
	 */
	public String BlockedUsers = "";
	public Handler LoadInterstitial_handler;
	public InterstitialAd interstitial = null;
	private Dialog wait_dialog = null;
	/**
	 * Null until the service binds and again after it disconnects or the activity is destroyed;
	 * sendFixStats drops messages while it is null.
	 */
	private Messenger fixstats = null;

	private final ServiceConnection fixstats_connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A null binder leaves the service unbound, so no messages are sent.
			if (service == null) return;
			fixstats = new Messenger(service);
			// The gate is opened before the first messages go to the service.
			FirebaseGate.markReady();
			// Sent in this order; a Messenger hands its messages to the service's handler in the
			// order they were sent.
			sendFixStats(FirebaseFixStats.MSG_INIT);
			sendFixStats(FirebaseFixStats.MSG_SYNCALL);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			fixstats = null;
		}
	};

	public static TavlaActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		APP_STATE = 1;
		metrics = getResources().getDisplayMetrics();
		// The longer side always counts as the width, whatever the orientation: a 1080 x 2340
		// portrait screen gives 2340 x 1080, a scale of 2.925 by 2.25.
		MainGamePanel.screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
		MainGamePanel.screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Must come before the board is built, because the MainGamePanel constructor reads both
		// factors.
		MainGamePanel.koef_width = MainGamePanel.screenWidth / 800f;
		MainGamePanel.koef_height = MainGamePanel.screenHeight / 480f;
		board = new MainGamePanel(this);
		setContentView(board);
		elo = new EloRating2(this);
		FBAuth = FirebaseAuth.getInstance();
		friends_db_ref = FirebaseDatabase.getInstance(FRIENDS_DB_URL).getReference();
		// Any message posted to this handler loads an interstitial on the main thread; its what
		// field is not read.
		LoadInterstitial_handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				LoadInterstitial();
			}
		};
		Handler h = new Handler(Looper.getMainLooper());
		// The steps run in this order, after onCreate returns and one after another on the main
		// looper.
		h.post(new ActivityTaskRunnable(this, 0));
		h.post(new ActivityTaskRunnable(this, 1));
		h.post(new ActivityTaskRunnable(this, 2));
		// Runs before the posted steps, since they wait for onCreate to finish.
		readExtras(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes a later getIntent return this newer intent.
		setIntent(intent);
		readExtras(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		new Handler(Looper.getMainLooper()).post(new ActivityTaskRunnable(this, 5));
	}

	@Override
	protected void onResume() {
		super.onResume();
		FireRealtimeMultiplayer fb = FireRealtimeMultiplayer.currentFB;
		// Coming back cancels the leave timer that onPause posted for an online game.
		if (fb != null) fb.onlinehandler.removeCallbacks(fb.onlinerunanble);
		new Handler(Looper.getMainLooper()).post(new ActivityTaskRunnable(this, 3));
	}

	@Override
	protected void onPause() {
		super.onPause();
		APP_STATE = 3;
		set_threadstate(2);
		synchronized (MainThread.mObject) {
			// Queued under MainThread.mObject, the same monitor resumeAndGoOnline uses for the
			// music-start message.
			MainThread.massages.add(MainThread.MSG_MUSICSTOP);
		}
		// Away from an online game for longer than a move may take counts as leaving it.
		FireRealtimeMultiplayer fb = FireRealtimeMultiplayer.currentFB;
		if (MainGamePanel.online == 1 && board.current_screen == 2 && fb != null) {
			// With online_timer 60 the leave runnable fires after 60000 ms unless onResume removes
			// it first.
			fb.onlinehandler.postDelayed(fb.onlinerunanble, online_timer * 1000);
		}
	}

	@Override
	protected void onDestroy() {
		APP_STATE = 5;
		// The game loop is closed before the service is unbound and the presence flag is cleared.
		if (board.thread != null) board.thread.setstate(MainThread.CLOSED);
		if (fixstats != null) {
			unbindService(fixstats_connection);
			fixstats = null;
		}
		// Sets the presence flag "a" to "0" while the player is still signed in.
		if (isSignedIn()) friends_db_ref.child("u").child(myId()).child("a").setValue("0");
		super.onDestroy();
	}

	/**
	 * Version, country and the first values of the board.
	 */
	public static void readVersionAndCountry(TavlaActivity act) {
		try {
			// If the package cannot be read, app_version stays 0, so forwardUpdateInfo treats any
			// offered version above 0 as newer.
			app_version = act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			app_version = 0;
		}
		GetWebCountry();
		MainGamePanel.DrawIT = 4;
	}

	/**
	 * Opens the local database and starts the stats sync service.
	 */
	public static void runStartupDataTasks(TavlaActivity act) {
		// The database is opened here so that storeChat can open it again later.
		DatabaseManager.getInstance().openDatabase();
		Intent service = new Intent(act, FirebaseFixStats.class);
		// Started as well as bound, so the service keeps running after unbindService in onDestroy,
		// as a started service does until it is stopped.
		act.startService(service);
		act.bindService(service, act.fixstats_connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Restores the signed-in player and starts the consent check.
	 */
	public static void restorePlayerAndCheckConsent(TavlaActivity act) {
		// Stores the uid again so that GetPlayerID returns it.
		if (act.isSignedIn()) SharedPref.instance().setValue("PlayerNameIDFireBase", act.myId());
		// Step 4 runs at once on the calling thread instead of being posted.
		new ActivityTaskRunnable(act, 4).run();
	}

	public static void requestConsentInfo(TavlaActivity act) {
		ConsentInfoCallbacks callbacks = new ConsentInfoCallbacks(act);
		// The same object serves as both the success and the failure listener.
		UserMessagingPlatform.getConsentInformation(act).requestConsentInfoUpdate(act, new ConsentRequestParameters.Builder().build(), callbacks, callbacks);
	}

	public static void checkConsentScreen(TavlaActivity act) {
		UserMessagingPlatform.loadAndShowConsentFormIfRequired(act, new ConsentErrorListener(act));
	}

	/**
	 * The consent form is done (error null) or failed; either way start-up goes on and the
	 * interstitial clock starts.
	 */
	public static void consentFormDone(TavlaActivity act, FormError error) {
		if (error != null) TavlaApplication.log("consent", error.getMessage());
		// Whatever the outcome, the value leaves -1 and becomes now, which the field's own comment
		// reads as consent being settled.
		interstitial_last_load_time = System.currentTimeMillis();
	}

	/**
	 * The consent information could not be updated; start-up goes on.
	 */
	public static void consentInfoFailed(TavlaActivity act, FormError error) {
		consentFormDone(act, error);
	}

	/**
	 * onStart: asks the store whether an update is on offer.
	 */
	public static void checkForUpdate(TavlaActivity act) {
		AppUpdateManager.create(act).getAppUpdateInfo().addOnSuccessListener(new TaskSuccessListener(act, 0));
	}

	public static void forwardUpdateInfo(TavlaActivity act, AppUpdateInfo info) {
		// An update is shown only when the store offers one and its version code is above this
		// build's; e.g. 57 against app_version 56.
		if (info != null && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.availableVersionCode() > app_version) {
			// show_message goes through ExecCodeUI, so this listener may run on any thread.
			act.show_message("", act.getTavlaString(R.string.id_update_available), null);
		}
	}

	/**
	 * onResume: the app is visible, the game thread and the music go on, and this player is online.
	 */
	public static void resumeAndGoOnline(TavlaActivity act) {
		APP_STATE = 2;
		act.set_threadstate(MainThread.RUNNING);
		synchronized (MainThread.mObject) {
			MainThread.massages.add(MainThread.MSG_MUSICSTART);
		}
		if (act.isSignedIn()) {
			DatabaseReference me = act.friends_db_ref.child("u").child(act.myId());
			me.child("a").setValue("1");
			// The database server writes "0" itself if the connection drops; onDestroy writes it
			// when the app closes normally.
			me.child("a").onDisconnect().setValue("0");
			me.child("v").setValue(app_version);
			me.child("t").setValue(PlayerToken);
			me.child("c").setValue(CountryID);
		}
		MainGamePanel.DrawIT = 4;
	}

	private void readExtras(Intent intent) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null) return;
		int gv = extras.getInt("GameVid", -1);
		// Game types arrive offset by 5000: GameVid 5003 selects game 3, and values below 5000,
		// including the default -1, are ignored.
		if (gv >= 5000) board.global_vid_game = gv - 5000;
		if (extras.containsKey("invitation")) showInvitations();
		if (extras.containsKey("friendship_req")) {
			final String id = extras.getString("player_id");
			final String name = extras.getString("player_name");
			// "%%" in the string is replaced by the sender's name; OK creates the friendship and
			// then confirms it.
			alert_dialog_friend_request = messageDialog("", getTavlaString(R.string.id_request_friendship).replace("%%", name), new MainGamePanel.ExecCode() {
				public void Exec() {
					firebaseCreateFriendship(id, name, new FriendshipCreated() {
						public void Created(FireFriendShip f) {
							show_message("", getTavlaString(R.string.id_you_are_friend).replace("%%", name), null);
						}
					});
				}
			}, true, null);
			// Kept in a field so the request dialog can be reached later.
			alert_dialog_friend_request.show();
		}
		if (extras.containsKey("friendship_ans")) {
			show_message("", getTavlaString(R.string.id_you_are_friend).replace("%%", extras.getString("player_name", "")), null);
		}
		if (extras.containsKey("elo_type")) {
			try {
				// A missing or non-numeric vid_game throws NumberFormatException, and the list is
				// then asked for with -1.
				elo.getUserEloRatingList(Integer.parseInt(extras.getString("vid_game")));
			} catch (NumberFormatException e) {
				elo.getUserEloRatingList(-1);
			}
		}
		if (extras.containsKey("improve_ans_id")) {
			show_message(extras.getString("improve_ans_date", ""), extras.getString("improve_ans_text", ""), null);
		}
	}

	/**
	 * Shows this player's pending game requests.
	 */
	private void showInvitations() {
		if (!isSignedIn()) {
			// Without a user it signs in silently and then calls itself again, which now passes
			// this check.
			beginUserInitiatedSignIn(this::showInvitations, true, -1);
			return;
		}
		// A single read of the requests whose f_id is this player's uid.
		FirebaseDatabase.getInstance().getReference().child("pr_r").orderByChild("f_id").equalTo(myId()).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				ArrayList<GameRequest> requests = new ArrayList<>();
				for (DataSnapshot r : snapshot.getChildren()) {
					Object ans = r.child("f_ans").getValue();
					// Requests with a non-zero f_ans are skipped; a missing or non-Long f_ans
					// keeps the request.
					if (ans instanceof Long && (Long) ans != 0) continue;
					GameRequest g = new GameRequest();
					g.request_id = r.getKey();
					g.friendship_id = String.valueOf(r.child("fs_id").getValue());
					g.friend_id = String.valueOf(r.child("id").getValue());
					g.friend_name = String.valueOf(r.child("id_n").getValue());
					// A game type that is missing or not a Long becomes 0.
					g.vg = r.child("vg").getValue() instanceof Long ? (Long) r.child("vg").getValue() : 0;
					requests.add(g);
				}
				// Nothing is shown when there are no open requests; otherwise the list goes to the
				// UI thread.
				if (!requests.isEmpty()) ExecCodeUI(new InvitationExec(TavlaActivity.this, requests));
			}

			@Override
			public void onCancelled(DatabaseError e) {
			}
		});
	}

	/**
	 * runOnUiThread runs the code at once when called on the UI thread and posts it otherwise.
	 */
	public static void ExecCodeUI(final MainGamePanel.ExecCode code) {
		TavlaActivity act = instance;
		if (act == null) return;
		act.runOnUiThread(new Runnable() {
			public void run() {
				code.Exec();
			}
		});
	}

	public static Spanned fromHtml(String html) {
		// A null text becomes an empty one instead of being passed to Html.fromHtml.
		return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// %032x pads with leading zeros, so a digest that starts with zero bytes still gives
			// 32 hex digits; any exception gives "".
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The signed-in player's id as stored at sign-in.
	 */
	public static String GetPlayerID() {
		return SharedPref.instance().getValue("PlayerNameIDFireBase", "");
	}

	public static void GetWebCountry() {
		// The device's own locale: LocaleHelper replaces the default one by a language alone.
		if (CountryID.isEmpty()) CountryID = Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();
	}

	/**
	 * Records the exception in Crashlytics with where and info as custom keys.
	 */
	public static void RegisterException(Throwable ex, String info, String where, int[][] game, MainGamePanel board) {
		FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
		crash.setCustomKey("where", where);
		crash.setCustomKey("info", info);
		crash.recordException(ex);
	}

	public static void RegisterDBException(Exception ex, String where, String sql, MainGamePanel board) {
		FirebaseCrashlytics crash = FirebaseCrashlytics.getInstance();
		crash.setCustomKey("where", where);
		crash.setCustomKey("sql", sql);
		crash.recordException(ex);
	}

	public FirebaseFirestore FBDB() {
		return FirebaseFirestore.getInstance();
	}

	public String getTavlaString(int id) {
		return getString(id);
	}

	public void set_threadstate(int state) {
		// Does nothing before the board or its thread exists.
		if (board != null && board.thread != null) board.thread.setstate(state);
	}

	public boolean isSignedIn() {
		return FBAuth != null && FBAuth.getCurrentUser() != null;
	}

	private String myId() {
		// Needs a signed-in user; isSignedIn is the check for that.
		return FBAuth.getCurrentUser().getUid();
	}

	private String myName() {
		return SharedPref.instance().getValue("PlayerName", "");
	}

	public String fixPlayername(String name) {
		// Removes the "|" and "," that BlockedUsers uses as separators and trims the rest: " A|B,C
		// " becomes "ABC"; null gives "".
		return name == null ? "" : name.replace("|", "").replace(",", "").trim();
	}

	public void setPlayerOnlineStatus(String status) {
		if (isSignedIn() && friends_db_ref != null) friends_db_ref.child("u").child(myId()).child("st").setValue(status);
	}

	public void sendFixStats(int what) {
		if (fixstats == null) return;
		try {
			// Sends a bare message with only what set; a failed send goes to Crashlytics.
			fixstats.send(Message.obtain(null, what));
		} catch (Exception e) {
			RegisterException(e, "", "sendFixStats", null, board);
		}
	}

	/**
	 * Signs in, asks for a player name when none is stored, then runs exec. A silent sign-in shows
	 * no error; screen, when not -1, is the board screen to show afterwards.
	 */
	public void beginUserInitiatedSignIn(final MainGamePanel.ExecCode exec, final boolean silent, final int screen) {
		// Signs in anonymously; on success the uid and the provider are stored before anything
		// else runs.
		FBAuth.signInAnonymously().addOnSuccessListener(user -> {
			SharedPref.instance().setValue("PlayerNameIDFireBase", myId());
			SharedPref.instance().setValue("ProviderId", user.getProviderId());
			if (screen > -1) board.current_screen = screen;
			// With no stored name the player is asked first and exec runs only after a name is
			// chosen; cancelling the name dialog never runs exec.
			if (myName().trim().isEmpty()) askName(exec);
			else if (exec != null) exec.Exec();
		}).addOnFailureListener(e -> {
			// A silent sign-in fails without telling the player.
			if (!silent) MainGamePanel.ShowFastMessage("Error: " + e.getMessage(), 1);
		});
	}

	private void askName(final MainGamePanel.ExecCode then) {
		final TavlaDialog dlg = new TavlaDialog(this);
		ChooseName cn = new ChooseName(this, getTavlaString(R.string.id_choose_name), "", dlg, new ChooseName.ReturnString() {
			public void result(Dialog d, String value) {
				// The name is stored trimmed and in upper case, and the service is then told that
				// it changed.
				SharedPref.instance().setValue("PlayerName", value.trim().toUpperCase());
				sendFixStats(FirebaseFixStats.MSG_CHANGENAME);
				d.dismiss();
				if (then != null) then.Exec();
			}
		}, new ChooseName.ReturnString() {
			public void result(Dialog d, String value) {
				d.dismiss();
			}
		}, 15, 3, true);
		dlg.addContentView(cn, new ViewGroup.LayoutParams((int) (450 * MainGamePanel.koef_width), (int) (180 * MainGamePanel.koef_height)));
		dlg.show();
	}

	private FireFriendShip friendship(DataSnapshot fr) {
		// Each friendship stores its two players as p1 and p2; when this player is p1 the friend
		// is side 2 and the friend's fields are p2 and p2n.
		boolean first = myId().equals(fr.child("p1").getValue());
		FireFriendShip f = new FireFriendShip(first ? 2 : 1, fr.getKey(),
				String.valueOf(fr.child(first ? "p2" : "p1").getValue()), String.valueOf(fr.child(first ? "p2n" : "p1n").getValue()));
		// Game stats are children named "0" to "22", one per game type.
		for (int g = 0; g < MainGamePanel.game_count; g++) {
			DataSnapshot s = fr.child(String.valueOf(g));
			FireFriendShip.GameStats gs = f.gamestats.get(g);
			gs.tc = count(s, "tc");
			gs.u1w = count(s, "u1w");
			gs.u1gw = count(s, "u1gw");
			gs.u1bgw = count(s, "u1bgw");
			gs.u1p = count(s, "u1p");
			gs.u2w = count(s, "u2w");
			gs.u2gw = count(s, "u2gw");
			gs.u2bgw = count(s, "u2bgw");
			gs.u2p = count(s, "u2p");
		}
		return f;
	}

	private static long count(DataSnapshot s, String key) {
		Object v = s.child(key).getValue();
		// Missing or non-Long values count as 0; the realtime database returns whole numbers as
		// Long.
		return v instanceof Long ? (Long) v : 0;
	}

	public void firebaseCreateFriendship(final String id, final String name, final FriendshipCreated done) {
		// The new key is a random UUID without dashes, 32 hex characters.
		final DatabaseReference fr = friends_db_ref.child("fr").child(UUID.randomUUID().toString().replace("-", ""));
		HashMap<String, Object> h = new HashMap<>();
		h.put("p1", myId());
		h.put("p2", id);
		h.put("p1n", myName());
		h.put("p2n", name);
		// The new friendship has this player as p1, so the friend is side 2, as friendship() would
		// read it.
		fr.setValue(h).addOnSuccessListener(v -> done.Created(new FireFriendShip(2, fr.getKey(), id, name)));
	}

	public void firebaseFindFriendShipWithOpponentID(final String id, final FriendShipFound found) {
		// A friendship is stored once, with this player as either p1 or p2, so the p1 query runs
		// first and the p2 query only if it finds no match; the first match wins and null means
		// none.
		friends_db_ref.child("fr").orderByChild("p1").equalTo(myId()).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot mine) {
				for (DataSnapshot fr : mine.getChildren()) {
					if (id.equals(fr.child("p2").getValue())) {
						found.Found(friendship(fr));
						return;
					}
				}
				friends_db_ref.child("fr").orderByChild("p2").equalTo(myId()).addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot theirs) {
						for (DataSnapshot fr : theirs.getChildren()) {
							if (id.equals(fr.child("p1").getValue())) {
								found.Found(friendship(fr));
								return;
							}
						}
						found.Found(null);
					}

					@Override
					public void onCancelled(DatabaseError e) {
						found.Found(null);
					}
				});
			}

			@Override
			public void onCancelled(DatabaseError e) {
				found.Found(null);
			}
		});
	}

	public void firebaseGetFriendShipByID(String friendship_id, final FriendShipFound found) {
		friends_db_ref.child("fr").child(friendship_id).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot fr) {
				// A node with no value means the friendship does not exist, and null is passed on.
				found.Found(fr.getValue() == null ? null : friendship(fr));
			}

			@Override
			public void onCancelled(DatabaseError e) {
				found.Found(null);
			}
		});
	}

	public void firebaseDeleteFriendship(final Dialog dialog, FireFriendShip f) {
		// Writing null deletes the node; on success the dialog closes and the list is loaded
		// again.
		friends_db_ref.child("fr").child(f.friendship_id).setValue(null).addOnSuccessListener(v -> {
			dialog.dismiss();
			firebaseGetAllFriends();
		});
	}

	/**
	 * Loads every friendship of this player, first those where it is p1, then p2, and lists them.
	 */
	public void firebaseGetAllFriends() {
		if (!isSignedIn()) return;
		final ArrayList<FireFriendShip> friends = new ArrayList<>();
		// The p2 query is nested in the p1 result, so showFriends runs once, after both. A
		// cancelled read of either resets __playWithFriend and shows nothing.
		friends_db_ref.child("fr").orderByChild("p1").equalTo(myId()).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot mine) {
				for (DataSnapshot fr : mine.getChildren()) friends.add(friendship(fr));
				friends_db_ref.child("fr").orderByChild("p2").equalTo(myId()).addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot theirs) {
						for (DataSnapshot fr : theirs.getChildren()) friends.add(friendship(fr));
						showFriends(friends);
					}

					@Override
					public void onCancelled(DatabaseError e) {
						TavlaExecParams.__playWithFriend = false;
					}
				});
			}

			@Override
			public void onCancelled(DatabaseError e) {
				TavlaExecParams.__playWithFriend = false;
			}
		});
	}

	private void showFriends(ArrayList<FireFriendShip> friends) {
		TavlaDialog dlg = new TavlaDialog(this);
		dlg.setOnDismissListener(new FriendsDismissListener());
		RelativeLayout vg = dialogFrame(dlg, 690, 400, getTavlaString(R.string.id_friends));
		// Names are added in the same order as friends, so row i of the list belongs to friendship
		// i.
		FriendsAdapter adapter = new FriendsAdapter(this, friends, this, R.layout.list_item_friends, dlg);
		for (FireFriendShip f : friends) adapter.add(f.friend_name);
		TavlaListView lv = new TavlaListView(this);
		lv.setAdapter(adapter);
		// A list of 600 x 296 design units, placed at 50, 67 inside the 690 x 400 dialog, below
		// the title.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (600 * MainGamePanel.koef_width), (int) (296 * MainGamePanel.koef_height));
		lp.setMargins((int) (50 * MainGamePanel.koef_width), (int) (67 * MainGamePanel.koef_height), 0, 0);
		vg.addView(lv, lp);
		dlg.lv = lv;
		dlg.show();
	}

	/**
	 * A dialog's frame: background, title and a Back button at the top right.
	 */
	private RelativeLayout dialogFrame(TavlaDialog dlg, int w, int h, String title) {
		RelativeLayout vg = new RelativeLayout(this);
		// All sizes are design units scaled by koef_width and koef_height.
		dlg.addContentView(vg, new ViewGroup.LayoutParams((int) (w * MainGamePanel.koef_width), (int) (h * MainGamePanel.koef_height)));
		backGroundView bg = new backGroundView(this, this);
		vg.addView(bg, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView t = new TextView(this);
		t.setText(fromHtml(title));
		t.setTextColor(board.fill_font);
		t.setTypeface(board.font);
		// COMPLEX_UNIT_PX is used because calctextsize already returns pixels.
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, board.calctextsize(24));
		t.setPadding((int) (50 * MainGamePanel.koef_width), (int) (27 * MainGamePanel.koef_height), 0, 0);
		vg.addView(t, new RelativeLayout.LayoutParams((int) (450 * MainGamePanel.koef_width), (int) (70 * MainGamePanel.koef_height)));
		TavlaButton back = new TavlaButton(this);
		back.FontSize = 28;
		back.setText(getTavlaString(R.string.id_Back));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (124 * MainGamePanel.koef_width), (int) (50 * MainGamePanel.koef_height));
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, (int) (17 * MainGamePanel.koef_height), (int) (45 * MainGamePanel.koef_width), 0);
		vg.addView(back, lp);
		back.setOnClickListener(new BackButtonListener(this, dlg));
		return vg;
	}

	public void starGamewithFriend(FireFriendShip f) {
		// The new connection replaces any earlier currentFB; screen 6 is shown while waiting for
		// the friend.
		FireRealtimeMultiplayer.currentFB = new FireRealtimeMultiplayer(myId(), myName(), board.global_vid_game);
		board.setOnline(1);
		board.current_screen = 6;
		FireRealtimeMultiplayer.currentFB.CreateGameAndWaitFriend(f, false, 0, false);
	}

	public void starGameFromRequest(GameRequest r) {
		// The request's game type is stored as a long and narrowed here.
		FireRealtimeMultiplayer.currentFB = new FireRealtimeMultiplayer(myId(), myName(), (int) r.vg);
		board.setOnline(1);
		board.current_screen = 6;
		FireRealtimeMultiplayer.currentFB.JoinGame(r.request_id, r.friendship_id);
	}

	/**
	 * A message from the online opponent: chat, the end of its turn, its end of the game, or the
	 * game type that starts the game on the client.
	 */
	public void ReadOnlineData(final String data) {
		FireRealtimeMultiplayer fb = FireRealtimeMultiplayer.currentFB;
		if (data.startsWith("###:")) {
			// Chat from a blocked opponent is dropped before it is stored or shown.
			if (BlockedUsers.contains("|" + fixPlayername(board.opponent_name) + "|")) return;
			storeChat(false, data.substring(4));
			MainGamePanel.ShowFastMessage(board.opponent_name + ": " + data.substring(4), 1);
			return;
		}
		// The chat test comes first, so a chat text that happens to hold one of the strings below
		// is never taken for a game message.
		if (data.startsWith("9,0,00")) {
			board.rush.Stop();
			board.current_screen = 3;
			if (fb != null) fb.FinishGame(false);
			MainGamePanel.DrawIT = 4;
			return;
		}
		// Matched with contains, so the string may have other text around it.
		if (data.contains("2,5,00,00")) {
			board.GetActiveGame().current_player = 1;
			board.RushShow();
			MainGamePanel.DrawIT = 2;
			return;
		}
		try {
			// Any other message must be a bare game type: it starts the game only on the client,
			// for a value from 0 to 22, while no game is on screen; text that does not parse is
			// logged.
			int vg = Integer.parseInt(data.trim());
			if (fb != null && !fb.isServer() && vg > -1 && vg < MainGamePanel.game_count && board.current_screen != 2) {
				board.startOnlineGame(vg);
			}
		} catch (NumberFormatException e) {
			TavlaApplication.log("ReadOnlineData", data);
		}
	}

	/**
	 * Stores a chat line of the online game: MSG_HEAD (TYPE 2, the opponent) and MSG_TEXT.
	 */
	public void storeChat(boolean mine, String text) {
		String other = fixPlayername(board.opponent_name);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		long id;
		// Each opponent has one head row of TYPE 2, found by the cleaned name; without one, the
		// next id is the largest plus 1: heads 1 to 4 give 5, and an empty table gives 1.
		try (Cursor c = db.rawQuery("SELECT MSG_ID FROM MSG_HEAD WHERE OTHERPLAYER=? and TYPE=2", new String[]{other})) {
			id = c.moveToFirst() ? c.getLong(0) : -1;
		}
		if (id == -1) {
			try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(MSG_ID),0)+1 FROM MSG_HEAD", null)) {
				c.moveToFirst();
				id = c.getLong(0);
			}
			db.execSQL("INSERT INTO MSG_HEAD(MSG_ID,TYPE,OTHERPLAYER) VALUES(?,2,?)", new Object[]{id, other});
		}
		// The line's ID is the largest plus 1, worked out inside the insert; the sender is this
		// player's name or the opponent's.
		db.execSQL("INSERT INTO MSG_TEXT(ID,MSG_ID,PLAYER,MSG,date_time) VALUES((SELECT IFNULL(MAX(ID),0)+1 FROM MSG_TEXT),?,?,?,?)",
				new Object[]{id, mine ? myName() : other, text, System.currentTimeMillis()});
	}

	/**
	 * The online opponent is gone (or this side lost its connection): the game ends and the player
	 * is told.
	 */
	public void otherleft(final boolean disconnected) {
		board.rush.Stop();
		// Only the game screen is left; any other screen stays.
		if (board.current_screen == 2) board.current_screen = 3;
		if (FireRealtimeMultiplayer.currentFB != null) FireRealtimeMultiplayer.currentFB.FinishGame(true);
		setPlayerOnlineStatus("none");
		show_message("", getTavlaString(disconnected ? R.string.id_You_were_disconnected_due_to_connection_error : R.string.id_opponent_left), null);
	}

	public void show_message(String title, String text, MainGamePanel.ExecCode ok) {
		show_message_(title, text, ok, false, null);
	}

	/**
	 * A message with OK, and with a Back button too when withBack is set.
	 */
	public void show_message_(final String title, final String text, final MainGamePanel.ExecCode ok, final boolean withBack, final MainGamePanel.ExecCode back) {
		// Goes through ExecCodeUI, so it can be called from any thread.
		ExecCodeUI(new MainGamePanel.ExecCode() {
			public void Exec() {
				messageDialog(title, text, ok, withBack, back).show();
			}
		});
	}

	private TavlaDialog messageDialog(String title, String text, final MainGamePanel.ExecCode ok, boolean withBack, final MainGamePanel.ExecCode back) {
		final TavlaDialog dlg = new TavlaDialog(this);
		RelativeLayout vg = new RelativeLayout(this);
		dlg.addContentView(vg, new ViewGroup.LayoutParams((int) (550 * MainGamePanel.koef_width), (int) (300 * MainGamePanel.koef_height)));
		vg.addView(new backGroundView(this, this), new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		TextView t = new TextView(this);
		// A non-empty title is set in bold on its own line above the text; both are read as HTML.
		t.setText(fromHtml((title.isEmpty() ? "" : "<b>" + title + "</b><br>") + text));
		t.setTextColor(board.fill_font);
		t.setTypeface(board.font);
		t.setGravity(Gravity.CENTER);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX, board.calctextsize(24));
		RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (200 * MainGamePanel.koef_height));
		tp.setMargins((int) (30 * MainGamePanel.koef_width), (int) (20 * MainGamePanel.koef_height), (int) (30 * MainGamePanel.koef_width), 0);
		vg.addView(t, tp);
		TavlaButton okb = new TavlaButton(this);
		okb.setText(getTavlaString(R.string.id_OK));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (130 * MainGamePanel.koef_width), (int) (65 * MainGamePanel.koef_height));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(0, 0, (int) (30 * MainGamePanel.koef_width), (int) (15 * MainGamePanel.koef_height));
		vg.addView(okb, lp);
		// OK plays the click, closes the dialog and only then runs ok.
		okb.setOnClickListener(v -> {
			board.play_sound();
			dlg.dismiss();
			if (ok != null) ok.Exec();
		});
		if (withBack) {
			TavlaButton backb = new TavlaButton(this);
			backb.setText(getTavlaString(R.string.id_Back));
			lp = new RelativeLayout.LayoutParams((int) (130 * MainGamePanel.koef_width), (int) (65 * MainGamePanel.koef_height));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.setMargins((int) (30 * MainGamePanel.koef_width), 0, 0, (int) (15 * MainGamePanel.koef_height));
			vg.addView(backb, lp);
			backb.setOnClickListener(v -> {
				board.play_sound();
				dlg.dismiss();
				if (back != null) back.Exec();
			});
		}
		return dlg;
	}

	/**
	 * A list dialog; the rows are copied, so the caller may empty its list afterwards.
	 */
	public void show_list(final String title, User_Stats_list list) {
		final ArrayList<String> rows = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			User_Stats u = list.get(i);
			// Rows are numbered from 1, and a positive u_proc adds a percentage: a value of 30
			// against 120 shows 25%.
			rows.add((i + 1) + ". " + u.u_name + " : " + u.u_value + (u.u_proc != null && u.u_proc > 0 ? " (" + (100 * u.u_value / u.u_proc) + "%)" : ""));
		}
		// The rows are built on the calling thread; only the dialog is made on the UI thread.
		ExecCodeUI(new MainGamePanel.ExecCode() {
			public void Exec() {
				showRows(title, rows);
			}
		});
	}

	private void showRows(String title, ArrayList<String> rows) {
		TavlaDialog dlg = new TavlaDialog(this);
		dlg.title = title;
		dlg.RL = new backGroundView(this, this);
		dlg.lay = new RelativeLayout.LayoutParams((int) (690 * MainGamePanel.koef_width), (int) (400 * MainGamePanel.koef_height));
		dlg.lv = new TavlaListView(this);
		TavlaAdapter<String> adapter = new TavlaAdapter<>(this, R.layout.list_item, rows);
		adapter.addAll(rows);
		dlg.lv.setAdapter(adapter);
		dlg.show();
	}

	/**
	 * This player's ratings as collected in elo.user_elo_list: per game all-time and monthly
	 * rating and place.
	 */
	public void show_elo() {
		final ArrayList<String> rows = new ArrayList<>();
		for (user_elo u : elo.user_elo_list) {
			// game_id holds a game type as text and picks the game's name by that index.
			String game = MainGamePanel.vid_game_names.get(Integer.parseInt(u.game_id));
			rows.add(game + " - " + getTavlaString(R.string.id_all_time) + ": " + u.ELO_ALL + " (#" + u.POS_ALL + "), "
					+ getTavlaString(R.string.id_this_month) + ": " + u.ELO_CM + " (#" + u.POS_CM + ")");
		}
		ExecCodeUI(new MainGamePanel.ExecCode() {
			public void Exec() {
				showRows(getTavlaString(R.string.id_elo_rating_), rows);
			}
		});
	}

	/**
	 * Both friends' stats of one game; friend_ind is the friend's side (1 or 2).
	 */
	public void show_friendship_status(FireFriendShip f, int vid) {
		FireFriendShip.GameStats g = f.gamestats.get(vid);
		// When the friend is side 1, this player's stats are the u2 fields and the friend's the u1
		// fields, and the other way round.
		boolean friendFirst = f.friend_ind == 1;
		ArrayList<String> rows = new ArrayList<>();
		rows.add(getTavlaString(R.string.id_Total_games) + ": " + g.tc);
		rows.add(getTavlaString(R.string.id_You) + ": " + statsRow(friendFirst ? g.u2w : g.u1w, friendFirst ? g.u2gw : g.u1gw, friendFirst ? g.u2bgw : g.u1bgw, friendFirst ? g.u2p : g.u1p));
		rows.add(f.friend_name + ": " + statsRow(friendFirst ? g.u1w : g.u2w, friendFirst ? g.u1gw : g.u2gw, friendFirst ? g.u1bgw : g.u2bgw, friendFirst ? g.u1p : g.u2p));
		showRows(f.friend_name + "<br>" + MainGamePanel.vid_game_names.get(vid), rows);
	}

	private String statsRow(long wins, long gammons, long backgammons, long points) {
		return getTavlaString(R.string.id_Total_Wins) + " " + wins + ", gammon " + gammons + ", backgammon " + backgammons + ", points " + points;
	}

	public void ShowWait(final String text) {
		ExecCodeUI(new MainGamePanel.ExecCode() {
			public void Exec() {
				// Only one wait dialog exists at a time; a second ShowWait does nothing until
				// HideWait has run.
				if (wait_dialog != null) return;
				wait_dialog = messageDialog("", text, null, false, null);
				wait_dialog.show();
			}
		});
	}

	public void HideWait() {
		ExecCodeUI(new MainGamePanel.ExecCode() {
			public void Exec() {
				if (wait_dialog != null) wait_dialog.dismiss();
				// Cleared even when no dialog is shown, so the next ShowWait can show one.
				wait_dialog = null;
			}
		});
	}

	public boolean canLoadAds() {
		// Both the consent state and the click counter must allow it: after 3 counted clicks
		// AdsClicks is 3 and no more ads load.
		return UserMessagingPlatform.getConsentInformation(this).canRequestAds()
				&& SharedPref.instance().getValue("AdsClicks", 0) < MAX_ADS_CLICKS;
	}

	public void AdsClicked() {
		// The count is kept in SharedPref, so it lasts across app starts.
		SharedPref.instance().setValue("AdsClicks", SharedPref.instance().getValue("AdsClicks", 0) + 1);
	}

	private void LoadInterstitial() {
		InterstitialAd.load(this, "interstitial", new InterstitialAdLoadCallback() {
			@Override
			public void onAdLoaded(InterstitialAd ad) {
				// A failed load also reaches loaded(), so the load time and try_toload_ad are
				// reset either way; interstitial stays null on failure.
				interstitial = ad;
				loaded();
			}

			@Override
			public void onAdFailedToLoad(String error) {
				interstitial = null;
				loaded();
			}

			private void loaded() {
				// Both values change under interstitial_lock, so a reader holding the lock sees
				// them together.
				synchronized (interstitial_lock) {
					interstitial_last_load_time = System.currentTimeMillis();
					MainThread.try_toload_ad = false;
				}
			}
		});
	}
}
