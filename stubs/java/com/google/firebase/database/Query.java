// Stand-in for firebase-database (not served here): a location, in key order, optionally its last n children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final int limit;

    Query(FirebaseDatabase db, List<String> path, int limit) {
        this.db = db;
        this.path = path;
        this.limit = limit;
    }

    /** Children are always in key order here. */
    public Query orderByKey() {
        return new Query(db, path, limit);
    }

    /**
     * A zero or negative n makes view return the whole node, and a second call just replaces the
     * limit, whereas Firebase throws IllegalArgumentException for both.
     */
    public Query limitToLast(int n) {
        return new Query(db, path, n);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener l) {
        db.listen(this, l, false, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener l) {
        db.listen(this, l, false, false);
        return l;
    }

    public ChildEventListener addChildEventListener(ChildEventListener l) {
        db.listen(this, l, true, false);
        return l;
    }

    public void removeEventListener(ValueEventListener l) {
        db.unlisten(l, false);
    }

    public void removeEventListener(ChildEventListener l) {
        db.unlisten(l, true);
    }

    Object view() {
        Object node = db.get(path);
        Map<String, Object> m = FirebaseDatabase.asMap(node);
        if (limit <= 0 || m.size() <= limit) return node;
        TreeMap<String, Object> last = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        List<String> keys = new ArrayList<>(m.keySet());
        for (String k : keys.subList(keys.size() - limit, keys.size())) last.put(k, m.get(k));
        return last;
    }
}
