/*
 * Stand-in for Firebase Storage's StreamDownloadTask (not served): a download of a blob as a
 * stream, done at once; its listeners still hear of it on the main thread, after the call.
 */
package com.google.firebase.storage;

import java.io.InputStream;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {
    private final InputStream stream;

    /** A null stream (no blob at the path) fails the task with the given error. */
    StreamDownloadTask(InputStream stream, Exception missing) {
        this.stream = stream;
        if (stream == null) {
            source.setException(missing);
        } else {
            source.setResult(new TaskSnapshot());
        }
    }

    public class TaskSnapshot {
        public InputStream getStream() {
            return stream;
        }
    }
}
