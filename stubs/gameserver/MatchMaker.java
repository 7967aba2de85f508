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
        db.e().m("wr2").d(m.queues);
        db.e().m("pr_r").d(m.requests);
        return m;
    }

    public void stop() {
        db.e().m("wr2").i(queues);
        db.e().m("pr_r").i(requests);
    }

    /** The current value (the in-memory get() completes at once), not the one of the callback. */
    private static DataSnapshot now(DatabaseReference ref) {
        return ref.a.p(ref).getResult();
    }

    private void pairQueues() {
        for (DataSnapshot queue : now(db.e().m("wr2")).c()) {
            List<DataSnapshot> waiting = new ArrayList<>();
            for (DataSnapshot entry : queue.c()) {
                if ("".equals(entry.a("rr").d()) && entry.a("id").d() instanceof String
                        && !paired.contains(entry.b.b.toString())) {
                    waiting.add(entry);
                }
            }
            // Earliest "ct" first; an entry without one yet counts as the latest (c() kept key order).
            waiting.sort((x, y) -> Long.compare(ct(x), ct(y)));
            while (waiting.size() > 1) {
                DataSnapshot first = waiting.remove(0);
                for (int i = 0; i < waiting.size(); i++) {
                    if (!first.a("id").d().equals(waiting.get(i).a("id").d())) {
                        DataSnapshot second = waiting.remove(i);
                        String room = room(first.a("id").d(), first.a("n").d(),
                                second.a("id").d(), second.a("n").d());
                        paired.add(first.b.b.toString());
                        paired.add(second.b.b.toString());
                        first.b.m("rr").p(room);
                        second.b.m("rr").p(room);
                        break;
                    }
                }
            }
        }
    }

    private void answerRequests() {
        for (DataSnapshot req : now(db.e().m("pr_r")).c()) {
            Object ans = req.a("f_ans").d();
            Object rr = req.a("rr").d();
            if (ans instanceof Long && (Long) ans == 1L && (rr == null || "".equals(rr))
                    && req.a("id").d() != null && !paired.contains(req.b.b.toString())) {
                String room = room(req.a("id").d(), req.a("id_n").d(), req.a("f_id").d(), req.a("f_n").d());
                paired.add(req.b.b.toString());
                req.b.m("rr").p(room);
            }
        }
    }

    private static long ct(DataSnapshot entry) {
        Object ct = entry.a("ct").d();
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
        db.e().m(room).p(h);
        return room;
    }
}
