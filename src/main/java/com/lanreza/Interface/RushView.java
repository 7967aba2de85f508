/*
 * Runs the move countdown used in rush play on a java.util.Timer that adds 20 ms to Segment on
 * each tick. When Segment passes sec seconds, the timer stops and the board's RushEnd is called.
 * Start sets the limit from the dice or the online timers. Pause saves the elapsed time into
 * OLDSegment1. Resume continues from that saved value. Stop cancels the timer and hides the
 * countdown. Ticks and RushEnd run on the Timer's background thread.
 */
package com.lanreza.Interface;

import android.content.Context;

import com.lanreza.FirebaseMultiplayer.FireRealtimeMultiplayer;
import com.lanreza.MainGamePanel;
import com.lanreza.TavlaActivity;

import java.util.Timer;
import java.util.TimerTask;

public class RushView {

    private TavlaActivity act=null;
    public Timer myTimer;
    public long Segment=0;
    public long OLDSegment1=0;
    public long OLDSegment2=0;
    public int sec=0;
    public int ScreenWidth=0;
    public boolean Visible=false;

    public RushView(Context c) {
        Init(c);
    }

    public void Init(Context c) {
        act = (TavlaActivity) c;
        // Stored in scaled screen units, 100 design units times the width factor.
        ScreenWidth =(int)(100 * MainGamePanel.koef_width);
    }

    public void Start() {
        // Doubles allow two more seconds: with rush_mode 2, a roll of 3 and 5 gives 6 seconds and
        // a roll of 4 and 4 gives 8.
        if (act.board.GetActiveGame().roll_dice[0]!=act.board.GetActiveGame().roll_dice[1]) sec=8- act.board.rush_mode;
        else sec=10- act.board.rush_mode;

        if (MainGamePanel.online==1) {
            // Online play uses the larger of the two timeouts, cut by 20% and truncated for player
            // 1: 30 and 25 give 30, then 24.
            sec=Math.max((int) TavlaActivity.online_timer, (int) FireRealtimeMultiplayer.OP_TIME);
            if ( act.board.GetActiveGame().current_player==1) sec=(int)(sec*0.8);
        }

        Segment = 0;
        OLDSegment1 = 0;
        OLDSegment2 = 0;
        Visible = true;

        // Any running timer is cancelled first, so only one countdown ticks at a time.
        if (myTimer != null) {
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
        }

        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first tick runs at once, so with sec 6 Segment first exceeds 6000 on the
                // 301st tick, at 6020.
                Segment += 20;
                if (Segment > sec*1000) {
                    myTimer.cancel();
                    myTimer.purge();
                    if (Visible) act.board.RushEnd();
                }
            }
        }, 0, 20);

    }

    /**
     * Zeroes the elapsed time without touching the timer, so a running countdown starts over from
     * zero.
     */
    public void Reset() {
        Segment = 0;
        OLDSegment1 = 0;
        OLDSegment2 = 0;
        Visible = true;
    }

    public void Pause() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer.purge();
        }
        OLDSegment1 = Segment;
        OLDSegment2 = 0;
    }

    public void Resume() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer.purge();
        }
        myTimer = new Timer();
        // Together with the immediate first tick, a resumed countdown continues 40 ms past the
        // paused value.
        Segment = OLDSegment1 + OLDSegment2 + 20;
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Segment += 20;
                if (Segment > sec*1000) {
                    myTimer.cancel();
                    myTimer.purge();
                    if (act!=null) act.board.RushEnd();
                }
            }
        }, 0, 20);
    }

    public void Stop() {
        try {
            if (myTimer != null) {
                myTimer.cancel();
                myTimer.purge();
            }
        } catch (Exception e) {
        }
        Visible = false;
        Segment = 0;
        OLDSegment1 = 0;
        OLDSegment2 = 0;
    }

}
