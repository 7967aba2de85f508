/*
 * Holds the whole mutable state of one game in public fields that game code reads and writes
 * directly. These cover the board layout, dice, recorded moves, per-player totals, hits and pieces
 * sent out, and daily-challenge data. The class is Serializable, so a game can be written and
 * restored with Java serialization. The two transient fields are left out and come back as null
 * and 0.
 */
package com.lanreza;

import com.lanreza.FirebaseMultiplayer.FireFriendShip;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GameClass implements Serializable {
	/**
	 * A fixed value keeps streams readable after recompiling. Changing it makes earlier streams
	 * fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 100000000L;
    public int vid_game=0;
    public boolean clear_win=false;
    public int gametype=0;
    public int winner=-1;
    public int points=0;
    public long total_time=-1;
    public int total_hit_fp=0;
    public int total_hit_sp=0;
    public int total_pins_fp=0;
    public int total_pins_sp=0;
    public int total_dice_fp=0;
    public int total_dice_sp=0;
    public int total_doubles_fp=0;
    public int total_doubles_sp=0;
    public int fp_points=0;
    public int sp_points=0;
    public int fp_totalmoves=0;
    public int sp_totalmoves=0;
    public int fp_wingames=0;
    public int sp_wingames=0;
    public int gammon_win=0;
    public int rollcount=0;
    public int doublecount=0;
    /**
     * The inner lists must be serializable, or writing this object throws
     * NotSerializableException.
     */
    public ArrayList<List<Integer>> Game_dices=new ArrayList<List<Integer>>();
	public int current_player=0;
	public long player_times[][]={{0,0},{0,0}};
	public int gulbara_dice[]={0,0,0,0};
	public int race_dice[]={0,0,0};
    /**
     * There are 30 rows of five ints. Column 0 numbers the first 24 rows 1 to 24, and the last six
     * rows are all zero. Column 1 is 1 on four rows and 2 on four rows, and column 2 sums to 15
     * over each of those two groups.
     */
    public int current_game[][]={{1,2,2,546,420},
            {2,0,0,504,420},
            {3,0,0,462,420},
            {4,0,0,419,420},
            {5,0,0,376,420},
            {6,1,5,333,420},
            {7,0,0,226,420},
            {8,1,3,181,420},
            {9,0,0,139,420},
            {10,0,0,97,420},
            {11,0,0,54,420},
            {12,2,5,10,420},
            {13,1,5,10,22},
            {14,0,0,54,22},
            {15,0,0,97,22},
            {16,0,0,139,22},
            {17,2,3,181,22},
            {18,0,0,226,22},
            {19,2,5,333,22},
            {20,0,0,376,22},
            {21,0,0,419,22},
            {22,0,0,462,22},
            {23,0,0,504,22},
            {24,1,2,546,22},
            {0,0,0,0,0},
            {0,0,0,0,0},
            {0,0,0,0,0},
            {0,0,0,0,0},
            {0,0,0,0,0},
            {0,0,0,0,0}};

    /**
     * Final fixes the array reference only, so the four elements can still be changed.
     */
    public final int mooving_pool[]={0,0,0,0};
	public final int roll_dice[]={0,0,0,0};
	final int roll_dice_old[]={0,0,0,0};
    public int roll_dice_left[]={0,0,0,0};
    public int numbermoves=0;
	public int remainmoves=0;

	public int moves[][]={{0,0,0,0},     //Αριθμός Κίνησης σε Ζάρι Από -> Σε
			             {0,0,0,0},
			             {0,0,0,0},
			             {0,0,0,0},
			             {0,0,0,0}};

    public int lastmoves[][]={{0,0,0,0},     //Αριθμός Κίνησης σε Ζάρι Από -> Σε
                             {0,0,0,0},
                             {0,0,0,0},
                             {0,0,0,0},
                             {0,0,0,0}};
    
    public int hit_fp=0; //Πόσες δέσμευσαν το F
	public int hit_sp=0; //Πόσες δέσμευσαν το S

    public int get_out_fp=0; //Πόσα Γύρισαν στο Out===3
    public int get_out_sp=0; //Πόσα γύρισαν στο Out===18
    public int get_out_pos[][]=new int[60][3];  //(Τρέχων Παίκτης,Φάση παιχνιδιού(0:Tavla,1:Πλάκωμα),θέση)

    /**
     * There are 18 entries, all starting at -1.
     */
    public int opponent_moves[]=new int[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    public int global_hm=-1;
    public int gamestage=0;
    public int[] DailyDate={0,0,0};
    public int[]  DailyData={0,0,0,0,0};
    public int DailyType=-1;
    public transient FireFriendShip friendship=null;
    public transient int GameType=0;
	
}
