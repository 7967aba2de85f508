/*
 * Runs the game loop on its own thread. Each pass first exits if the panel now holds a different
 * thread. It then handles, under mObject, the head of the static massages queue to start or pause
 * the shared MediaPlayer. Holding the surface holder's lock, it calls the panel's Update and, when
 * conditions allow, DrawNow. Finally it sleeps to keep about a 50 ms frame and may ask the
 * activity to load an interstitial. setstate and the volatile state field drive the loop; CLOSED
 * ends it and releases the music player.
 */
package com.lanreza;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;

public class MainThread extends java.lang.Thread {

	private final MainGamePanel gamePanel;
	public final static int RUNNING = 1;
	public final static int CLOSED = 3;
	private static MediaPlayer player = null;
	/**
	 * Read by the loop on each pass and changed from other threads through setstate, hence
	 * volatile.
	 */
	public volatile int state = RUNNING;
	public final static int MSG_MUSICSTART = 1;
	public final static int MSG_MUSICSTOP = 2;
	public final static int MSG_STOPTHREAD = 3;
	public static final Object mObject = new Object();
	public volatile boolean Working = false;
	private long frames = 0;
	private long sleepTime = 0;
	private long beforeTime = 0;
	private long delay = 1000 / 30;
	private long cur_time = 0;
	/**
	 * Queue of MSG_ codes; DoJob looks only at the front entry, one per loop pass.
	 */
	public static ArrayList<Integer> massages = new ArrayList<Integer>();
	public static boolean stopingmusic = false;
	public static boolean try_toload_ad = false;

	public MainThread(MainGamePanel gamePanel) {
		this.gamePanel = gamePanel;
		//Name thread
		setName("GameThread");
		frames = 0;
	}

