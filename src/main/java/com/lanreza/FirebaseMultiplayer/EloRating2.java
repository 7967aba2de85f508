/*
 * Loads ELORATING documents from Firestore to build the rating views for each game.
 * getUserEloRatingList queries the current player's documents and makes one user_elo per usable
 * document in user_elo_list. It then calls getEloRating twice for each entry, once for the
 * all-time ranking and once for the monthly one, and each call fills that entry's list with the
 * top entries and records the player's position. The static counters ELO_FULL, ELO_INC and
 * ELO_BATCH are updated under elo_lock in the callbacks, so the last completion of a batch hides
 * the wait dialog and opens the rating view. getUserEloRating reads one player's document by id
 * and reports both values through a callback.
 */
package com.lanreza.FirebaseMultiplayer;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.lanreza.Interface.TavlaExecParams;
import com.lanreza.Interface.User_Stats;
import com.lanreza.Interface.User_Stats_list;
import com.lanreza.MainGamePanel;
import com.lanreza.R;
import com.lanreza.TavlaActivity;
import com.lanreza.TavlaApplication;

import java.util.ArrayList;

public class EloRating2 {


    public EloRating2(TavlaActivity act) {
        this.act = act;
    }

    /**
     * Every method depends on this activity for the Firestore handle, the board's month and year,
     * the forbidden-name list and the dialogs.
     */
    private TavlaActivity act = null;


