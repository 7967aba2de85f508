/*
 * Keeps one process-wide SQLiteDatabase handle on the file named by DatabaseHelper. The handle is
 * opened, created and versioned here rather than through SQLiteOpenHelper. getInstance builds the
 * manager lazily from the helper. openDatabase returns the open handle, or reopens it under a lock
 * on the helper. execSQL and openSelect route through openDatabase and report failures to
 * TavlaActivity.RegisterDBException instead of throwing. After closeDatabaseReal, the next
 * openDatabase call opens the file again.
 */
package com.lanreza;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DatabaseManager {

    private static int mOpenCounter;

    /**
     * Volatile, so the unlocked null check in getInstance sees a fully built manager.
     */
    private static volatile DatabaseManager instance;
    private static DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;

    /**
     * The check here is unlocked, and initializeInstance repeats it under a lock, so racing
     * threads still build one manager. The first call needs TavlaActivity.getInstance to supply a
     * context.
     */
    public static DatabaseManager getInstance() {
        if(instance==null) {
            initializeInstance(DatabaseHelper.getInstance(TavlaActivity.getInstance()));
        }
        return instance;
    }


    /**
     * Once an instance exists, any later helper passed in is ignored.
     */
    public static synchronized void initializeInstance(DatabaseHelper helper) {
        if (instance == null) {
            mOpenCounter=0;
            DatabaseManager.mDatabaseHelper = helper;
            instance = new DatabaseManager();
        }
    }


    /**
     * Closes the handle that every caller shares, without counting who still uses it.
     */
    public void closeDatabaseReal() {
        synchronized(this) {
            if (mDatabase != null && mDatabase.isOpen())
                mDatabase.close();
        }
    }

    /**
     * Errors are reported and swallowed, so the caller gets no sign that the statement failed.
     */
    public void execSQL(String sql) {
        try {
            openDatabase().execSQL(sql);
        }
        catch (Exception ex) {
            TavlaActivity.RegisterDBException(ex,"execSQL",sql,null);
        }
    }

    public SQLiteDatabase openDatabase() {
        // This fast path takes no lock, and it covers every call after the first open.
        if(mDatabase != null && mDatabase.isOpen()) {
            return  mDatabase;
        }
        if (mOpenCounter==1 || mDatabase == null || mDatabase != null && !mDatabase.isOpen()) {
            synchronized (mDatabaseHelper) {
                // Another thread may have opened it while this one waited for the lock.
                if (mDatabase != null && mDatabase.isOpen()) return mDatabase;

                // Whether the file exists decides between building a new database and opening and
                // upgrading an old one.
                File f = new File(mDatabaseHelper.getDatabaseName());

                // A new file gets onCreate and then an upgrade from 1, all in one transaction. If
                // something throws, the transaction rolls back, no version is stored and the handle
                // is closed and the new file deleted, so the next call sets it up again.
                if (f.exists() == false) {
                    // Δεν υπάρχει δημιουργεί
                    mDatabase = SQLiteDatabase.openDatabase(mDatabaseHelper.getDatabaseName(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    mDatabase.beginTransaction();
                    try {
                        mDatabaseHelper.onCreate(mDatabase);
                        mDatabase.setVersion(1);
                        // Starting from 1 reruns every upgrade step on the fresh tables. The IF
                        // NOT EXISTS creates do nothing there, and onUpgrade catches the
                        // duplicate-column ALTER.
                        mDatabaseHelper.onUpgrade(mDatabase, 1, mDatabaseHelper.DATABASE_VERSION);
                        mDatabase.setVersion(mDatabaseHelper.DATABASE_VERSION);
                        mDatabase.setTransactionSuccessful();
                    } finally {
                        mDatabase.endTransaction();
                        if (mDatabase.getVersion() != DatabaseHelper.DATABASE_VERSION) { mDatabase.close(); SQLiteDatabase.deleteDatabase(f); }
                    }
                } else {
                    try {
                        // Without CREATE_IF_NECESSARY this opens read-write only if the file can
                        // be opened. On failure the retry below adds CREATE_IF_NECESSARY.
                        mDatabase = SQLiteDatabase.openDatabase(mDatabaseHelper.getDatabaseName(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    } catch (Exception ex) {
                        mDatabase = SQLiteDatabase.openDatabase(mDatabaseHelper.getDatabaseName(), null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                    }

                    int db_version = mDatabase.getVersion();
                    if (db_version != DatabaseHelper.DATABASE_VERSION) {
                        mDatabase.beginTransaction();
                        try {
                            // A file at version 4 runs onUpgrade(4, 6) and is stamped 6. A file
                            // above 6 skips onUpgrade but is still stamped 6 with its schema
                            // unchanged.
                            if (db_version < DatabaseHelper.DATABASE_VERSION) {
                                mDatabaseHelper.onUpgrade(mDatabase, db_version, DatabaseHelper.DATABASE_VERSION);
                            }
                            mDatabase.setVersion(DatabaseHelper.DATABASE_VERSION);
                            mDatabase.setTransactionSuccessful();
                        } finally {
                            mDatabase.endTransaction();
                            // A failed upgrade closes the handle, so the next call upgrades again.
                            if (mDatabase.getVersion() != DatabaseHelper.DATABASE_VERSION) mDatabase.close();
                        }
                    }
                }
                return mDatabase;
            }
        }
        return mDatabase;
    }

    public Cursor openSelect(String sql) {
        try {
            // The caller owns the returned cursor and must close it. It must also handle the null
            // returned on failure.
            return openDatabase().rawQuery(sql, null);
        }
        catch (Exception ex) {
            TavlaActivity.RegisterDBException(ex,"openSelect",sql,null);
            return null;
        }
    }

}
