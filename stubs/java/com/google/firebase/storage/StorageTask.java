// Stand-in for firebase-storage (not served here): a Task whose outcome is posted to the main looper.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

public abstract class StorageTask<S> extends Task<S> {
    private final TaskCompletionSource<S> source = new TaskCompletionSource<>();
    private final Task<S> task = source.getTask();
    private volatile boolean canceled;

    void finish(S result, Exception error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.trySetResult(result);
            else source.trySetException(error);
        });
    }

    public boolean isInProgress() {
        return !task.isComplete();
    }

    /**
     * Canceling fails the task with a CancellationException, whereas Firebase fails it with a
     * StorageException carrying its canceled code; a finish still queued on the main looper is
     * then ignored by trySetResult or trySetException.
     */
    public boolean cancel() {
        canceled = source.trySetException(new CancellationException("Đã hủy"));
        return canceled;
    }

    @Override
    public StorageTask<S> addOnSuccessListener(OnSuccessListener<? super S> l) {
        task.addOnSuccessListener(l);
        return this;
    }

    @Override
    public StorageTask<S> addOnSuccessListener(Activity a, OnSuccessListener<? super S> l) {
        task.addOnSuccessListener(a, l);
        return this;
    }

    @Override
    public StorageTask<S> addOnSuccessListener(Executor e, OnSuccessListener<? super S> l) {
        task.addOnSuccessListener(e, l);
        return this;
    }

    @Override
    public StorageTask<S> addOnFailureListener(OnFailureListener l) {
        task.addOnFailureListener(l);
        return this;
    }

    @Override
    public StorageTask<S> addOnFailureListener(Activity a, OnFailureListener l) {
        task.addOnFailureListener(a, l);
        return this;
    }

    @Override
    public StorageTask<S> addOnFailureListener(Executor e, OnFailureListener l) {
        task.addOnFailureListener(e, l);
        return this;
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public S getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> S getResult(Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }
}
