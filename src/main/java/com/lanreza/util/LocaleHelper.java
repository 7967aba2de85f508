/*
 * Picks and applies the app's UI language. A language index into locale_code is read from
 * SharedPref key "locale" by getPersistedData. It falls back to the device default language and
 * then to index 0. onAttach turns that index into a Context set to the language. SaveAndChange
 * stores a new index and applies it through ResetLang, which changes the given context's Resources
 * configuration and also that of TavlaApplication.mContext when it is set. The static locale field
 * holds the last index read or saved.
 */
package com.lanreza.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.lanreza.TavlaApplication;

import java.util.Locale;

/**
 * Will handle all lang. settings.
 */
public class LocaleHelper {
    /**
     * An index into this array is the value stored under "locale", and locale_name is read by the
     * same index, so both arrays must keep the same order and length.
     */
    public static String locale_code[] = {"en", "bg", "ru", "de", "tr", "ro", "el", "it", "es","fr","ar","pt","uk","be"};
    public static String locale_name[] = {"ENGLISH", "\u0411\u042a\u041b\u0413\u0410\u0420\u0421\u041a\u0418", "\u0420\u0423\u0421\u0421\u041a\u0418\u0419", "DEUTSCH", "T\u00dcRK\u00c7E", "ROM\u00c2N","E\u039b\u039b\u0397\u039d\u0399\u039a\u0386","ITALIANO","ESPA\u00d1OL","FRAN\u00c7AIS","\u0627\u0644\u0639\u0631\u0628\u064a\u0629","PORTUGU\u00caS","\u0423\u041a\u0420\u0410\u0407\u041d\u0421\u042c\u041a\u0418\u0419","\u0411\u0415\u041b\u0410\u0420\u0423\u0421\u041a\u0410\u042f"};
    /**
     * -1 means no language has been resolved yet.
     */
    public static int locale = -1;

    /**
     * l must be a valid index or the array access throws. Nothing is stored here; SaveAndChange
     * does that.
     */
    public static void ChangeLang(Context ctx_,int l){
        ResetLang(ctx_,locale_code[l]);
    }



    /**
     * Sets the process-wide default Locale and updates the configuration in place through
     * updateConfiguration, then returns the same context it was given.
     */
    public static Context ResetLang(Context ctx_, String lang_) {

        Locale l = new Locale(lang_);
        Locale.setDefault(l);
        Resources res = ctx_.getResources();
        Configuration config = res.getConfiguration();
        // Below API 24 the public locale field is assigned; from API 24 setLocale is used.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            config.locale = l;
        } else {
            config.setLocale(l);
        }
        config.setLayoutDirection(l);
        // also update the application context's resources
        Context appContext = TavlaApplication.mContext;
        // The application context is skipped while mContext is null.
        if (appContext != null) {
            appContext.getResources().updateConfiguration(config, ctx_.getResources().getDisplayMetrics());
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
        return ctx_;
    }


    /**
     * Sets the field, then stores the index, then applies it. This needs
     * SharedPref.instance(Context) to have run first; otherwise instance() returns null and this
     * throws.
     */
    public static void SaveAndChange(Context ctx_,int l){
        locale = l;
        SharedPref.instance().setValue("locale",l);
        ChangeLang(ctx_,l);
    }

    public static String getLanguage(Context context)
    {
        // load locale
        return locale_code[getPersistedData(context, -1)];
    }
    /**
     * Creates the SharedPref singleton if needed. If nothing is stored, the default locale's
     * language is matched: "de" gives 3, and an unlisted language such as "ja" stays -1. Because
     * ResetLang changes Locale.getDefault(), a later call with nothing stored sees the last
     * applied language.
     */
    private static int getPersistedData(Context context, int defaultLanguage) {
        if(SharedPref.instance() == null) {
            SharedPref.instance(context);
        }
        locale = SharedPref.instance().getValue("locale",defaultLanguage);
        String safeLang = Locale.getDefault().getLanguage();

        if(locale == -1){
            if (safeLang.equalsIgnoreCase("ru")) locale = 2;
            if (safeLang.equalsIgnoreCase("bg")) locale = 1;
            if (safeLang.equalsIgnoreCase("en")) locale = 0;
            if (safeLang.equalsIgnoreCase("de")) locale = 3;
            if (safeLang.equalsIgnoreCase("tr")) locale = 4;
            if (safeLang.equalsIgnoreCase("ro")) locale = 5;
            if (safeLang.equalsIgnoreCase("el")) locale = 6;
            if (safeLang.equalsIgnoreCase("it")) locale = 7;
            if (safeLang.equalsIgnoreCase("es")) locale = 8;
            if (safeLang.equalsIgnoreCase("fr")) locale = 9;
            if (safeLang.equalsIgnoreCase("ar")) locale = 10;
            if (safeLang.equalsIgnoreCase("pt")) locale = 11;
            if (safeLang.equalsIgnoreCase("uk")) locale = 12;
            if (safeLang.equalsIgnoreCase("be")) locale = 13;
        }
        // Any unmatched language ends up as English, index 0.
        if(locale == -1) locale = 0;

        return locale;
    }

    public static Context onAttach(Context context) {
        String language = locale_code[getPersistedData(context, -1)];
        return setLocale(context, language);
    }

    public static Context setLocale(Context context, String language) {

        // From API 24 a new configuration context is returned; older versions change and return
        // the existing context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, language);
        }

        return updateResourcesLegacy(context, language);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context updateResources(Context context, String language) {

        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);

        // also update the application context's resources
        Context appContext = TavlaApplication.mContext;
        if (appContext != null) {
            appContext.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }
        // Only the returned context carries the new configuration for this call; the passed
        // context's own Resources are not updated here.
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateResourcesLegacy(Context context, String language) {
        return ResetLang(context,language);
    }

}
