/*
 * Holds a single shared wrapper around the SharedPreferences file "opt_dat". instance(Context)
 * must run once before instance(), which returns null until then. All setters write through one
 * shared Editor and apply at once, unless startTransaction has been called. In that case the
 * writes stay pending until endTransaction applies them together.
 */
package com.lanreza.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    Context context;
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;
    private boolean inTransaction = false;
    static SharedPref _instance = null;

    public static SharedPref instance() {
        if (_instance == null) return null;
        return _instance;
    }

    /**
     * Only the first context passed is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static SharedPref instance(Context context) {
        if (_instance == null) {
            _instance = new SharedPref();
            _instance.configSessionUtils(context);
        }
        return _instance;
    }

    public boolean contains(String key) {
        return this.sharedPref.contains(key);
    }

    public void configSessionUtils(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE.
        this.sharedPref = this.context.getSharedPreferences("opt_dat", 0);
        // One editor is reused for every write, so pending changes from all callers share it.
        this.sharedPrefEditor = this.sharedPref.edit();
    }

    /**
     * Applies every put or remove made since startTransaction in one call.
     */
    public void endTransaction() {
        this.inTransaction = false;
        this.sharedPrefEditor.apply();
    }

    public String getValue(String key, String defValue) {
        return this.sharedPref.getString(key, defValue);
    }

    public int getValue(String key, int defValue) {
        return this.sharedPref.getInt(key, defValue);
    }

    public long getValuelong(String key, long defValue) {
        return this.sharedPref.getLong(key, defValue);
    }

    /**
     * defValue must be non-null because it is unboxed.
     */
    public Boolean getValue(String key, Boolean defValue) {
        return this.sharedPref.getBoolean(key, defValue);
    }

    public void removeValue(String key) {
        this.sharedPrefEditor.remove(key);

        // Outside a transaction every removal is applied at once.
        if (!this.inTransaction) {
            this.sharedPrefEditor.apply();
        }
    }

    public void setValue(String key, String value) {
        this.sharedPrefEditor.putString(key, value);
        if (!this.inTransaction) {
            this.sharedPrefEditor.apply();
        }
    }

    public void setValue(String key, int value) {
        this.sharedPrefEditor.putInt(key, value);
        if (!this.inTransaction) this.sharedPrefEditor.apply();
    }

    public void setValue(String key, long value) {
        this.sharedPrefEditor.putLong(key, value);

        if (!this.inTransaction) this.sharedPrefEditor.apply();
    }

    public void setValue(String key, Boolean value) {
        this.sharedPrefEditor.putBoolean(key, value);
        if (!this.inTransaction) this.sharedPrefEditor.apply();
    }

    /**
     * Until endTransaction, getValue still returns the old values, because edits in a pending
     * Editor are not visible to reads.
     */
    public void startTransaction() {
        this.inTransaction = true;
    }
}
