/*
 * Stand-in for the game's match-making server, working on an in-memory FirebaseDatabase. It pairs
 * two waiting players of the same game type under "wr2/vg<N>", and answered friend requests under
 * "pr_r", by writing a room {c, s, cn, sn, cot, sot} at the root and its id into the entries' "rr".
 */
package gameserver;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MatchMaker {

    private final FirebaseDatabase db;
    private final long moveSeconds;
    /** Paths of the queue entries and requests already given a room. */
    private final Set<String> paired = new HashSet<>();

    private final ValueEventListener queues = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot s) {
            pairQueues();
        }

        @Override
        public void onCancelled(DatabaseError e) {
        }
    };

    private final ValueEventListener requests = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot s) {
            answerRequests();
        }

        @Override
        public void onCancelled(DatabaseError e) {
        }
    };

    private MatchMaker(FirebaseDatabase db, long moveSeconds) {
        this.db = db;
        this.moveSeconds = moveSeconds;
    }

    public static MatchMaker start(FirebaseDatabase db, long moveSeconds) {
        MatchMaker m = new MatchMaker(db, moveSeconds);
        db.getReference().child("wr2").addValueEventListener(m.queues);
        db.getReference().child("pr_r").addValueEventListener(m.requests);
        return m;
    }

    public void stop() {
        db.getReference().child("wr2").removeEventListener(queues);
        db.getReference().child("pr_r").removeEventListener(requests);
    }

    /** The current value (the in-memory get() completes at once), not the one of the callback. */
    private static DataSnapshot now(DatabaseReference ref) {
        return ref.get().getResult();
    }

    private void pairQueues() {
        for (DataSnapshot queue : now(db.getReference().child("wr2")).getChildren()) {
            List<DataSnapshot> waiting = new ArrayList<>();
            for (DataSnapshot entry : queue.getChildren()) {
                if ("".equals(entry.child("rr").getValue()) && entry.child("id").getValue() instanceof String
                        && !paired.contains(entry.getRef().getPath().toString())) {
                    waiting.add(entry);
                }
            }
            // Earliest "ct" first; an entry without one yet counts as the latest (getChildren() kept key
            // order).
            waiting.sort((x, y) -> Long.compare(ct(x), ct(y)));
            while (waiting.size() > 1) {
                DataSnapshot first = waiting.remove(0);
                for (int i = 0; i < waiting.size(); i++) {
                    if (!first.child("id").getValue().equals(waiting.get(i).child("id").getValue())) {
                        DataSnapshot second = waiting.remove(i);
                        String room = room(first.child("id").getValue(), first.child("n").getValue(),
                                second.child("id").getValue(), second.child("n").getValue());
                        paired.add(first.getRef().getPath().toString());
                        paired.add(second.getRef().getPath().toString());
                        first.getRef().child("rr").setValue(room);
                        second.getRef().child("rr").setValue(room);
                        break;
                    }
                }
            }
        }
    }

    private void answerRequests() {
        for (DataSnapshot req : now(db.getReference().child("pr_r")).getChildren()) {
            Object ans = req.child("f_ans").getValue();
            Object rr = req.child("rr").getValue();
            if (ans instanceof Long && (Long) ans == 1L && (rr == null || "".equals(rr))
                    && req.child("id").getValue() != null && !paired.contains(req.getRef().getPath().toString())) {
                String room = room(req.child("id").getValue(), req.child("id_n").getValue(), req.child("f_id").getValue(), req.child("f_n").getValue());
                paired.add(req.getRef().getPath().toString());
                req.getRef().child("rr").setValue(room);
            }
        }
    }

    private static long ct(DataSnapshot entry) {
        Object ct = entry.child("ct").getValue();
        return ct instanceof Number ? ((Number) ct).longValue() : Long.MAX_VALUE;
    }

    /** Writes a new room at the root, with the server side s and the client side c; returns its id. */
    private String room(Object s, Object sn, Object c, Object cn) {
        String room = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> h = new HashMap<>();
        h.put("s", s);
        h.put("sn", sn);
        h.put("c", c);
        h.put("cn", cn);
        h.put("cot", moveSeconds);
        h.put("sot", moveSeconds);
        db.getReference().child(room).setValue(h);
        return room;
    }
}
