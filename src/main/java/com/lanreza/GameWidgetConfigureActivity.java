package com.lanreza;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.lanreza.Interface.TavlaListView;
import com.lanreza.util.LocaleHelper;

import java.util.ArrayList;

/**
 * The configuration screen for the {@link GameWidget GameWidget} AppWidget.
 */
public class GameWidgetConfigureActivity extends Activity {

    /**
     * Each widget stores one int under "appwidget_" + its id in this preferences file.
     */
    private static final String PREFS_NAME = "com.lanreza.GameWidget";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    int mAppWidgetId =  AppWidgetManager.INVALID_APPWIDGET_ID;

    public GameWidgetConfigureActivity() {
        super();
    }

    // Write the game index to the SharedPreferences object for this widget
    public static void saveGameVid(Context context, int appWidgetId, int vid) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.putInt(PREF_PREFIX_KEY + appWidgetId, vid);
        // apply() updates the in-memory value at once, so the updateAppWidget call that follows
        // the save already reads the new index.
        prefs.apply();
    }

    // Read the game index from the SharedPreferences object for this widget.
    // If there is no preference saved, -1 is returned
    public static int loadGameVid(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        // -1 means this widget was never configured.
        return prefs.getInt(PREF_PREFIX_KEY + appWidgetId, -1);
    }

    public static void deleteTitlePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, 0).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId);
        prefs.apply();
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The theme has to be set before super.onCreate and setContentView build any views.
        setTheme(android.R.style.Theme);


        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.game_widget_configure);

        // The list position is saved as the widget's game index. Reordering or inserting entries
        // changes which game existing widgets open.
        TavlaListView gamesList=findViewById(R.id.listGames);
        ArrayList<String> values = new ArrayList<String>();
        values.clear();
        // Only the label of entry 0 changes with country or locale. Its index stays 0.
        if (TavlaActivity.CountryID.equalsIgnoreCase("EL") || LocaleHelper.locale==6) values.add(TavlaApplication.getTavlaString(R.string.id_Portes));
        else if (TavlaActivity.CountryID.equalsIgnoreCase("TR") || LocaleHelper.locale==4) values.add("Tavla (Backgammon)");
        else values.add(TavlaApplication.getTavlaString(R.string.id_Backgammon));
        values.add(TavlaApplication.getTavlaString(R.string.id_Gul_Bara));
        values.add(TavlaApplication.getTavlaString(R.string.id_Plakoto__Tapa));
        values.add(TavlaApplication.getTavlaString(R.string.id_Narde));
        values.add(TavlaApplication.getTavlaString(R.string.id_Nackgammon));
        values.add(TavlaApplication.getTavlaString(R.string.id_BG_to_lose));
        values.add(TavlaApplication.getTavlaString(R.string.id_Tavla));
        values.add(TavlaApplication.getTavlaString(R.string.id_RaceBackgammon));
        values.add(TavlaApplication.getTavlaString(R.string.id_AceyDeucey));
        values.add(TavlaApplication.getTavlaString(R.string.id_Fevga));
        values.add(TavlaApplication.getTavlaString(R.string.id_tawla31));
        values.add(TavlaApplication.getTavlaString(R.string.id_Moultezim));
        values.add(TavlaApplication.getTavlaString(R.string.id_Gioul));
        values.add(TavlaApplication.getTavlaString(R.string.id_pin_game));
        values.add(TavlaApplication.getTavlaString(R.string.id_plakotoexpress));
        values.add(TavlaApplication.getTavlaString(R.string.id_plakoto2));
        values.add(TavlaApplication.getTavlaString(R.string.id_shesh_besh));
        values.add(TavlaApplication.getTavlaString(R.string.id_game_old_english));
        values.add(TavlaApplication.getTavlaString(R.string.id_hyperbackgammon));
        values.add(TavlaApplication.getTavlaString(R.string.id_dutchbackgammon));
        values.add(TavlaApplication.getTavlaString(R.string.id_narde61));
        values.add(TavlaApplication.getTavlaString(R.string.id_snake));
        values.add(TavlaApplication.getTavlaString(R.string.id_KHACHAPURI));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,values);

        gamesList.setAdapter(adapter);



        // mAppWidgetId is only read further down. Clicks can only come after onCreate returns, so
        // the id is set by the time this listener runs.
        gamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                final Context context = GameWidgetConfigureActivity.this;

                saveGameVid(context,mAppWidgetId,position);

                // It is the responsibility of the configuration activity to update the app widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                GameWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // With no extras, the id stays INVALID_APPWIDGET_ID and the activity finishes with
        // RESULT_CANCELED.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

    }
}
