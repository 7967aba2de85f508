/*
 * Draws the game board and turns touches into board coordinates. Touches arrive on the UI thread
 * in onTouchEvent and wait in TouchEvents, under that list's lock, until Update takes them on the
 * game thread and converts them to design units. Fast messages live in two parallel static lists
 * under the fast_messages lock: ShowFastMessage adds to them, Update drops the expired ones and
 * DrawNow reads a copy. Any change sets the static DrawIT to ask for a new frame. The surface
 * callbacks start and stop MainThread, and the online methods talk to the opponent through
 * FireRealtimeMultiplayer.currentFB.
 */
package com.lanreza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanreza.FirebaseMultiplayer.FireRealtimeMultiplayer;
import com.lanreza.Interface.RushView;
import com.lanreza.util.BitmapLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The board. Sizes are in design units of an 800 x 480 screen, scaled by koef_width and
 * koef_height. The game thread calls Update and DrawNow; DrawNow draws into frame, which is then
 * posted to the surface.
 */
public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * A callback with no arguments and no result; TavlaActivity passes these to dialogs and to
	 * ExecCodeUI to run code later on the UI thread.
	 */
	public interface ExecCode {
		void Exec();
	}

	/**
	 * The opponent of the last online game.
	 */
	public static class OnlineOpponent {
		public String id = "";
		public String name = "";
		public String token = "";
		public String friendship_id = "";
		public Long game_ver = 0L;

		/**
		 * Resets every field to the value it starts with, so a cleared opponent cannot be told
		 * apart from a new one.
		 */
		public void clear() {
			id = "";
			name = "";
			token = "";
			friendship_id = "";
			game_ver = 0L;
		}
	}

	/**
	 * Pixels per design unit. TavlaActivity.onCreate sets them to screenWidth / 800 and
	 * screenHeight / 480, so a 1600 x 960 screen gives 2 and 2. They must be set before the
	 * constructor runs, because it inverts them and sizes the dice from them.
	 */
	public static float koef_width = 1, koef_height = 1;
	/**
	 * The longer and shorter screen sides, as set in onCreate; DrawNow falls back to them while
	 * the view has no size yet.
	 */
	public static int screenWidth = 800, screenHeight = 480;
	/**
	 * 1 while an online game runs; RushShow, RushEnd, show_timer and DrawNow act only when it is
	 * 1.
	 */
	public static int online = 0;
	/**
	 * Redraw request. This file sets it to 2 after a change on the board and to 4 after a game
	 * start or a surface change; it is static so that static methods such as ShowFastMessage can
	 * set it too.
	 */
	public static int DrawIT = 0;
	public static boolean surfaceCreated = false;
	public static int sheme = 0;
	/**
	 * Equals the number of name ids in the constructor; TavlaActivity uses it to bound friendship
	 * stats and incoming game types.
	 */
	public static final int game_count = 23;
	/**
	 * Indexed by game type. The constructor fills it under its own lock and clears it first, so
	 * building a second panel does not add the names twice.
	 */
	public static final List<String> vid_game_names = new ArrayList<>();

	/**
	 * Short messages drawn over the board until their time (ms) has passed.
	 */
	private static final ArrayList<String> fast_messages = new ArrayList<>();
	/**
	 * Entry i is the expiry time in ms of fast_messages entry i; both lists change only together,
	 * under the fast_messages lock.
	 */
	private static final ArrayList<Long> fast_messages_until = new ArrayList<>();

	public final TavlaActivity act;
	public MainThread thread = null;
	public int current_screen = 0;
	public boolean updating = false;
	public boolean candraw = true;
	public int admob_interval = 3;
	public int coord_x = 0, coord_y = 0;
	/**
	 * Written by onTouchEvent on the UI thread and emptied by Update on the game thread; each
	 * access holds the list's own monitor.
	 */
	public final List<_TouchEvent> TouchEvents = new ArrayList<>();

	public Typeface font = Typeface.DEFAULT_BOLD;
	public Typeface symbolfont = Typeface.MONOSPACE;
	public int fill_font = Color.WHITE;
	public int fg_font = Color.BLACK;
	public int text_font = Color.WHITE;
	public int font_index = 0;
	/**
	 * Points added to a text size for each font_index: with font_index 1, size 22 becomes (22 + 3)
	 * * koef_width.
	 */
	public final int[] font_size = {0, 3, 6};
	public final float[] font_stroke = {1.0f, 0.8f, 0.6f};
	/**
	 * One letter per LocaleHelper locale, whose height sets the height of a text line.
	 */
	public final String[] locale_height_letter = {"H", "\u0411", "\u0411", "H", "H", "H", "\u03a9", "H", "H", "H", "\u0639", "H", "\u0411", "\u0411"};
	/**
	 * Design units per pixel. They are computed once in the constructor, so later changes to
	 * koef_width or koef_height do not reach them.
	 */
	public float koef_width_reverse = 1, koef_height_reverse = 1;

	public Bitmap bg_diag = null;
	public Bitmap btn = null;
	/**
	 * Indexed by face value 1 to 6; the constructor's loop never fills index 0.
	 */
	public final Bitmap[] dices_bmp = new Bitmap[7];
	public int dice_choose = 0;
	public Bitmap opponent_country_flag = null;
	/**
	 * The last frame DrawNow made; the surface shows a copy of it.
	 */
	public Bitmap frame = null;

	public int global_vid_game = 0;
	public int year, month;
	public int rush_mode = 0;
	public int isDialogShown = 0;
	public boolean send_request_from_screen_3 = false;
	public String opponent_name = "";
	public final OnlineOpponent last_opponent = new OnlineOpponent();
	public int bluetooth_lan_status = -1;
	public int lan_multi = 0;

	/**
	 * startOnlineGame replaces this object with a new game; GetActiveGame always returns the
	 * current one.
	 */
	private GameClass active_game = new GameClass();
	public final RushView rush;
	/**
	 * Shared by all drawing in DrawNow, which changes its colour, typeface and size as it goes.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MainGamePanel(TavlaActivity context) {
		super(context);
		act = context;
		getHolder().addCallback(this);
		setFocusable(true);
		// Calendar.MONTH counts from 0, so 1 is added to make January 1.
		Calendar c = Calendar.getInstance();
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		koef_width_reverse = 1 / koef_width;
		koef_height_reverse = 1 / koef_height;
		int[] names = {R.string.id_Backgammon, R.string.id_Gul_Bara, R.string.id_Plakoto__Tapa, R.string.id_Narde,
				R.string.id_Nackgammon, R.string.id_BG_to_lose, R.string.id_Tavla, R.string.id_RaceBackgammon,
				R.string.id_AceyDeucey, R.string.id_Fevga, R.string.id_tawla31, R.string.id_Moultezim, R.string.id_Gioul,
				R.string.id_pin_game, R.string.id_plakotoexpress, R.string.id_plakoto2, R.string.id_shesh_besh,
				R.string.id_game_old_english, R.string.id_hyperbackgammon, R.string.id_dutchbackgammon,
				R.string.id_narde61, R.string.id_snake, R.string.id_KHACHAPURI};
		// Filled from string resources, so the names follow the app's current language.
		synchronized (vid_game_names) {
			vid_game_names.clear();
			for (int id : names) vid_game_names.add(context.getString(id));
		}
		bg_diag = loadresource("bg_diag.png", false);
		btn = loadresource("btn.webp", true);
		for (int i = 1; i <= 6; i++) dices_bmp[i] = loaddice(i, dice_choose, context, 0);
		rush = new RushView(context);
	}

	public Bitmap loadresource(String asset, boolean dithering) {
		return BitmapLoader.load(act, asset, null, dithering);
	}

	/**
	 * A die face (1 to 6) at 60 design units; style picks the dice set, of which one ships.
	 */
	public static Bitmap loaddice(int face, int style, TavlaActivity act, int scale) {
		// With koef_width 2 and scale 0, Math.max(1, scale) makes the factor 1 and the bitmap 120
		// x 120 px.
		int size = (int) (60 * koef_width * Math.max(1, scale));
		return BitmapLoader.load(act, "dice" + face + ".png", new Rect(0, 0, size, size), false);
	}

	public static void ShowFastMessage(String text, int seconds) {
		synchronized (fast_messages) {
			fast_messages.add(text);
			// Every second asked for shows the message for 3 s: seconds 2 keeps it 6000 ms, and 0
			// or a negative value still keeps it 3000 ms.
			fast_messages_until.add(System.currentTimeMillis() + 3000L * Math.max(1, seconds));
		}
		DrawIT = 2;
	}

	public static List<String> getFastMessages() {
		synchronized (fast_messages) {
			// Returns a copy, so DrawNow can iterate without the lock while Update removes
			// entries.
			return new ArrayList<>(fast_messages);
		}
	}

	public GameClass GetActiveGame() {
		return active_game;
	}

	public void setOnline(int value) {
		online = value;
	}

	/**
	 * Starts an online game of type vg: the server moves first and the rush timer starts.
	 */
	public void startOnlineGame(int vg) {
		GameClass g = new GameClass();
		g.vid_game = vg;
		g.GameType = vg;
		// With no connection the game counts as the client's, so player 2 moves first.
		boolean server = FireRealtimeMultiplayer.currentFB != null && FireRealtimeMultiplayer.currentFB.isServer();
		g.current_player = server ? 1 : 2;
		// online and current_screen must be set before RushShow, which starts the rush timer only
		// when online is 1 and current_screen is 2.
		active_game = g;
		global_vid_game = vg;
		FireRealtimeMultiplayer.GameIsFinished = false;
		setOnline(1);
		current_screen = 2;
		RushShow();
		DrawIT = 4;
	}

	/**
	 * Ends this side's turn; online the opponent moves next.
	 */
	public void done_player(boolean online_turn) {
		// An online turn always passes to player 2, the opponent; offline the turn alternates, 1
		// becomes 2 and 2 becomes 1.
		GetActiveGame().current_player = online_turn ? 2 : (GetActiveGame().current_player == 1 ? 2 : 1);
		DrawIT = 2;
	}

	public void RushShow() {
		if (online == 1 && current_screen == 2) rush.Start();
	}

	/**
	 * The rush time is over: on this side's turn the turn is handed over; on the opponent's turn
	 * the opponent is checked for having gone offline.
	 */
	public void RushEnd() {
		// The timer stops in every case, even when no online game is on screen.
		rush.Stop();
		if (online != 1 || current_screen != 2) return;
		if (GetActiveGame().current_player == 1) {
			// Sends the string that ReadOnlineData on the other device answers by making its own
			// player 1 the mover; current_player is not changed here.
			SendData("2,5,00,00", false, false);
		} else if (GetActiveGame().current_player == 2 && FireRealtimeMultiplayer.currentFB != null) {
			FireRealtimeMultiplayer.currentFB.CheckOponentStatus();
		}
	}

	public void show_timer() {
		if (online == 1 && current_screen == 2) rush.Visible = true;
		DrawIT = 2;
	}

	/**
	 * Sends data to the online opponent; a chat message is stored when store is set, and redraw
	 * asks for a new frame.
	 */
	public void SendData(String data, boolean store, boolean redraw) {
		// Without a connection nothing is sent, no chat is stored and no redraw is asked for.
		if (FireRealtimeMultiplayer.currentFB == null) return;
		FireRealtimeMultiplayer.currentFB.SendData(data);
		// The "###:" prefix marks a chat line; substring(4) stores the text without it.
		if (store && data.startsWith("###:")) act.storeChat(true, data.substring(4));
		if (redraw) DrawIT = 2;
	}

	public void play_sound() {
		AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		if (am != null) am.playSoundEffect(AudioManager.FX_KEY_CLICK);
	}

	public float calctextsize(int size) {
		// With font_index 0, size 22 and koef_width 1.5 this gives (22 + 0) * 1.5 = 33 px.
		return (size + font_size[font_index]) * koef_width;
	}

	public void settextsize(Paint p, int size) {
		p.setTextSize(calctextsize(size));
	}

	public void DrawText(Canvas canvas, String text, int x, int y, Paint p) {
		// Design-unit positions become pixels, so callers pass the same numbers on every screen
		// size.
		canvas.drawText(text, x * koef_width, y * koef_height, p);
	}

	/**
	 * Returns true at the first Cyrillic character and false for an empty string.
	 */
	public boolean isCyrillicString(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.UnicodeBlock.of(s.charAt(i)) == Character.UnicodeBlock.CYRILLIC) return true;
		}
		return false;
	}

	public void shareTextUrl(String subject, String text, String title) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, subject);
		share.putExtra(Intent.EXTRA_TEXT, text);
		act.startActivity(Intent.createChooser(share, title));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true takes every event, so the view keeps getting the rest of a gesture after
		// its first touch.
		synchronized (TouchEvents) {
			// Stores the screen shown at the moment of the touch together with the event.
			TouchEvents.add(new _TouchEvent(current_screen, event));
		}
		return true;
	}

	/**
	 * One game-loop step: takes the touches and drops the messages whose time is over.
	 */
	public void Update() {
		updating = true;
		synchronized (TouchEvents) {
			while (!TouchEvents.isEmpty()) {
				_TouchEvent e = TouchEvents.remove(0);
				// With koef_width 2, a touch at x 300 px sets coord_x to 150 design units.
				coord_x = (int) (e.eventX * koef_width_reverse);
				coord_y = (int) (e.eventY * koef_height_reverse);
				DrawIT = 2;
			}
		}
		long now = System.currentTimeMillis();
		synchronized (fast_messages) {
			// Walks backwards so that removing entry i does not shift entries still to be checked.
			for (int i = fast_messages.size() - 1; i >= 0; i--) {
				if (fast_messages_until.get(i) < now) {
					fast_messages.remove(i);
					fast_messages_until.remove(i);
					DrawIT = 2;
				}
			}
		}
	}

	/**
	 * Draws the board: its frame and points with the checkers of the active game, the online
	 * opponent's name and flag, the rush bar and the fast messages.
	 */
	public void DrawNow() {
		// getWidth is 0 before layout, so the screen size is used instead; Math.max(1, …) keeps
		// Bitmap.createBitmap from getting a zero size.
		int w = Math.max(1, getWidth() > 0 ? getWidth() : screenWidth);
		int h = Math.max(1, getHeight() > 0 ? getHeight() : screenHeight);
		// The frame bitmap is reused and made again only when the view size changes.
		if (frame == null || frame.getWidth() != w || frame.getHeight() != h) {
			frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		}
		Canvas c = new Canvas(frame);
		c.drawColor(Color.rgb(20, 70, 40));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(110, 70, 35));
		// The board takes design units 0 to 600; the 200 units to its right hold the opponent's
		// name, the flag and the rush bar.
		c.drawRect(0, 0, 600 * koef_width, 480 * koef_height, paint);
		paint.setColor(Color.rgb(225, 200, 150));
		c.drawRect(10 * koef_width, 10 * koef_height, 590 * koef_width, 470 * koef_height, paint);
		// One row per point: column 1 is the owner (1 draws white checkers), column 2 the number
		// of checkers, column 3 the left x and column 4 a y whose value above 240 puts the point
		// in the bottom half.
		int[][] field = GetActiveGame().current_game;
		float pw = 40 * koef_width;
		for (int i = 0; i < 24; i++) {
			// A bottom point rises from y 470 to its tip at 270; a top point hangs from y 10 to
			// its tip at 210.
			float x = field[i][3] * koef_width, base = field[i][4] > 240 ? 470 * koef_height : 10 * koef_height;
			float tip = field[i][4] > 240 ? 270 * koef_height : 210 * koef_height;
			Path p = new Path();
			p.moveTo(x, base);
			p.lineTo(x + pw, base);
			p.lineTo(x + pw / 2, tip);
			p.close();
			paint.setColor(i % 2 == 0 ? Color.rgb(150, 40, 30) : Color.rgb(60, 60, 60));
			c.drawPath(p, paint);
			// Checkers stack away from the edge, upwards for bottom points. With koef_width 1, pw
			// is 40 and r about 18.2, so checker k sits 18.2 + 36.4 * k px from the base.
			float r = pw / 2.2f, dir = field[i][4] > 240 ? -1 : 1;
			// At most five checkers are drawn, however many the point holds.
			for (int k = 0; k < Math.min(field[i][2], 5); k++) {
				paint.setColor(field[i][1] == 1 ? Color.WHITE : Color.BLACK);
				c.drawCircle(x + pw / 2, base + dir * (r + 2 * r * k), r, paint);
			}
		}
		paint.setColor(fill_font);
		paint.setTypeface(font);
		settextsize(paint, 22);
		if (online == 1 && opponent_name != null && !opponent_name.isEmpty()) {
			DrawText(c, opponent_name, 620, 40, paint);
			Bitmap flag = opponent_country_flag;
			// A recycled bitmap cannot be drawn, so a flag that is missing or recycled is skipped.
			if (flag != null && !flag.isRecycled()) {
				c.drawBitmap(flag, null, new Rect((int) (620 * koef_width), (int) (55 * koef_height), (int) (684 * koef_width), (int) (98 * koef_height)), null);
			}
		}
		if (rush.Visible && rush.sec > 0) {
			// The share of the move time left: sec 60 and Segment 15000 give 0.75, a bar 120 units
			// wide; past the time it stays at 0.
			float left = Math.max(0, 1 - rush.Segment / (rush.sec * 1000f));
			paint.setColor(Color.rgb(240, 180, 40));
			c.drawRect(620 * koef_width, 440 * koef_height, (620 + 160 * left) * koef_width, 460 * koef_height, paint);
		}
		// Messages are drawn from y 200 down, 30 design units apart.
		int y = 200;
		for (String m : getFastMessages()) {
			paint.setColor(fill_font);
			DrawText(c, m, 40, y, paint);
			y += 30;
		}
		// lockCanvas gives null while the surface is not available; the frame is then kept but not
		// shown.
		Canvas surface = getHolder().lockCanvas();
		if (surface != null) {
			surface.drawBitmap(frame, 0, 0, null);
			getHolder().unlockCanvasAndPost(surface);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated = true;
		// The previous loop is told to close before a new one starts, so the board does not keep
		// two game threads.
		if (thread != null) thread.setstate(MainThread.CLOSED);
		thread = new MainThread(this);
		thread.start();
		DrawIT = 4;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		DrawIT = 4;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
		// No new thread starts here; surfaceCreated makes a fresh one when the surface returns.
		if (thread != null) thread.setstate(MainThread.CLOSED);
	}
}