    /**
     * Fills listelo for gameId: list_cm and POS_CM when sort_monthly is set, otherwise list_all
     * and POS_ALL. The query runs asynchronously. Each successful completion counts toward opening
     * the rating view whatever showlist is, and showlist only decides whether the filled list is
     * also displayed.
     */
    public void getEloRating(String gameId, final boolean sort_monthly,
                                         final user_elo listelo, boolean showlist) {
        if (act.FBDB() == null)
            return;
        // No query is started once completions already exceed twice ELO_FULL.
        if (ELO_INC > (ELO_FULL * 2))
            return;

        final String title_all_time = TavlaApplication.getTavlaString(R.string.id_elo_rating_) + " : " +
                TavlaApplication.getTavlaString(R.string.id_all_time);
        final String title_this_month = TavlaApplication.getTavlaString(R.string.id_elo_rating_) + " : " +
                TavlaApplication.getTavlaString(R.string.id_this_month);
        String title = title_all_time;
        if (sort_monthly)
            title = title_this_month;

        // gameId must parse as an index into vid_game_names; the name and the title are joined
        // with an HTML line break for show_list.
        final String game_name = MainGamePanel.vid_game_names.get(Integer.parseInt(gameId)) + "<br>";

        {
            User_Stats_list list = listelo.list_all;
            if (sort_monthly)
                list = listelo.list_cm;

            // A non-empty cached list is not fetched again; it is shown only when showlist is set.
            // An empty list is fetched and shown when the fetch completes.
            if (list.size() != 0) {
                // The cached path ends the pending request here, because no completion will clear
                // the flag.
                TavlaExecParams.__showElovidgame = false;
                if (showlist)
                    act.show_list(game_name + title, list);
                return;
            }
        }

        // Rows are matched on VG equal to gameId. The monthly query also requires MONTH and YEAR
        // to equal the board's and sorts by ELO_CM. The all-time query sorts by ELO_ALL. Both sort
        // descending.
        Query collection = act.FBDB().collection("ELORATING").whereEqualTo("VG", gameId);
        Query.Direction direction = Query.Direction.DESCENDING;
        if (sort_monthly)
            collection = collection.whereEqualTo("MONTH", act.board.month).
                    whereEqualTo("YEAR", act.board.year).orderBy(FieldPath.of("ELO_CM"), direction);
        else collection = collection.orderBy(FieldPath.of("ELO_ALL"), direction);
        final String final_title = title;
        // Captured now so the completion can tell whether ELO_BATCH has moved on since this query
        // was issued.
        final long batch = ELO_BATCH;
        // Only the 100 highest values are fetched, so a player ranked lower gets no position from
        // this call.
        collection.limit(100).get().addOnCompleteListener(
                new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            for (int i = 0; i < task.getResult().getDocuments().size(); i++) {
                                try {
                                    DocumentSnapshot ds = task.getResult().getDocuments().get(i);
                                    String userid = ds.getString("USERID");
                                    String un = "";
                                    // The player's own row is shown under the localized "You"
                                    // label. The position is the result index plus one, taken
                                    // before forbidden names are skipped, so the third document
                                    // gives position 3.
                                    if (userid.equalsIgnoreCase(TavlaActivity.GetPlayerID())) {
                                        un = act.getTavlaString(R.string.id_You);
                                        if (sort_monthly)
                                            listelo.POS_CM = i + 1;
                                        else listelo.POS_ALL = i + 1;
                                    } else {
                                        // Other rows show the trimmed UN field when present, else
                                        // the raw USERID.
                                        un = ds.getString("USERID");
                                        if (ds.contains("UN"))
                                            un = ds.getString("UN").trim();
                                    }

                                    // forbidden_players is matched as a comma-delimited upper-case
                                    // string, so the name "bob" is looked up as ",BOB,".
                                    if (act.forbidden_players.contains("," + un.toUpperCase() + ","))
                                        continue;

                                    // A null or absent value field gives a rating of 0 rather than
                                    // skipping the row.
                                    long elo = 0;
                                    if (sort_monthly) {
                                        if ((ds.get(FieldPath.of("ELO_CM")) != null) && ds.contains("ELO_CM"))
                                            elo = ds.getLong("ELO_CM");
                                    } else {
                                        if ((ds.get(FieldPath.of("ELO_ALL")) != null) && ds.contains("ELO_ALL"))
                                            elo = ds.getLong("ELO_ALL");
                                    }

                                    User_Stats stats = new User_Stats(un, un, elo, -1L);
                                    User_Stats_list list = listelo.list_all;
                                    if (sort_monthly)
                                        list = listelo.list_cm;
                                    list.add(stats);
                                } catch (Exception e) {
                                    // A document whose fields can't be read is skipped and the
                                    // loop goes on with the next one.
                                    TavlaApplication.log("", "");
                                }
                            }
                            // Each game in a batch issues two fetches, all-time and monthly. The
                            // view opens when ELO_INC reaches 2 * ELO_FULL; for 3 games, that is
                            // on the 6th successful completion. Failed fetches and fetches of an
                            // earlier batch do not count.
                            synchronized (elo_lock) {
                                if ((batch == ELO_BATCH) && (++ELO_INC == (ELO_FULL * 2))) {
                                    act.HideWait();
                                    act.show_elo();
                                }
                            }

                            // The list is shown only after all rows of this result are added.
                            if (showlist) {
                                User_Stats_list list = listelo.list_all;
                                if (sort_monthly)
                                    list = listelo.list_cm;
                                act.show_list(game_name + final_title, list);
                            }
                        } else {
                            TavlaExecParams.__showElovidgame = false;
                            act.HideWait();
                        }
                    }
                }
        );
    }


    public static long ELO_FULL = 0;
    public static long ELO_INC = 0;
    public static long ELO_BATCH = 0;
    public static final Object elo_lock = new Object();

    /**
     * Reads the single document "<userid>_<gameId>", for example "abc_3", and passes (elo_cm,
     * elo_all) to findELO. A blank userid returns at once without calling findELO.
     */
    public void getUserEloRating(
                                                 String gameId, String userid, final TavlaActivity.FindELObyUser findELO) {
        if (userid.trim().equalsIgnoreCase(""))
            return;
        act.FBDB().collection("ELORATING").document(userid + "_" + gameId).
                get(Source.DEFAULT).addOnCompleteListener(
                new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<DocumentSnapshot> task) {

                        // Both stay 0 for a missing document or a failed read.
                        long elo_cm = 0, elo_all = 0;

                        if (task.isSuccessful()) {
                            if (task.getResult().exists()) {
                                DocumentSnapshot ds = task.getResult();

                                long month = ds.getLong("MONTH");

                                // The monthly value counts only when the document's MONTH and YEAR
                                // match the board's. Otherwise elo_cm stays 0, and it becomes -1
                                // when the month matches but ELO_CM is absent.
                                if ((act.board != null) &&
                                        (month == act.board.month) &&
                                        (ds.getLong("YEAR") == act.board.year)) {
                                    if ((ds.get("ELO_CM") != null) && ds.contains("ELO_CM"))
                                        elo_cm = ds.getLong("ELO_CM");
                                    else elo_cm = -1;
                                }
                                // An absent ELO_ALL gives -1, which tells apart a document without
                                // the field from a missing document (0).
                                if ((ds.get("ELO_ALL") != null) && ds.contains("ELO_ALL"))
                                    elo_all = ds.getLong("ELO_ALL");
                                else elo_all = -1;

                                // DrawIT is set to 5 in each outcome, provided a board exists.
                                if (act.board != null)
                                    act.board.DrawIT = 5;


                            } else {
                                elo_all = elo_cm = 0;
                                if (act.board != null)
                                    act.board.DrawIT = 5;
                            }
                        } else {
                            elo_all = elo_cm = 0;
                            if (act.board != null)
                                act.board.DrawIT = 5;
                        }
                        // The callback runs on every outcome, for example (0, 0) when no document
                        // exists.
                        if (findELO != null)
                            findELO.Found(elo_cm, elo_all);
                    }
                }
        );
    }

    /**
     * Rebuilt on each getUserEloRatingList call, with one entry per document that has VG, ELO_CM
     * and ELO_ALL.
     */
    public final ArrayList<user_elo> user_elo_list = new ArrayList<>();

    /**
     * vid_game above -1 limits the query to that game; -1 loads all of the player's games in
     * ascending VG order.
     */
    public void getUserEloRatingList(int vid_game) {
        if (TavlaActivity.GetPlayerID().trim().equalsIgnoreCase(""))
            return;

        // __showElovidgame keeps a second request from starting while one is pending. It is
        // cleared after the loop, on failure and on getEloRating's cached path.
        if (TavlaExecParams.__showElovidgame)
            return;

        TavlaExecParams.__showElovidgame = true;

        act.ShowWait(act.getTavlaString(R.string.id_Wait));

        user_elo_list.clear();

        // Both counters reset before the query, and the batch number changes so completions from
        // an earlier batch are not counted toward this one.
        ELO_FULL = 0;
        ELO_INC = 0;
        ELO_BATCH++;
        Query collection = act.FBDB().collection("ELORATING").
                whereEqualTo("USERID", TavlaActivity.GetPlayerID());

        if (vid_game > -1)
            collection = collection.whereEqualTo("VG", String.valueOf(vid_game));
        else
            collection = collection.orderBy(FieldPath.of("VG"), Query.Direction.ASCENDING);


        collection.get().addOnCompleteListener(
                new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull final Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {

                            synchronized (elo_lock) {
                                // ELO_FULL is set from the number of documents returned; each one
                                // skipped below, which issues no fetches, is taken off again.
                                ELO_FULL = task.getResult().getDocuments().size();
                            }

                            for (int i = 0; i < task.getResult().getDocuments().size(); i++) {
                                try {
                                    DocumentSnapshot ds = task.getResult().getDocuments().get(i);

                                    // A document missing any of the three fields starts no
                                    // fetches, so it is taken off ELO_FULL. With three documents
                                    // and one lacking ELO_ALL, ELO_FULL goes 3 → 2 and the view
                                    // opens after 4 completions.
                                    if (ds.contains("VG") && ds.contains("ELO_CM") && ds.contains("ELO_ALL")) {
                                        user_elo_list.add(new user_elo());
                                        user_elo_list.get(user_elo_list.size() - 1).game_id =
                                                ds.get(FieldPath.of("VG")).toString();

                                        // ELO_CM is kept only for the board's current month and
                                        // year; any other month shows 0.
                                        if ((ds.getLong("MONTH") == act.board.month) &&
                                                (ds.getLong("YEAR") == act.board.year))
                                            user_elo_list.get(user_elo_list.size() - 1).ELO_CM = ds.getLong("ELO_CM");
                                        else user_elo_list.get(user_elo_list.size() - 1).ELO_CM = 0L;

                                        user_elo_list.get(user_elo_list.size() - 1).ELO_ALL = ds.getLong("ELO_ALL");


                                        // Clearing the list forces getEloRating to query rather
                                        // than take its cached path, which would return without
                                        // counting toward ELO_INC.
                                        user_elo_list.get(user_elo_list.size() - 1).list_all.clear();
                                        user_elo_list.get(user_elo_list.size() - 1).POS_ALL = -1;


                                        getEloRating(ds.get(FieldPath.of("VG")).toString(), false, user_elo_list.get(user_elo_list.size() - 1), false);

                                        user_elo_list.get(user_elo_list.size() - 1).list_cm.clear();
                                        user_elo_list.get(user_elo_list.size() - 1).POS_CM = -1;


                                        getEloRating(ds.get(FieldPath.of("VG")).toString(), true, user_elo_list.get(user_elo_list.size() - 1), false);
                                    } else synchronized (elo_lock) {
                                        ELO_FULL--;
                                    }
                                } catch (Exception e) {
                                    // A field that can't be read leaves a half-filled entry and no
                                    // fetches: the entry goes and the document is not counted.
                                    user_elo_list.remove(user_elo_list.size() - 1);
                                    synchronized (elo_lock) {
                                        ELO_FULL--;
                                    }
                                    TavlaExecParams.__showElovidgame = false;
                                    act.HideWait();
                                }
                            }
                            // The flag is cleared as soon as the fetches are started, not when
                            // they finish; the wait dialog stays up until the counter is reached.
                            TavlaExecParams.__showElovidgame = false;
                            // With no usable documents no fetch will ever hide the wait dialog, so
                            // it is hidden here and a message is shown instead.
                            if (user_elo_list.size() <= 0) {
                                act.HideWait();
                                act.show_message("", TavlaApplication.getTavlaString(R.string.id_noyetelo), null);
                            }
                        } else {
                            TavlaExecParams.__showElovidgame = false;
                            act.HideWait();
                        }
                    }
                }
        );
    }
}
