/*
 * Stand-in for Firebase Storage's StorageReference (not served): a path in this app's storage.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    final FirebaseStorage storage;
    final String path; // segments joined by "/", no leading or trailing "/"; "" is the root

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder child = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                child.append(child.length() > 0 ? "/" : "").append(segment);
            }
        }
        return new StorageReference(storage, child.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    public UploadTask putBytes(byte[] bytes) {
        return new UploadTask(this, () -> bytes);
    }

    public UploadTask putFile(Uri uri) {
        return new UploadTask(this, () -> {
            try (InputStream in = FirebaseApp.getInstance().getApplicationContext()
                    .getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        });
    }

    public StreamDownloadTask getStream() {
        byte[] blob = storage.blobs.get(path);
        return new StreamDownloadTask(blob == null ? null : new ByteArrayInputStream(blob), notFound());
    }

    public Task<Void> delete() {
        // A missing object fails the task with FileNotFoundException in this stub, both here and
        // in getStream; Firebase fails both with a StorageException whose code marks the object as
        // not found.
        return storage.delete(path) ? Tasks.forResult(null) : Tasks.forException(notFound());
    }

    /** The uploads still running to this reference or below it. */
    public List<UploadTask> getActiveUploadTasks() {
        List<UploadTask> tasks = new ArrayList<>();
        for (UploadTask task : storage.activeUploads) {
            String target = task.ref.path;
            if (target.equals(path) || target.startsWith(path + "/")) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    private FileNotFoundException notFound() {
        return new FileNotFoundException("Object does not exist at " + this);
    }

    @Override
    public String toString() {
        return "gs://" + storage.bucket + "/" + path;
    }
}