	/**
	 * Builds the player only while it is null, so once per StopMusic cycle; if creation throws,
	 * player stays null and DoJob skips it.
	 */
	private void CreateMusic() {
		if (player == null) {
			try {
				stopingmusic = false;
				player = MediaPlayer.create(gamePanel.act, R.raw.a);
				player.setLooping(true);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setVolume(1.0f, 1.0f);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Called from run with mObject held, so StopMusic cannot release the player while this uses
	 * it.
	 */
	private void DoJob() {
		if (massages.size() > 0) {
			int msg = massages.get(0);
			switch (msg) {
			case MSG_MUSICSTART:

				try {
					if (player != null && !player.isPlaying()) {
						player.start();
					}
				} catch (Exception ex) {
					TavlaApplication.log("", "");
				}

				if (massages.size() > 0)
					massages.remove(0);

				break;
			case MSG_MUSICSTOP:
				try {
					if (player != null && player.isPlaying()) {
						player.pause();
					}

				} catch (Exception ex) {
				}

				if (massages.size() > 0)
					massages.remove(0);
				break;
			}
		}

	}

	public static void StopMusic() {
		// mObject, which DoJob holds while it uses the player, keeps a second caller from releasing
		// the same player and DoJob from using a released one.
		synchronized (mObject) {
			try {
				// Nulling it lets CreateMusic build a new one.
				if (player != null && !stopingmusic) {
					stopingmusic = true;
					if (player.isPlaying())
						player.stop();
					player.release();
					player = null;
					stopingmusic = false;
				}
			} catch (Exception e) {
				stopingmusic = false;
			}
		}

	}

	@Override
	public void interrupt() {
		super.interrupt();

	}

	@Override
	public void run() {

		TavlaApplication.log("test-bug", "thread-start");
		sleepTime = 0l;
		beforeTime = 0;
		// Overrides the field's 1000/30 default, so each frame aims for 50 ms.
		delay = 50l;
		Working = false;
		cur_time = 0l;
		CreateMusic();
		// Starting at 5 lets drawing begin on the first pass whenever admob_interval is below 5.
		frames = 5l;
		while (state != CLOSED) {
			try {
				if (this != gamePanel.thread)
					return;

				synchronized (mObject) {
					try {
						DoJob();
					} catch (Throwable e) {
						massages.clear();
					}

				}
				if (state == CLOSED)
					return;

				synchronized (gamePanel.getHolder()) {
					beforeTime = System.currentTimeMillis();

					if (state == RUNNING
							&& (TavlaActivity.APP_STATE == 1
									|| TavlaActivity.APP_STATE == 2 || (MainGamePanel.online == 1 && gamePanel.current_screen == 2))) {
						Working = true;

						// Update is skipped while updating is already set.
						if (!gamePanel.updating) {
							TavlaApplication.log("test-bug", "call update");
							gamePanel.Update();
							gamePanel.updating = false;

						}

						if (state == CLOSED) {
							Working = false;
							return;
						}

						if (state == RUNNING && frames > gamePanel.admob_interval && gamePanel.candraw && MainGamePanel.surfaceCreated
								&& TavlaActivity.APP_STATE == 2
								&& (MainGamePanel.DrawIT > 0 || gamePanel.current_screen == 4 || gamePanel.current_screen == 5 || gamePanel.current_screen==2)) {

							TavlaApplication.log("test-bug", "call draw");
							gamePanel.DrawNow();
							// DrawIT counts pending redraws and each draw uses one, while screens
							// 4, 5 and 2 draw regardless of it.
							if (MainGamePanel.DrawIT > 0)
								MainGamePanel.DrawIT--;
						}

						frames++;
						Working = false;
						// For example, 12 ms of work gives 38 ms of sleep, while 60 ms gives -10
						// and the loop sleeps 5 ms instead; when this branch is skipped, the
						// previous value is reused.
						sleepTime = delay - (System.currentTimeMillis() - beforeTime);

					}
				}

			} catch (Throwable e) {
				// Clears the touch coordinates and the updating flag so a failed pass does not
				// block Update on the next one.
				gamePanel.coord_x = 0;
				gamePanel.coord_y = 0;
				gamePanel.updating = false;
				TavlaActivity.RegisterException(e, "", "Thread Exception", gamePanel.GetActiveGame().current_game, gamePanel);

				TavlaApplication.log("", "");
			}

			if (this != gamePanel.thread)
				return;

			try {
				if (state == RUNNING) {
					TavlaApplication.log("Tavla-sleeptime", sleepTime + "");

					if (sleepTime > 0) {
						sleep(sleepTime);
					} else {
						sleep(5l);
					}
					// try_toload_ad is set once a load is requested, so later passes skip the
					// request. A request also needs a recorded last-load time of at least 0 and
					// more than loadinterstitial_interval ms since then.
					if (!try_toload_ad) {
						cur_time = System.currentTimeMillis();
						if (TavlaActivity.interstitial_last_load_time > -1l && (cur_time - TavlaActivity.interstitial_last_load_time) > TavlaActivity.loadinterstitial_interval) {
							synchronized (TavlaActivity.interstitial_lock) {

								if (gamePanel.act.canLoadAds()) {
									try_toload_ad = true;
									gamePanel.act.LoadInterstitial_handler.sendEmptyMessage(0);

								}
							}
						}
					}
				}
			} catch (Throwable e) {
				TavlaApplication.log("test-bug", e.getMessage());
			}

		}

		TavlaApplication.log("test-bug", "thread-end");
		// Reached only when the while condition sees CLOSED; the early returns leave the player
		// alone.
		StopMusic();

	}

	/**
	 * Setting the current state again does nothing. Otherwise frames restarts at 0, so after
	 * RUNNING (interval 3) drawing waits until the fifth pass, when frames is 4. CLOSED releases
	 * the music before the loop notices the change.
	 */
	public void setstate(int statenew) {
		if (state == statenew)
			return;
		TavlaApplication.log("test-bug", "setstate-" + statenew);

		if (statenew == MainThread.RUNNING) {
			gamePanel.admob_interval = 3;
		}

		if (statenew == CLOSED) {
			MainThread.StopMusic();
		}

		state = statenew;
		frames = 0;
	}

}
