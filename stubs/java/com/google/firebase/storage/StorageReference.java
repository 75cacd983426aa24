// Stand-in for firebase-storage (not served here): a path under the local storage folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String p = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(p);
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    /** Copies the Uri's content into the folder. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask();
        File f = file();
        // The copy finishes on the calling thread before putFile returns, and any failure is the
        // raw exception, whereas Firebase uploads in the background and fails with
        // StorageException.
        try (InputStream in = FirebaseStorage.app().getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException("Không đọc được tệp: " + uri);
            f.getParentFile().mkdirs();
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            task.finish(new UploadTask.TaskSnapshot(), null);
        } catch (Exception e) {
            task.finish(null, e);
        }
        return task;
    }

    public Task<Void> delete() {
        StorageTask<Void> task = new StorageTask<Void>() {
        };
        // A missing file fails with FileNotFoundException, not Firebase's StorageException.
        task.finish(null, file().delete() ? null : new FileNotFoundException("Không tìm thấy tệp: " + getPath()));
        return task;
    }

    public StreamDownloadTask getStream() {
        StreamDownloadTask task = new StreamDownloadTask();
        try {
            task.finish(new StreamDownloadTask.TaskSnapshot(new FileInputStream(file())), null);
        } catch (FileNotFoundException e) {
            task.finish(null, new FileNotFoundException("Không tìm thấy tệp: " + getPath()));
        }
        return task;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && ((StorageReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
