package com.lanreza.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single instance over the "opt_dat" preferences file. instance() returns null until
 * instance(Context) has run once.
 */
public class SharedPref {
    Context context;
    SharedPreferences sharedPref;
    SharedPreferences.Editor sharedPrefEditor;
    /**
     * While this is true, setters only stage changes in the shared editor, and endTransaction
     * applies them all together.
     */
    private boolean inTransaction = false;
    static SharedPref _instance = null;

    public static SharedPref instance() {
        if (_instance == null) return null;
        return _instance;
    }

    public static SharedPref instance(Context paramContext) {
        if (_instance == null) {
            _instance = new SharedPref();
            _instance.configSessionUtils(paramContext);
        }
        return _instance;
    }

    public boolean contains(String paramString) {
        return this.sharedPref.contains(paramString);
    }

    public void configSessionUtils(Context paramContext) {
        this.context = paramContext;
        // Mode 0 is Context.MODE_PRIVATE.
        this.sharedPref = this.context.getSharedPreferences("opt_dat", 0);
        // One editor is reused for every write, so changes staged during a transaction accumulate
        // until the next apply.
        this.sharedPrefEditor = this.sharedPref.edit();
    }

    public void endTransaction() {
        this.inTransaction = false;
        // apply updates the in-memory preferences immediately and writes to disk asynchronously.
        this.sharedPrefEditor.apply();
    }

    public String getValue(String paramString1, String paramString2) {
        return this.sharedPref.getString(paramString1, paramString2);
    }

    public int getValue(String paramString, int paramInt) {
        return this.sharedPref.getInt(paramString, paramInt);
    }

    public long getValuelong(String paramString, long paramInt) {
        return this.sharedPref.getLong(paramString, paramInt);
    }

    /**
     * paramBoolean must be non-null because it is unboxed.
     */
    public Boolean getValue(String paramString, Boolean paramBoolean) {
        return Boolean.valueOf(this.sharedPref.getBoolean(paramString, paramBoolean.booleanValue()));
    }

    public void removeValue(String paramString) {
        this.sharedPrefEditor.remove(paramString);

        if (!this.inTransaction) {
            this.sharedPrefEditor.apply();
        }
    }

    public void setValue(String paramString1, String paramString2) {
        this.sharedPrefEditor.putString(paramString1, paramString2);
        if (!this.inTransaction) {
            this.sharedPrefEditor.apply();
        }
    }

    public void setValue(String paramString, int paramInt) {
        this.sharedPrefEditor.putInt(paramString, paramInt);
        if (!this.inTransaction) this.sharedPrefEditor.apply();
    }

    public void setValue(String paramString, long paramInt) {
        this.sharedPrefEditor.putLong(paramString, paramInt);

        if (!this.inTransaction) this.sharedPrefEditor.apply();
    }

    public void setValue(String paramString, Boolean paramBoolean) {
        this.sharedPrefEditor.putBoolean(paramString, paramBoolean.booleanValue());
        if (!this.inTransaction) this.sharedPrefEditor.apply();
    }

    public void startTransaction() {
        this.inTransaction = true;
    }
}
