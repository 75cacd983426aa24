// Stand-in for firebase-database (not served here): an immutable view of a node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A Map, String, Long, Double, Boolean or null. */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        // Maps through Gson and its field rules, unlike the real SDK's mapper, which goes by
        // public getters, setters and fields.
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), type);
    }

    public DataSnapshot child(String path) {
        DatabaseReference c = ref.child(path);
        return new DataSnapshot(c, FirebaseDatabase.at(value, c.path.subList(ref.path.size(), c.path.size())));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.asMap(value).entrySet())
            list.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return list;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
