// Stand-in for firebase-storage (not served here): files in one local folder, any bucket name.
package com.google.firebase.storage;

import android.app.Application;

import java.io.File;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    /** "gs://bucket/some/path": the bucket is not told apart. */
    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://")) throw new IllegalArgumentException("Không phải địa chỉ gs://: " + url);
        int slash = url.indexOf('/', 5);
        return getReference().child(slash < 0 ? "" : url.substring(slash + 1));
    }

    /** System property dongdua.storage.dir, else the app's files dir + "/storage". */
    static File folder() {
        String dir = System.getProperty("dongdua.storage.dir");
        if (dir != null) return new File(dir);
        return new File(app().getFilesDir(), "storage");
    }

    static Application app() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
