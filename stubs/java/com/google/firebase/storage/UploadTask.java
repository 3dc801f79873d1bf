/*
 * Stand-in for Firebase Storage's UploadTask (not served): stores the bytes at its reference on
 * the main thread after the call returns, reports progress once, then succeeds.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    final StorageReference ref;
    private long transferred;
    private long total = -1;
    private Uri downloadUrl;

    UploadTask(StorageReference ref, Callable<byte[]> bytes) {
        this.ref = ref;
        ref.storage.activeUploads.add(this);
        // The bytes are read and stored on the main thread, so putFile also reads its Uri there;
        // Firebase runs uploads off the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                byte[] data = bytes.call();
                transferred = total = data.length;
                reportProgress(getSnapshot());
                if (!isComplete()) {
                    downloadUrl = ref.storage.put(ref.path, data);
                    source.setResult(getSnapshot());
                }
            } catch (Exception e) {
                source.trySetException(e);
            }
            ref.storage.activeUploads.remove(this);
        });
    }

    public TaskSnapshot getSnapshot() {
        return new TaskSnapshot();
    }

    public class TaskSnapshot {
        public UploadTask getTask() {
            return UploadTask.this;
        }

        public StorageReference getStorage() {
            return ref;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
