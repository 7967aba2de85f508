/*
 * Runs an Android service that reconciles game statistics between the local SQLite GAMESTATS table
 * and the Firestore GAMESTATS collection, and copies the player's name into Firestore and into a
 * Realtime Database friends list. Bound clients send message codes through a Messenger;
 * IncomingHandler appends each known code to a shared static queue and submits a TickRunnable to a
 * single-thread executor. tick, also reachable through requestTick, waits while FirebaseGate is
 * not ready or a task is working, then starts the task for the code at the head of the queue. Each
 * task calls finishTask when its asynchronous work settles, which pops that head and clears the
 * working flag. Static fields hold the Firestore client, the player id and name read from
 * SharedPref, and the busy flag, all shared between the worker thread and main-thread callbacks.
 */
package com.lanreza.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.bumptech.glide.Glide;
import com.facebook.appevents.TickRunnable;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.WriteBatch;
import com.lanreza.DatabaseManager;
import com.lanreza.Progress;
import com.lanreza.R;
import com.lanreza.TavlaActivity;
import com.lanreza.TavlaApplication;
import com.lanreza.util.FirebaseGate;
import com.lanreza.util.SharedPref;
import com.lanreza.util.TavlaUtils;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseFixStats extends Service {


    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    Messenger mMessenger;
    /**
     * Holds the snapshot listener registered by FixCombineStats, so that combineStatsCallback can
     * remove it after its first answer.
     */
    private ListenerRegistration regCombineStats = null;

    /**
     * Pending message codes in arrival order. The head is the task that is running or next to run,
     * and finishTask removes it. Duplicates are kept, so a code sent twice runs twice. The list is
     * synchronized because the handler and the Firebase callbacks add and remove on the main
     * thread while tick reads it on the worker.
     */
    private static final List<Integer> massages = Collections.synchronizedList(new ArrayList<Integer>());
    /**
     * Each task reloads these from SharedPref before it uses them. The Firebase callbacks read
     * them later through the getters, so they see whatever the most recent task loaded.
     */
    private static String PlayerID = "", PlayerNAME = "",ProviderId = "";
    /**
     * Stays null until MSG_INIT or a sync or rename message creates it, and is reset to null when
     * that creation throws.
     */
    private static FirebaseFirestore FBDB;

    /**
     * Handler of incoming messages from clients.
     */
    public class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            TavlaApplication.log("", "FirebaseFixStats msg-" + msg.what);
            // Every recognised code is appended, even if the same code is already waiting.
            switch (msg.what) {
                case MSG_INIT:
                    getMassages().add(MSG_INIT);
                    break;
                case MSG_BEGINFIX:
                    getMassages().add(MSG_BEGINFIX);
                    break;
                case MSG_SYNCALL:
                    getMassages().add(MSG_SYNCALL);
                    break;
                case MSG_CHANGENAME:
                    getMassages().add(MSG_CHANGENAME);
                    break;
                case MSG_CLEARCHACHE:
                    getMassages().add(MSG_CLEARCHACHE);
                    break;
                case MSG_FORCE:
                    getMassages().add(MSG_FORCE);
                    break;
                default:
                    super.handleMessage(msg);
            }
            // Runs for unknown codes as well, so any message submits one more TickRunnable.
            startPeriodic();
        }
    }

    /**
     * These values are both the client protocol and the switch labels in tick. Changing one means
     * changing the senders too.
     */
    public static final int MSG_INIT = 0;
    public static final int MSG_BEGINFIX = 1;
    public static final int MSG_SYNCALL = 2;
    public static final int MSG_CHANGENAME = 3;
    public static final int MSG_CLEARCHACHE = 4;
    public static final int MSG_FORCE = 5;



    /**
     * Set in onCreate and cleared in onDestroy. tick returns at once while it is false and leaves
     * the queue untouched.
     */
    public static boolean isServiceRunning = false;
    private static FirebaseFixStats self;
    /**
     * The same id is used to create the channel in onCreate and to delete it in onDestroy.
     */
    String CHANNEL_ID = "lanreza.game";
    @Override
    public void onCreate() {
        super.onCreate();

        isServiceRunning = true;
        // tick is static; the instance methods it runs (FixCombineStats, ClearCahce) use this one.
        self = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {

                // IMPORTANCE_NONE keeps the required foreground notification from making sound or
                // appearing prominently.
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "Backgammon Game",
                        NotificationManager.IMPORTANCE_NONE
                );
                NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(channel);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
                builder.setContentTitle(TavlaApplication.getTavlaString(R.string.app_name));
                builder.setOngoing(true);
                builder.setSmallIcon(R.drawable.iconfast_small);
                builder.setContentText("Online games and ELO ratings sync...");
                // Notification id 1 is the only one this service posts. If anything in this block
                // throws, the service keeps running without entering the foreground.
                startForeground(1, builder.build());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDestroy() {

        isServiceRunning = false;
        TavlaApplication.log("FB_EXEC", "onDestroy");
        // stopForeground(true) removes the notification first, since a channel still in use by a
        // foreground service cannot be deleted. The channel is deleted after it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            stopSelf();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                service.deleteNotificationChannel(CHANNEL_ID);
            } catch (Exception ex) {
                TavlaApplication.log("", "");
            }
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new Messenger is made on every bind. onBind runs on the main thread, so
        // Looper.myLooper() ties the handler, and the queueing of codes, to the main looper.
        mMessenger = new Messenger(new IncomingHandler(Looper.myLooper()));
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start request empties the queue, dropping any codes that bound clients sent
        // earlier. START_STICKY asks the system to recreate the service if it is killed.
        massages.clear();
        return START_STICKY;
    }

    /**
     * True from StartTask until finishTask. While it is true, tick only reschedules itself, so at
     * most one task is in flight at a time.
     */
    static volatile Boolean working = false;

    public static void StartTask(String tag) {
        try {
            // The custom key lets a crash report show which task started last. Any Throwable from
            // Crashlytics is swallowed so that reporting can never block the task.
            FirebaseCrashlytics.getInstance().setCustomKey("FirebaseFixStats", "Start-" + tag);
        } catch (Throwable th) {
        }
        TavlaApplication.log("FB_EXEC", "FirebaseFixStats start-" + tag);
        // Set before the task body runs. Even a task that ends synchronously holds the flag until
        // its own finishTask call.
        working = true;
    }

    /**
     * Single worker thread for the queued tasks.
     */
    public static final ExecutorService FB_EXEC_serv = Executors.newFixedThreadPool(1);

    /**
     * The sleep happens on the calling thread. An interrupt only cuts the wait short, and the next
     * run is still submitted.
     */
    private static void reschedule(long milisec) {
        try {
            Thread.sleep(milisec);
        } catch (InterruptedException ie) {
        }
        // The pool has one thread, so this run starts only after every run submitted before it.
        FB_EXEC_serv.execute(new TickRunnable(5));
    }

    private static void tick() {

        // The service has been destroyed, so the queue is left as it is and no further run is
        // scheduled.
        if (isServiceRunning == false)
            return;


        // The sleep in reschedule blocks whichever thread called tick for 2 s before the next
        // TickRunnable(5) is queued on the single worker.
        if (!FirebaseGate.isReady()) {
            TavlaApplication.log("FB_EXEC", "wait activity");
            reschedule(2000);
            return;
        }


        TavlaApplication.log("FB_EXEC", "run tick");

        // A task still running keeps the head of the queue; the next one waits for its finishTask.
        if (working) {
            reschedule(200);
            return;
        }

        // -1 marks an empty queue. Valid codes start at 0.
        int msg = -1;

        // The try covers the list shrinking between size and get, for example when finishTask runs
        // on the main thread. msg then stays -1.
        try {
            if (massages.size() > 0)
                msg = massages.get(0);
        } catch (Exception e) {
        }

        // With nothing queued, tick returns without scheduling another run. The next run comes
        // from startPeriodic when a client sends a new message.
        if (msg > -1) {
            switch (msg) {

                // Creates the client only once per process. finishTask runs whether creation
                // succeeds or fails, so a failed init never blocks the queue.
                case MSG_INIT:

                    StartTask("MSG_INIT");

                    if (FBDB == null) {
                        try {
                            FBDB = FirebaseFirestore.getInstance();
                            FBDB.enableNetwork();
                        } catch (Exception ex) {
                            FBDB = null;
                            TavlaActivity.RegisterException(ex, "", "FirebaseFixStats MSG_INIT", new int[1][1], null);
                        }
                    }

                    finishTask();
                    break;

                case MSG_BEGINFIX:

                    // Without a client the message is dropped, as FBDB_SyncStatsAll does, so that it
                    // does not stay at the head of the queue.
                    if (FBDB == null) {
                        finishTask();
                        break;
                    }

                    StartTask("MSG_BEGINFIX");
                    // FixCombineStats ends the task from its snapshot callback, or at once when
                    // the provider id or player id is empty.
                    self.FixCombineStats();
                    break;
                case MSG_CLEARCHACHE:
                    StartTask("MSG_CLEARCHACHE");
                    // Both clearing steps run synchronously in this tick, so the task is finished
                    // here.
                    self.ClearCahce();
                    finishTask();
                    break;

                case MSG_SYNCALL:

                    // This is the same lazy creation as MSG_INIT, so a sync also works without a
                    // prior init. If creation fails, FBDB stays null and FBDB_SyncStatsAll
                    // finishes the task itself.
                    if (FBDB == null) {
                        try {
                            FBDB = FirebaseFirestore.getInstance();
                            FBDB.enableNetwork();

                        } catch (Exception ex) {
                            FBDB = null;

                            TavlaActivity.RegisterException(ex, "", "FirebaseFixStats MSG_INIT", new int[1][1], null);
                        }
                    }

                    StartTask("MSG_SYNCALL");

                    // false keeps the 72-hour limit in force. FBDB_SyncStatsAll owns the
                    // finishTask call on every path.
                    FBDB_SyncStatsAll(false);

                    break;

                case MSG_FORCE:

                    if (FBDB == null) {
                        try {
                            FBDB = FirebaseFirestore.getInstance();
                            FBDB.enableNetwork();
                        } catch (Exception ex) {
                            FBDB = null;

                            TavlaActivity.RegisterException(ex, "", "FirebaseFixStats MSG_INIT", new int[1][1], null);
                        }
                    }


                    StartTask("MSG_SYNCALLFORCE");

                    // true skips the 72-hour check, so the sync runs even right after a previous
                    // one.
                    FBDB_SyncStatsAll(true);

                    break;

                case MSG_CHANGENAME:
                    // A null client makes FBDB_CHANGENAME finish the task. FBDB_CHANGENAME2 uses
                    // its own Realtime Database handle, so it still runs.
                    if (FBDB == null) {
                        try {
                            FBDB = FirebaseFirestore.getInstance();
                            FBDB.enableNetwork();

                        } catch (Exception ex) {
                            FBDB = null;

                            TavlaActivity.RegisterException(ex, "", "FirebaseFixStats MSG_INIT", new int[1][1], null);
                        }
                    }

                    StartTask("MSG_CHANGENAME");

                    // Must come first: it loads PlayerID and PlayerNAME from SharedPref, which
                    // FBDB_CHANGENAME2 then reads. Only this call ends the task.
                    FBDB_CHANGENAME();
                    // Its writes are not tracked, so the queue may move on before the friend
                    // entries are updated.
                    FBDB_CHANGENAME2();


                    break;

            }

        }
    }


    /**
     * Realtime Database handle for the friends list, created on first use by FBDB_CHANGENAME2.
     */
    public static FirebaseDatabase friends_db;


    public static void FBDB_CHANGENAME() {

        // ProviderId is loaded but not checked here. Only the name and id must be non-blank for
        // the rename to run.
        ProviderId=SharedPref.instance().getValue("ProviderId", "");
        PlayerID=SharedPref.instance().getValue("PlayerNameIDFireBase", "");
        PlayerNAME=SharedPref.instance().getValue("PlayerName", "");
        if(PlayerNAME.trim().isEmpty())
        {
            finishTask();
            return;
        }
        if(PlayerID.trim().isEmpty())
        {
            finishTask();
            return;
        }


        if(FBDB==null)
        {
            finishTask();
            return;
        }


        // Selects every stats document of the current player. The write below merges only
        // USERNAME, so each document's other fields are kept.
        FBDB.collection("GAMESTATS").whereEqualTo("USER", PlayerID).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {

                        if (task.isSuccessful()) {
                            List<DocumentSnapshot> lstDoc = task.getResult().getDocuments();
                            // With no documents no write callback would ever fire, so the task has
                            // to end here.
                            if (lstDoc.size() == 0) {
                                finishTask();
                                return;
                            }

                            final Progress progress = new Progress();
                            // The number of write callbacks to wait for, one per document.
                            progress.total = task.getResult().getDocuments().size();

                            for (int i = 0; i < task.getResult().getDocuments().size(); i++) {
                                final DocumentSnapshot ds = task.getResult().getDocuments().get(i);
                                HashMap<String, Object> queryValue = new HashMap<>();
                                // getPlayerNAME reads the static field, which holds the name
                                // loaded at the start of this method.
                                queryValue.put("USERNAME", getPlayerNAME());
                                ds.getReference().set(queryValue, SetOptions.merge())
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                // Both success and failure bump progress.done. The task
                                                // therefore ends after the last of the progress.total
                                                // writes has settled, whatever its outcome. For
                                                // example, with 3 documents finishTask runs on the
                                                // third callback. Listeners added without an
                                                // executor run on the main thread, so the counter is
                                                // only changed there.
                                                if (++progress.done == progress.total) {
                                                    finishTask();
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        if (++progress.done == progress.total) {
                                            finishTask();
                                        }
                                    }
                                });
                            }

                            return;

                        }
                        // A query that was not successful is finished by its failure or cancel
                        // listener below.
                    }
                }).addOnCanceledListener(new OnCanceledListener() {
            @Override
            public void onCanceled() {
                // A cancelled query also ends the task, so the queue cannot stall on it.
                finishTask();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                finishTask();
            }
        });
    }

    public static void FBDB_CHANGENAME2() {

        // FBDB_CHANGENAME has just loaded both fields. An empty one leaves the friend entries as
        // they are.
        if (PlayerNAME.trim().isEmpty() || PlayerID.trim().isEmpty())
            return;

        // The database handle is created lazily, once per process. A failure in
        // setPersistenceEnabled is ignored and the handle is still used.
        if (friends_db == null) {
            friends_db = FirebaseDatabase.getInstance("https://friends-db.example/");
            try {
                friends_db.setPersistenceEnabled(true);
            } catch (Exception e) {
            }
        }
        // Called on every rename so the handle reconnects even if it was taken offline.
        friends_db.goOnline();

        final DatabaseReference friends_db_ref = friends_db.getReference();
        // No local mirror of the whole tree is kept. Only the two queries below fetch data.
        friends_db_ref.keepSynced(false);

        // Finds friend entries under fr in which this player is p1. The matching display name
        // lives in the sibling child p1n.
        friends_db_ref.child("fr").orderByChild("p1").equalTo(PlayerID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                for (DataSnapshot ds : dataSnapshot.getChildren()) {
                    // Only the p1n child is overwritten. The rest of each entry is kept.
                    ds.getRef().child("p1n").setValue(getPlayerNAME());
                }

                // The p2 lookup starts only after the p1 results arrive. If the first query is
                // cancelled, the p2 names are not updated.
                friends_db_ref.child("fr").orderByChild("p2").equalTo(PlayerID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        for (DataSnapshot ds : dataSnapshot.getChildren()) {
                            ds.getRef().child("p2n").setValue(getPlayerNAME());
                        }
                    }

                    // Errors are ignored. No task state depends on this method.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });


            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * Holds the FBDB_SyncStatsAll snapshot listener so that its callback can remove it after one
     * answer.
     */
    private static ListenerRegistration regSyncStatsAll = null;

    public static void FBDB_SyncStatsAll(boolean force) {

        // A missing key reads as 0, which makes the elapsed time huge, so the first sync on a
        // device always runs.
        long last_time = SharedPref.instance().getValuelong("LastTimeSync", 0L);
        // 72 * 3600 * 1000 = 259,200,000 ms, which still fits in an int. For example, a sync 10
        // hours ago gives 36,000,000, below the limit, so the task ends unless force is set.
        if (System.currentTimeMillis() - last_time < (72 * 3600 * 1000) &&
                force ==false) {
            finishTask();
            return;
        }
        ProviderId=SharedPref.instance().getValue("ProviderId", "");
        PlayerID=SharedPref.instance().getValue("PlayerNameIDFireBase", "");
        PlayerNAME=SharedPref.instance().getValue("PlayerName", "");

        // Unlike the rename, the sync requires a provider id, but not a name.
        if(ProviderId.trim().isEmpty())
        {
            finishTask();
            return;
        }
        if(PlayerID.trim().isEmpty())
        {
            finishTask();
            return;
        }

        // Reached only with a non-blank id, so in practice this stops the sync when no Firestore
        // client exists.
        if(PlayerID.equalsIgnoreCase("") || FBDB==null)
        {
            finishTask();
            return;
        }

        // A lambda may only capture effectively final locals. Wrapping the query lets the listener
        // null it after its single answer.
        class QueryWrapper {
            Query q;

            QueryWrapper(Query q) {
                this.q = q;
            }
        }

        final QueryWrapper queryWrapper = new QueryWrapper(FBDB.collection("GAMESTATS")
                        .whereEqualTo("USER", PlayerID));
        // A snapshot listener that acts once: after its first callback it removes its own
        // registration below.
        EventListener<QuerySnapshot> listener = (snapshot, error) -> {
            // A null snapshot or any error ends the task in the else branch without touching local
            // data.
            if (snapshot != null && error == null) {
                // The timestamp is stored only once the query has answered, so a run that stops for
                // an empty id, a missing client or a failed query starts no 72-hour window. A forced
                // run resets the window too.
                SharedPref.instance().setValue("LastTimeSync", System.currentTimeMillis());
                List<DocumentSnapshot> lstDoc = snapshot.getDocuments();
                if (lstDoc.size() == 0) {
                    finishTask();
                    return;
                }

                final Progress progress = new Progress();
                progress.total = snapshot.getDocuments().size();

                for (final DocumentSnapshot ds : snapshot.getDocuments()) {
                    // These are declared for each document, so a document that lacks a field never
                    // keeps the value read from the previous one. VID starts at 1 while the other
                    // keys start at -1, so a missing VID alone never skips a document.
                    long VID = 1, GAME_ID = -1, GAMEYEAR = -1, GAMEMONTH = -1, BESTTIME = -1,
                            TOTALTIME = -1, GAMESCOUNT = -1, WINS = -1, GAMMONWINS = -1, MARSWINS = -1, LOSES = -1, TOTALPOINTS = -1;
                    // Each field is checked for presence and non-null before getLong, because
                    // getLong returns a Long and unboxing a null into these long locals would
                    // throw.
                    if (ds.contains("VID")==true && ds.get(FieldPath.of("VID")) != null)
                        VID = ds.getLong("VID");
                    if (ds.contains("GAME_ID")==true &&  ds.get(FieldPath.of("GAME_ID")) != null)
                        GAME_ID = ds.getLong("GAME_ID");
                    if (ds.contains("GAMEMONTH")==true && ds.get(FieldPath.of("GAMEMONTH")) != null)
                        GAMEMONTH = ds.getLong("GAMEMONTH");
                    if (ds.contains("GAMEYEAR")==true && ds.get(FieldPath.of("GAMEYEAR")) != null)
                        GAMEYEAR = ds.getLong("GAMEYEAR");

                    // VID, GAME_ID, GAMEMONTH and GAMEYEAR form the row key. A document with any
                    // of them missing or negative is only counted as done, so the progress total
                    // can still be reached.
                    if (VID <= -1 || GAME_ID <= -1 || GAMEMONTH <= -1 || GAMEYEAR <= -1) {
                        if (++progress.done == progress.total) {
                            finishTask();
                        }
                        continue;
                    }

                    if (ds.contains("BESTTIME")==true && ds.get(FieldPath.of("BESTTIME")) != null)
                        BESTTIME = ds.getLong("BESTTIME");
                    if (ds.contains("GAMESCOUNT")==true && ds.get(FieldPath.of("GAMESCOUNT")) != null)
                        GAMESCOUNT = ds.getLong("GAMESCOUNT");
                    if (ds.contains("GAMMONWINS")==true && ds.get(FieldPath.of("GAMMONWINS")) != null)
                        GAMMONWINS = ds.getLong("GAMMONWINS");
                    if (ds.contains("LOSES")==true && ds.get(FieldPath.of("LOSES")) != null)
                        LOSES = ds.getLong("LOSES");
                    if (ds.contains("MARSWINS")==true && ds.get(FieldPath.of("MARSWINS")) != null)
                        MARSWINS = ds.getLong("MARSWINS");
                    if (ds.contains("TOTALPOINTS")==true && ds.get(FieldPath.of("TOTALPOINTS")) != null)
                        TOTALPOINTS = ds.getLong("TOTALPOINTS");
                    if (ds.contains("TOTALTIME")==true && ds.get(FieldPath.of("TOTALTIME")) != null)
                        TOTALTIME = ds.getLong("TOTALTIME");
                    if (ds.contains("WINS")==true && ds.get(FieldPath.of("WINS")) != null)
                        WINS = ds.getLong("WINS");


                    // The four key values are appended as numbers to each local SELECT and UPDATE,
                    // so every statement below touches only the row for this month and game.
                    String sparams = " and GAME_ID=" + GAME_ID + " and VID=" + VID + " and GAMEYEAR=" + GAMEYEAR + " and GAMEMONTH=" + GAMEMONTH;

                    String query = "SELECT BESTTIME,TOTALTIME,GAMESCOUNT,WINS,GAMMONWINS,MARSWINS,LOSES,TOTALPOINTS " +
                            "FROM GAMESTATS where  1=1 " + sparams;
                    Cursor dt_local_cursor = DatabaseManager.getInstance().openSelect(query);
                    // No local row exists, so the remote values are copied in as a new row and
                    // nothing is written back to Firestore.
                    if (dt_local_cursor.getCount() == 0) {

                        // The count is rebuilt from wins and losses instead of trusting the stored
                        // value. For example, 6 wins and 4 losses give 10.
                        GAMESCOUNT = WINS + LOSES;
                        // A plain win scores 1, a gammon 2 and a mars 3. With 5 wins, of which 1
                        // gammon and 1 mars: 5 - 2 + (2 + 3) = 8, i.e. 3 plain wins + 2 + 3. For
                        // GAME_ID 10 the remote TOTALPOINTS is kept as it is.
                        if (GAME_ID != 10)
                            TOTALPOINTS = WINS - (MARSWINS + GAMMONWINS) + (2 * GAMMONWINS + 3 * MARSWINS);

                        DatabaseManager.getInstance()
                                .execSQL(" INSERT INTO GAMESTATS(GAME_ID,VID,GAMEYEAR,GAMEMONTH,BESTTIME,TOTALTIME,GAMESCOUNT,WINS,GAMMONWINS,MARSWINS,LOSES,TOTALPOINTS) " +
                                        "VALUES(" +
                                        GAME_ID + "," +
                                        VID + "," +
                                        GAMEYEAR + "," +
                                        GAMEMONTH + "," +
                                        BESTTIME + "," +
                                        TOTALTIME + "," +
                                        GAMESCOUNT + "," +
                                        WINS + "," +
                                        GAMMONWINS + "," +
                                        MARSWINS + "," +
                                        LOSES + "," +
                                        TOTALPOINTS +
                                        ");");
                        // The inserted row already equals the remote values, so only the counter
                        // advances here.
                        if (++progress.done == progress.total) {
                            finishTask();
                        }

                    } else {

                        dt_local_cursor.moveToFirst();
                        // A remote best time is taken only if it is above 5000 ms and the local
                        // one is unset (0) or slower. For example, local 55000 and remote 40000
                        // store 40000, while a remote 3000 is ignored.
                        if (BESTTIME > 5000)
                            DatabaseManager.getInstance().execSQL("update GAMESTATS set " +
                                    "BESTTIME=" + BESTTIME + " " +
                                    "where " +
                                    "(BESTTIME = 0  or BESTTIME>" + BESTTIME + ") " + sparams
                            );
                        // Each counter update applies only where the local value is smaller, so
                        // the local row ends with the larger of the two values field by field.
                        DatabaseManager.getInstance().execSQL("update GAMESTATS set " +
                                "TOTALTIME=" + TOTALTIME + " where TOTALTIME<" + TOTALTIME + sparams);

                        DatabaseManager.getInstance().execSQL("update GAMESTATS set " +
                                "WINS=" + WINS + " where WINS<" + WINS + sparams
                        );
                        DatabaseManager.getInstance().execSQL("update GAMESTATS set " +
                                "GAMMONWINS=" + GAMMONWINS + " where GAMMONWINS<" + GAMMONWINS + sparams
                        );
                        DatabaseManager.getInstance().execSQL("update GAMESTATS set " +
                                "MARSWINS=" + MARSWINS + " where MARSWINS<" + MARSWINS + sparams
                        );
                        DatabaseManager.getInstance().execSQL("update GAMESTATS set " +
                                "LOSES=" + LOSES + " where LOSES<" + LOSES + sparams
                        );
                        // Rebuilt from the remote wins and losses before the raise-only update, as
                        // in the insert path.
                        GAMESCOUNT = WINS + LOSES;
                        DatabaseManager.getInstance().execSQL("update GAMESTATS set " +
                                "GAMESCOUNT=" + GAMESCOUNT + " where GAMESCOUNT<" + GAMESCOUNT + sparams
                        );

                        if (GAME_ID != 10)
                            TOTALPOINTS = WINS - (MARSWINS + GAMMONWINS) + (2 * GAMMONWINS + 3 * MARSWINS);

                        DatabaseManager.getInstance().execSQL("update GAMESTATS set " +
                                "TOTALPOINTS=" + TOTALPOINTS + " where TOTALPOINTS<" + TOTALPOINTS + sparams
                        );

                        // The first cursor was read before the updates. Reopening it gives the row
                        // as it is after them, which is the basis for the upload.
                        dt_local_cursor.close();
                        query = "SELECT BESTTIME,TOTALTIME,GAMESCOUNT,WINS,GAMMONWINS,MARSWINS,LOSES,TOTALPOINTS " +
                                "FROM GAMESTATS where  1=1 " + sparams;
                        dt_local_cursor = DatabaseManager.getInstance().openSelect(query);
                        dt_local_cursor.moveToFirst();

                        // Key fields plus the current player's id and name, merged into the remote
                        // document so that fields not listed here are kept.
                        Map<String, Object> queryValue = new HashMap<>();
                        queryValue.put("USER", PlayerID);
                        queryValue.put("USERNAME", PlayerNAME);
                        queryValue.put("GAME_ID", GAME_ID);
                        queryValue.put("VID", VID);
                        queryValue.put("GAMEYEAR", GAMEYEAR);
                        queryValue.put("GAMEMONTH", GAMEMONTH);
                        // The cursor columns follow the SELECT order: 0 BESTTIME, 1 TOTALTIME, 2
                        // GAMESCOUNT, 3 WINS, 4 GAMMONWINS, 5 MARSWINS, 6 LOSES, 7 TOTALPOINTS.
                        // Best time takes the smaller of the values above 0 (0 is unset, -1 missing)
                        // and every counter takes the larger one.
                        queryValue.put("BESTTIME", dt_local_cursor.getLong(0) > 0 && (BESTTIME <= 0 || dt_local_cursor.getLong(0) < BESTTIME)
                                ? dt_local_cursor.getLong(0) : Math.max(BESTTIME, 0));
                        queryValue.put("TOTALTIME", Math.max(dt_local_cursor.getLong(1), TOTALTIME));
                        // Uses local WINS + LOSES (columns 3 and 6) rather than the stored count
                        // in column 2. For example, local 7 wins and 4 losses against a remote
                        // count of 9 uploads 11.
                        queryValue.put("GAMESCOUNT", Math.max(dt_local_cursor.getLong(3) + dt_local_cursor.getLong(6), GAMESCOUNT));
                        queryValue.put("WINS", Math.max(dt_local_cursor.getLong(3), WINS));
                        queryValue.put("GAMMONWINS", Math.max(dt_local_cursor.getLong(4), GAMMONWINS));
                        queryValue.put("MARSWINS", Math.max(dt_local_cursor.getLong(5), MARSWINS));
                        queryValue.put("LOSES", Math.max(dt_local_cursor.getLong(6), LOSES));
                        queryValue.put("TOTALPOINTS", Math.max(dt_local_cursor.getLong(7), TOTALPOINTS));


                        // Success and failure both advance the progress counter here. The task
                        // finishes when every document has reported back.
                        ds.getReference().set(queryValue, SetOptions.merge()).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (++progress.done == progress.total) {
                                    finishTask();
                                }
                            }
                        });
                    }
                    // Closes the cursor in both branches. In the update branch this is the
                    // reopened cursor, the first one having been closed earlier.
                    dt_local_cursor.close();

                }
            } else {
                // The listener is still removed below, so a failed query does not fire again
                // later.
                finishTask();
            }

            // Both the registration and the query are dropped after the first answer, so later
            // changes to the collection do not rerun the sync.
            queryWrapper.q = null;
            if (regSyncStatsAll != null) {
                regSyncStatsAll.remove();
                regSyncStatsAll = null;
            }

        };

        // Firestore delivers the first snapshot asynchronously, and it may come from the local
        // cache. The registration is kept so that the callback can remove it.
        regSyncStatsAll = queryWrapper.q.addSnapshotListener(listener);
    }

    /**
     * The public entry point to tick.
     */
    public static void requestTick() {
        tick();
    }


    public static String getPlayerID() {
        return PlayerID;
    }
    public static String getPlayerNAME() {
        return PlayerNAME;
    }

    /**
     * Returns the shared synchronized queue itself, so callers add to the same list that tick
     * reads.
     */
    public static List getMassages() {
        return massages;
    }

    /**
     * Must be called exactly once per started task: it drops the code at the head of the queue and
     * releases the working flag for the next tick.
     */
    public static void finishTask() {
        TavlaApplication.log("FB_EXEC", "finishTask");
        try {
            if (getMassages().size() > 0)
                getMassages().remove(0);
        } catch (Exception ex) {
            // If removing the head fails, the whole queue is dropped so that a bad head cannot
            // block later ticks.
            getMassages().clear();
        }
        // Cleared last, so tick does not start the next task before the finished code has left the
        // queue.
        working = false;
    }


    @Override
    public void onLowMemory() {
    }

    /**
     * Returns true so that onRebind is called for later clients.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * The two steps are independent. A failure in either one is ignored and never stops the other.
     */
    public void ClearCahce() {
        try {

            // The disk cache may only be cleared off the main thread: there clearDiskCache throws,
            // the throw is caught below, so only the Glide step is skipped and deleteCache still runs.
            Glide.get(getApplicationContext()).clearDiskCache();
        } catch (Exception ex) {
        }

        try {
            TavlaUtils.deleteCache(getApplicationContext());
        } catch (Exception ex) {
        }
    }

    /**
     * Each call queues TickRunnable(5) on the single worker, behind any run already waiting.
     */
    public void startPeriodic() {
        FB_EXEC_serv.execute(new TickRunnable(5));
    }


    /**
     * Moves statistics stored under the provider id into documents keyed by the current player id.
     * It needs both ids, and FBDB is non-null because tick checks it before calling.
     */
    private void FixCombineStats() {

        ProviderId=SharedPref.instance().getValue("ProviderId", "");
        PlayerID=SharedPref.instance().getValue("PlayerNameIDFireBase", "");
        PlayerNAME=SharedPref.instance().getValue("PlayerName", "");
        if(ProviderId.trim().isEmpty())
        {
            finishTask();
            return;
        }
        if(PlayerID.trim().isEmpty())
        {
            finishTask();
            return;
        }

        // The same collection reference is used for the query, the target lookups and the batch.
        final CollectionReference DB = FBDB.collection("GAMESTATS");

        // A one-element array, so that the callback can clear the query reference after its single
        // run.
        final Query[] querys = {DB.whereEqualTo("USER", ProviderId)};

        EventListener<QuerySnapshot> listener=(snapshot, e)->
        {
            combineStatsCallback(DB,querys,snapshot,e);
        };

        // The registration is kept so that combineStatsCallback can remove it after the first
        // answer.
        regCombineStats = querys[0].addSnapshotListener(listener);

    }

    /**
     * This is the snapshot callback of FixCombineStats and merges each source document into the
     * player's one. Per-document results are ignored, and the task is finished once after the loop.
     */
    private void combineStatsCallback(CollectionReference DB, Query[] querys,
                                      final QuerySnapshot snapshot, FirebaseFirestoreException error)
    {
        // A null snapshot or an error skips the merge, but the listener is still removed and the
        // task finished below.
        if (snapshot != null && error == null) {
            for (final DocumentSnapshot ds : snapshot.getDocuments()) {

                // continue, not return: the later documents are still merged and the task is
                // finished below
                if (ds.contains("GAME_ID") == false || ds.contains("VID") == false || ds.contains("GAMEYEAR") == false || ds.contains("GAMEMONTH") == false)
                    continue;

                // The target id joins the player id and the four key values with underscores. For
                // example, PlayerID p with GAME_ID 2, VID 1, GAMEYEAR y and GAMEMONTH m gives
                // p_2_1_y_m.
                String getID = PlayerID + "_" +
                        ds.getLong("GAME_ID") + "_" +
                        ds.getLong("VID") + "_" +
                        ds.getLong("GAMEYEAR") + "_" +
                        ds.getLong("GAMEMONTH");

                // Source.DEFAULT reads from the server and falls back to the cache when the server
                // cannot be reached.
                DB.document(getID)
                        .get(Source.DEFAULT)
                        .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                            @Override
                            public void onComplete(Task<DocumentSnapshot> task) {
                                if (task.isSuccessful()) {
                                    DocumentSnapshot thisSnap = task.getResult();

                                    HashMap<String, Object> queryValue = new HashMap<>();
                                    queryValue.put("USER", PlayerID);
                                    queryValue.put("USERNAME", PlayerNAME);
                                    queryValue.put("GAME_ID", ds.getLong("GAME_ID"));
                                    queryValue.put("VID", ds.getLong("VID"));
                                    queryValue.put("GAMEYEAR", ds.getLong("GAMEYEAR"));
                                    queryValue.put("GAMEMONTH", ds.getLong("GAMEMONTH"));

                                    // No target document exists yet, so the source values are
                                    // copied unchanged.
                                    if (!thisSnap.exists()) {
                                        queryValue.put("BESTTIME", ds.getLong("BESTTIME"));
                                        queryValue.put("TOTALTIME", ds.getLong("TOTALTIME"));
                                        queryValue.put("GAMESCOUNT", ds.getLong("GAMESCOUNT"));
                                        queryValue.put("WINS", ds.getLong("WINS"));
                                        queryValue.put("GAMMONWINS", ds.getLong("GAMMONWINS"));
                                        queryValue.put("MARSWINS", ds.getLong("MARSWINS"));
                                        queryValue.put("LOSES", ds.getLong("LOSES"));
                                        queryValue.put("TOTALPOINTS", ds.getLong("TOTALPOINTS"));
                                        //no need to check/merge
                                    } else {

                                        // A target without a best time counts as 0.
                                        long old_bt = 0;
                                        if (thisSnap.contains("BESTTIME") == true && thisSnap.get(FieldPath.of("BESTTIME")) != null)
                                            old_bt = thisSnap.getLong("BESTTIME");

                                        // A source best time replaces the target's only if it is
                                        // lower and above 15000 ms. For example, target 60000 and
                                        // source 40000 write 40000, while source 10000 leaves the
                                        // field out, so the merge keeps 60000. With no source
                                        // value, the target's old value is written back.
                                        if (ds.contains("BESTTIME") == true && ds.get(FieldPath.of("BESTTIME")) != null) {
                                            if (ds.getLong("BESTTIME") < old_bt && ds.getLong("BESTTIME") > (15 * 1000))
                                                queryValue.put("BESTTIME", ds.getLong("BESTTIME"));
                                        } else {
                                            queryValue.put("BESTTIME", old_bt);
                                        }

                                        // Each counter is summed when the target has it, since the
                                        // two documents hold separate play under different ids.
                                        // For example, target WINS 4 and source WINS 3 give 7.
                                        // Otherwise the source value is copied.
                                        if (thisSnap.contains("TOTALTIME") == true && thisSnap.get(FieldPath.of("TOTALTIME")) != null)
                                            queryValue.put("TOTALTIME", thisSnap.getLong("TOTALTIME") +
                                                    ds.getLong("TOTALTIME"));
                                        else
                                            queryValue.put("TOTALTIME", ds.getLong("TOTALTIME"));
                                        if (thisSnap.contains("GAMESCOUNT") == true && thisSnap.get(FieldPath.of("GAMESCOUNT")) != null)
                                            queryValue.put("GAMESCOUNT", thisSnap.getLong("GAMESCOUNT") +
                                                    ds.getLong("GAMESCOUNT"));
                                        else
                                            queryValue.put("GAMESCOUNT", ds.getLong("GAMESCOUNT"));
                                        if (thisSnap.contains("WINS") == true && thisSnap.get(FieldPath.of("WINS")) != null)
                                            queryValue.put("WINS", thisSnap.getLong("WINS") +
                                                    ds.getLong("WINS"));
                                        else
                                            queryValue.put("WINS", ds.get(FieldPath.of("WINS")));
                                        if (thisSnap.contains("GAMMONWINS") == true && thisSnap.get(FieldPath.of("GAMMONWINS")) != null)
                                            queryValue.put("GAMMONWINS", thisSnap.getLong("GAMMONWINS") +
                                                    ds.getLong("GAMMONWINS"));
                                        else
                                            queryValue.put("GAMMONWINS", ds.getLong("GAMMONWINS"));
                                        if (thisSnap.contains("MARSWINS") == true && thisSnap.get(FieldPath.of("MARSWINS")) != null)
                                            queryValue.put("MARSWINS", thisSnap.getLong("MARSWINS") +
                                                    ds.getLong("MARSWINS"));
                                        else
                                            queryValue.put("MARSWINS", ds.getLong("MARSWINS"));
                                        if (thisSnap.contains("LOSES") == true && thisSnap.get(FieldPath.of("LOSES")) != null)
                                            queryValue.put("LOSES", thisSnap.getLong("LOSES") +
                                                    ds.getLong("LOSES"));
                                        else
                                            queryValue.put("LOSES", ds.getLong("LOSES"));

                                        if (thisSnap.contains("TOTALPOINTS") == true && thisSnap.get(FieldPath.of("TOTALPOINTS")) != null)
                                            queryValue.put("TOTALPOINTS", thisSnap.getLong("TOTALPOINTS") +
                                                    ds.getLong("TOTALPOINTS"));
                                        else
                                            queryValue.put("TOTALPOINTS", ds.getLong("TOTALPOINTS"));
                                    }

                                    // One batch commits the merged target and the deletion of the
                                    // source together. Either both apply or neither does, so
                                    // statistics are neither lost nor counted twice.
                                    final WriteBatch batch = DB.getFirestore().batch();

                                    batch.set(thisSnap.getReference(), queryValue, SetOptions.merge());
                                    // delete the merged source document in the same batch
                                    batch.delete(ds.getReference());
                                    // The commit result is not checked, and the task does not wait
                                    // for it.
                                    batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(Task<Void> task) {
                                            // do nothing
                                        }
                                    });

                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                            }
                        }).addOnCanceledListener(new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                            }
                        });
            }
        }

        // Removing the registration makes this callback run only once, even though a snapshot
        // listener would otherwise report every later change.
        if(regCombineStats!=null){
            regCombineStats.remove();
            regCombineStats=null;
        }

        // Drops the query reference held for this run.
        querys[0]=null;
        // Runs once per callback, whether or not any document was merged.
        finishTask();
    }

}
