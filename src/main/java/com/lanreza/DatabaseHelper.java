/*
 * Sets up the app's SQLite schema and brings older files up to date. getInstance builds one shared
 * helper whose file path is the files directory plus "/tavla.db". onCreate creates the game
 * statistics, daily, achievement and message tables, and onUpgrade adds missing tables and patches
 * columns and totals. DatabaseManager calls both methods directly on its own handle, so they must
 * work on a plain SQLiteDatabase and tolerate tables that already exist. Each group of statements
 * has its own try with a swallowed catch, so one failing group does not stop the later ones.
 */
package com.lanreza;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Stays empty until getInstance sets it to the app's files directory.
     */
    public static String DB_PATH="";
    /**
     * The leading slash lets getInstance append this directly to DB_PATH.
     */
    public static String DB_NAME="/tavla.db";

    /**
     * Created once by getInstance and then reused for the life of the process.
     */
    private static DatabaseHelper mInstance = null;

    public final Context ctx;

    // Database Version
    public static final int DATABASE_VERSION = 6;

    /**
     * A full path as the name makes getDatabaseName return that path, which DatabaseManager opens
     * directly.
     */
    public DatabaseHelper(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
        this.ctx=context;
    }

    /**
     * Only the first caller's context sets the path, and later contexts are ignored. The
     * application context is stored so that no activity is held.
     */
    public static synchronized DatabaseHelper getInstance(Context ctx) {
        if (mInstance == null) {
            DB_PATH =ctx.getFilesDir().getPath();
            mInstance = new DatabaseHelper(ctx.getApplicationContext(),DB_PATH+DB_NAME);
        }
        return mInstance;
    }

    /**
     * A null database is skipped silently, and no table is created.
     */
    public void onCreate(SQLiteDatabase db) {

		if(db!=null) {

            try {
				// One row per game, VID, year and month, so a second insert with the same four
				// values fails on the primary key.
				String query = "CREATE TABLE IF NOT EXISTS GAMESTATS (" +
						" GAME_ID INT NOT NULL, " +
						" VID SMALLINT NOT NULL,  " +
						" GAMEYEAR SMALLINT NOT NULL, " +
						" GAMEMONTH SMALLINT NOT NULL,  " +
						" BESTTIME BIGINT NOT NULL, " +
						" TOTALTIME BIGINT NOT NULL, " +
						" GAMESCOUNT INT NOT NULL, " +
						" WINS INTEGER NOT NULL, " +
						" GAMMONWINS INTEGER NOT NULL," +
						" MARSWINS INTEGER NOT NULL, " +
						" LOSES INTEGER NOT NULL, " +
						" TOTALPOINTS INTEGER NOT NULL, " +
						" PRIMARY KEY(GAME_ID,VID,GAMEYEAR,GAMEMONTH));";
				db.execSQL(query);
			} catch (Exception ex) {
            }

            try {
                // The counters default to 0, so an insert needs only the four date and index key
                // columns.
                String query="CREATE TABLE IF NOT EXISTS DAILY (DDAY INT NOT NULL , DMONTH INT NOT NULL , DYEAR INT NOT NULL , DGAMEINDEX INT NOT NULL , REG_WIN BIGINT DEFAULT 0, NO_UNDO_WIN BIGINT DEFAULT 0, RUSH_7 BIGINT DEFAULT 0, RUSH_5 BIGINT DEFAULT 0, GAMMON_WIN BIGINT DEFAULT 0, CONSTRAINT DAILYPK PRIMARY KEY (DDAY,DMONTH,DYEAR,DGAMEINDEX) );";

                db.execSQL(query);


            } catch (Exception ex) {
            }


            // These three tables share one try, so if the ACHIEV statement throws, both message
            // tables are skipped.
            try {

                String query=" CREATE TABLE IF NOT EXISTS ACHIEV(ACHIEV STRING PRIMARY KEY, DONE INT NOT NULL, GAMESCOUNT INT NOT NULL, WINS INTEGER NOT NULL, LOSES INTEGER NOT NULL);";
                db.execSQL(query);

                query=" CREATE TABLE IF NOT EXISTS MSG_HEAD(MSG_ID INT PRIMARY KEY, TYPE INT NOT NULL, OTHERPLAYER STRING NOT NULL);";
                db.execSQL(query);


                query=" CREATE TABLE IF NOT EXISTS MSG_TEXT(ID INT PRIMARY KEY, MSG_ID INT  NOT NULL, PLAYER STRING NOT NULL,MSG STRING  NOT NULL, date_time BIGINT not null);";
                db.execSQL(query);


            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        String query;
        // DATABASE_VERSION is 6 and DatabaseManager only upgrades from lower versions, so every
        // upgrade it starts enters this branch.
        if (oldVersion<7) {
            try {
                query = "CREATE TABLE IF NOT EXISTS DAILY (DDAY INT NOT NULL , DMONTH INT NOT NULL , DYEAR INT NOT NULL , DGAMEINDEX INT NOT NULL , REG_WIN BIGINT DEFAULT 0, NO_UNDO_WIN BIGINT DEFAULT 0, RUSH_7 BIGINT DEFAULT 0, RUSH_5 BIGINT DEFAULT 0, GAMMON_WIN BIGINT DEFAULT 0, CONSTRAINT DAILYPK PRIMARY KEY (DDAY,DMONTH,DYEAR,DGAMEINDEX) );";
                db.execSQL(query);
            } catch (Exception ex) {
            }

            try {
                // This fails when the column already exists, as it does in any DAILY table made by
                // the statement above, and the catch absorbs that.
                query = " alter TABLE DAILY add GAMMON_WIN BIGINT DEFAULT 0;";
                db.execSQL(query);
            } catch (Exception ex) {
                TavlaApplication.log("","");
            }

            try {
                // Replaces any NULL that was stored explicitly, so later sums over GAMMON_WIN do
                // not yield NULL.
                query = " update DAILY set GAMMON_WIN=0 where GAMMON_WIN is null";
                db.execSQL(query);
            } catch (Exception ex) {
                TavlaApplication.log("","");
            }


            try {
                query = "CREATE TABLE IF NOT EXISTS GAMESTATS (" +
                        " GAME_ID INT NOT NULL, " +
                        " VID SMALLINT NOT NULL,  " +
                        " GAMEYEAR SMALLINT NOT NULL, " +
                        " GAMEMONTH SMALLINT NOT NULL,  " +
                        " BESTTIME BIGINT NOT NULL, " +
                        " TOTALTIME BIGINT NOT NULL, " +
                        " GAMESCOUNT INT NOT NULL, " +
                        " WINS INTEGER NOT NULL, " +
                        " GAMMONWINS INTEGER NOT NULL," +
                        " MARSWINS INTEGER NOT NULL, " +
                        " LOSES INTEGER NOT NULL, " +
                        " TOTALPOINTS INTEGER NOT NULL, " +
                        " PRIMARY KEY(GAME_ID,VID,GAMEYEAR,GAMEMONTH));";
                db.execSQL(query);
            } catch (Exception ex) {
            }


            try {
                // This rebuilds the points for VID 1 rows only. For example, WINS=10, GAMMONWINS=2
                // and MARSWINS=1 gives 2*2 + 1*3 + (10-3) = 14.
                query = " update GAMESTATS set TOTALPOINTS=GAMMONWINS*2+MARSWINS*3+(WINS-(GAMMONWINS+MARSWINS)) where VID=1";
                db.execSQL(query);
            } catch (Exception ex) {
                TavlaApplication.log("","");
            }


        }
    }
}
