// Stand-in for firebase-database (not served here): a path in the in-memory tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        for (String s : pathString.split("/")) if (!s.isEmpty()) p.add(s);
        return new DatabaseReference(db, p);
    }

    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores strings, numbers, booleans, maps and beans (by Gson); null removes. */
    public Task<Void> setValue(Object value) {
        db.set(path, value);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        FirebaseDatabase.post(() -> done.setResult(null));
        return done.getTask();
    }
}
