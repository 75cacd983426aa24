// Stand-in for firebase-database (not served here): in-memory JSON tree shared by the process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final Gson GSON = new Gson();
    // Keys that are 32-bit integers come first, in numeric order; then the rest as strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };
    private static FirebaseDatabase instance;

    // Nodes are never changed once stored (a write copies the maps on its path), so snapshots share them.
    private Object root;
    private long pushes;
    private final List<Listen> listens = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    private static Integer asInt(String k) {
        if (!k.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long v = Long.parseLong(k);
        return v == (int) v ? (int) v : null;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Object at(Object node, List<String> path) {
        for (String k : path) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return node;
    }

    synchronized Object get(List<String> path) {
        return at(root, path);
    }

    synchronized String pushKey() {
        // Keys are a process counter, "-K" and twelve digits, not the real SDK's 20-character
        // time-based ids; they still sort in push order.
        return String.format("-K%012d", ++pushes);
    }

    synchronized void set(List<String> path, Object value) {
        root = put(root, path, 0, toTree(GSON.toJsonTree(value)));
        for (Listen l : new ArrayList<>(listens)) l.update();
    }

    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) m.putAll(asMap(node));
        Object child = put(m.get(path.get(i)), path, i + 1, value);
        if (child == null) m.remove(path.get(i));
        else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    private static Object toTree(JsonElement e) {
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (!p.isNumber()) return p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
            BigDecimal d = p.getAsBigDecimal();
            try {
                return d.longValueExact();
            } catch (ArithmeticException notWhole) {
                return d.doubleValue();
            }
        }
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        // Arrays are stored and read back as maps keyed "0", "1" and so on, where the real SDK's
        // getValue() can give a List.
        if (e.isJsonArray()) for (int i = 0; i < e.getAsJsonArray().size(); i++) m.put("" + i, toTree(e.getAsJsonArray().get(i)));
        else if (e.isJsonObject()) for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) m.put(c.getKey(), toTree(c.getValue()));
        m.values().removeIf(Objects::isNull);
        return m.isEmpty() ? null : m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    synchronized void listen(Query q, Object listener, boolean child, boolean once) {
        Listen l = new Listen(q, listener, child);
        if (!once) listens.add(l);
        l.update();
    }

    synchronized void unlisten(Object listener, boolean child) {
        for (Listen l : new ArrayList<>(listens)) {
            if (l.listener == listener && l.child == child) {
                l.active = false;
                listens.remove(l);
            }
        }
    }

    /** One listener on one query: tells it what changed since it last heard, on the main looper. */
    private static final class Listen {
        final Query query;
        final Object listener;
        final boolean child;
        volatile boolean active = true;
        Object last;
        boolean told;

        Listen(Query query, Object listener, boolean child) {
            this.query = query;
            this.listener = listener;
            this.child = child;
        }

        void update() {
            Object now = query.view();
            DatabaseReference ref = query.getRef();
            if (!child) {
                if (told && Objects.equals(now, last)) return;
                DataSnapshot s = new DataSnapshot(ref, now);
                send(() -> ((ValueEventListener) listener).onDataChange(s));
            } else {
                // onChildMoved and onCancelled are never sent here; the real SDK sends
                // onChildMoved when a child's place in an ordered query changes.
                ChildEventListener cl = (ChildEventListener) listener;
                Map<String, Object> old = asMap(last), cur = asMap(now);
                for (Map.Entry<String, Object> e : old.entrySet()) {
                    if (cur.containsKey(e.getKey())) continue;
                    DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    send(() -> cl.onChildRemoved(s));
                }
                String prev = null;
                for (Map.Entry<String, Object> e : cur.entrySet()) {
                    DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    String p = prev;
                    if (!old.containsKey(e.getKey())) send(() -> cl.onChildAdded(s, p));
                    else if (!old.get(e.getKey()).equals(e.getValue())) send(() -> cl.onChildChanged(s, p));
                    prev = e.getKey();
                }
            }
            last = now;
            told = true;
        }

        private void send(Runnable r) {
            post(() -> {
                if (active) r.run();
            });
        }
    }
}
