/*
 * Stand-in for Firebase Storage's StorageTask (not served): the base of UploadTask and
 * StreamDownloadTask, a play-services Task whose result a subclass sets through `source`.
 */
package com.google.firebase.storage;

import android.app.Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class StorageTask<T> extends Task<T> {
    final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    private final Task<T> task = source.getTask();
    private final List<OnProgressListener<? super T>> progressListeners = new ArrayList<>();

    /** Ends a task still running with a failure, as Firebase reports a cancel to failure listeners. */
    public boolean cancel() {
        return source.trySetException(new IOException("The operation was cancelled."));
    }

    public boolean isInProgress() {
        return !task.isComplete();
    }

    /** The activity is not used: progress is reported once, just before the task ends. */
    public StorageTask<T> addOnProgressListener(Activity activity, OnProgressListener<? super T> listener) {
        progressListeners.add(listener);
        return this;
    }

    void reportProgress(T snapshot) {
        for (OnProgressListener<? super T> listener : new ArrayList<>(progressListeners)) {
            if (!task.isComplete()) {
                listener.onProgress(snapshot);
            }
        }
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    /**
     * Stays false after cancel(), which in this stub ends the task with an IOException; Firebase's
     * StorageTask returns true here once a task has been cancelled, and its failure carries a
     * StorageException.
     */
    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public T getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> T getResult(Class<X> type) throws X {
        return task.getResult(type);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public StorageTask<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Executor executor, OnSuccessListener<? super T> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        task.addOnCompleteListener(done -> listener.onComplete(this));
        return this;
    }
}
