/*
 * Firestore query callbacks that build a per-player leaderboard and hand it to the Activity.
 * onSuccess builds a year/month subtitle and walks each document. For each one it resolves a
 * display name, skips forbidden names, and merges the field value and the optional procfield value
 * into one entry per name. The list is sorted with compareByScore unless field is BESTTIME, cut to
 * 100 entries, passed to show_list, and then emptied in finally. Both callbacks reset
 * TavlaExecParams.__showStats and hide the wait indicator when the Activity still exists.
 */
package com.lanreza.util;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.lanreza.Interface.TavlaExecParams;
import com.lanreza.Interface.User_Stats;
import com.lanreza.Interface.User_Stats_list;
import com.lanreza.R;
import com.lanreza.TavlaActivity;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * Aggregates the documents of a Firestore leaderboard query per player and
 * hands the sorted result back to the owning Activity.
 *
 * <p><strong>Memory strategy</strong>:
 * <ul>
 *   <li>Holds only a {@link WeakReference} to the Activity. If the Activity is
 *       gone when the result arrives, the processor sees null and exits.</li>
 *   <li>Caps output at <b>100</b> entries.</li>
 *   <li>Clears the list and requests a GC once the result has been handed over.</li>
 * </ul>
 */
public final class LeaderboardProcessor
        implements OnSuccessListener<QuerySnapshot>, OnFailureListener {

    /** Weak so the Activity can be GC'd if the user leaves during the query. */
    private final WeakReference<TavlaActivity> ctxRef;
    /**
     * This is the document field combined per player. BESTTIME keeps the latest value instead of a
     * sum and skips sorting.
     */
    private final String field;
    /**
     * This is the optional second field; when it is null or one character or shorter, every proc
     * value becomes -1.
     */
    private final String procfield;
    private final String title1;
    /**
     * Year and month are used only in the subtitle; a value of 0 or less shows the "all" label.
     */
    private final int gameyear;
    private final int gamemonth;

    public LeaderboardProcessor(final TavlaActivity ctx,
                                final String  title1,
                                final String  field,
                                final String  procfield,
                                final int     gameyear,
                                final int     gamemonth) {
        this.ctxRef     = new WeakReference<>(ctx);
        this.field      = field;
        this.procfield = procfield;
        this.title1     = title1;
        this.gameyear   = gameyear;
        this.gamemonth  = gamemonth;
    }

    /* -------------------------------------------------------------------- */
    /*  OnSuccessListener<QuerySnapshot>                                     */
    /* -------------------------------------------------------------------- */

    @Override
    public void onSuccess(final QuerySnapshot querySnapshot) {
        // Declared outside the try so that finally can empty it even if aggregation throws.
        User_Stats_list results = null;
        try {
            final TavlaActivity ctx = ctxRef.get();
            if (ctx == null) return;  // Activity gone; abort cleanly.

            // With gameyear 0 and gamemonth 0, the suffix reads " - <year label>: <all label>
            // <month label>: <all label>".
            String suffix = "";
            suffix += (gameyear  > 0) ? (" - " + ctx.getString(R.string.id_year)  + ": " + gameyear ) : (" - " + ctx.getString(R.string.id_year) + ": " + ctx.getString(R.string.id_all));
            suffix += (gamemonth > 0) ? ("  " + ctx.getString(R.string.id_month) + ": " + gamemonth)   :  ("  " + ctx.getString(R.string.id_month)+ ": " + ctx.getString(R.string.id_all));
            // For GAMESCOUNT or WINS, a percent line is appended after a <br> tag in the title
            // text.
            if ("GAMESCOUNT".equalsIgnoreCase(procfield)) suffix += "<br>" + "% " + ctx.getString(R.string.id_Total_games);
            if ("WINS".equalsIgnoreCase(procfield))       suffix += "<br>" + "% " + ctx.getString(R.string.id_Total_Wins);

            results = new User_Stats_list();

            for (final DocumentSnapshot doc : querySnapshot) {
                try {
                    String playerId;
                    // The raw ID comes from REALUSERID when present, otherwise from USER. It
                    // becomes the localized "You" when it matches the current player ID ignoring
                    // case, otherwise the trimmed USERNAME when that exists.
                    if (doc.contains("REALUSERID")) {
                        playerId = doc.getString("REALUSERID");
                        if (playerId != null && playerId.equalsIgnoreCase(TavlaActivity.GetPlayerID())) playerId = ctx.getString(R.string.id_You);
                        else                                    if(doc.contains("USERNAME") && doc.getString("USERNAME") != null) playerId = doc.getString("USERNAME").trim();
                    }else{
                        playerId = doc.getString("USER");
                        if (playerId != null && playerId.equalsIgnoreCase(TavlaActivity.GetPlayerID())) playerId = ctx.getString(R.string.id_You);
                        else                                    if(doc.contains("USERNAME") && doc.getString("USERNAME") != null) playerId = doc.getString("USERNAME").trim();
                    }
                    // The upper-cased name is wrapped in commas, so only a whole comma-delimited
                    // entry such as ",BOB," matches.
                    if (playerId == null || TavlaActivity.forbidden_players.contains("," + playerId.toUpperCase() + ",")) continue;

                    // Missing or null numbers count as 0 for field and -1 for procfield.
                    final long value     = doc.contains(field)     ? (doc.getLong(field) != null ? doc.getLong(field) : 0) : 0 ;
                    final long proc = ((procfield != null) && (procfield.length() > 1)) ? (doc.contains(procfield) ? ((doc.getLong(procfield) != null ? doc.getLong(procfield) : -1)) : -1 ) : -1;

                    // Entries are keyed by display name, so documents that resolve to the same
                    // name merge; for example, values 3 and 4 become 7.
                    final int idx = results.find_u_id(playerId);

                    if (idx == -1) {
                        results.add(new User_Stats(playerId, playerId, value , proc));
                    } else {
                        // For BESTTIME, the latest document's value overwrites the stored one
                        // instead of being added.
                        results.get(idx).u_value = "BESTTIME".equalsIgnoreCase(field) ? value : results.get(idx).u_value + value;
                        // When procfield is enabled, proc values accumulate the same way;
                        // otherwise the entry's proc is set to -1.
                        results.get(idx).u_proc  = (procfield.length() > 1) ? results.get(idx).u_proc + proc : -1;
                    }
                } catch (Throwable ignored) {
                    // A document that cannot be read is skipped.
                }
            }
            /* Sort & cap in-place */
            if (!"BESTTIME".equalsIgnoreCase(field))
                Collections.sort(results, LeaderboardProcessor::compareByScore);

            while (results.size() > 100) results.remove(results.size() - 1);

            // The flag is reset before the list is shown, matching onFailure.
            TavlaExecParams.__showStats = false;
            ctx.HideWait();
            ctx.show_list(title1 + suffix, results);
        } finally {
            /* Explicit memory release of the aggregated list. */
            if (results != null) {
                // The list is emptied after show_list returns, so anything still holding this
                // reference afterwards sees an empty list.
                results.clear();
                try { results.trimToSize(); } catch (Throwable ignored) {}
            }
            // Finalization and GC are requested after every success callback, including the early
            // return when the Activity is gone.
            System.runFinalization();
            Runtime.getRuntime().gc();
        }
    }

    /* -------------------------------------------------------------------- */
    /*  OnFailureListener                                                    */
    /* -------------------------------------------------------------------- */

    @Override
    public void onFailure(final Exception e) {
        // The flag is reset even when the Activity has been collected; only hiding the wait
        // indicator needs the Activity.
        TavlaExecParams.__showStats = false;
        final TavlaActivity ctx = ctxRef.get();
        if (ctx != null) ctx.HideWait();
    }

    /* -------------------------------------------------------------------- */
    /*  Comparator: descending by u_value plus the u_value / u_proc ratio.   */
    /* -------------------------------------------------------------------- */

    /** Static entry point used as the sort comparator. */
    public static int compareByScore(final User_Stats x, final User_Stats y) {
        return compareTotalScores(x, y);
    }

    private static int compareTotalScores(final User_Stats x, final User_Stats y) {
        // The score is u_value plus u_value/u_proc when u_proc is positive; for example, 10 over
        // 20 scores 10.5. Comparing y before x sorts in descending order.
        final float yAvg = (y.u_proc > 0) ? ((float) y.u_value / y.u_proc) : 0.0f;
        final float xAvg = (x.u_proc > 0) ? ((float) x.u_value / x.u_proc) : 0.0f;
        return Float.compare(y.u_value + yAvg, x.u_value + xAvg);
    }
}
