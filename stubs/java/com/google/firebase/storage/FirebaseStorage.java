/*
 * Stand-in for Firebase Storage (not served): the blobs of this app instance, kept by path. Each
 * blob is also written to a file under the app's cache dir, whose file: Uri is its download URL.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final FirebaseApp app;
    final String bucket;
    final Map<String, byte[]> blobs = new ConcurrentHashMap<>();
    final List<UploadTask> activeUploads = new ArrayList<>();

    private FirebaseStorage(FirebaseApp app) {
        this.app = app;
        bucket = app.getApplicationContext().getPackageName() + ".appspot.com";
    }

    public static synchronized FirebaseStorage getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseStorage(app);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    public StorageReference getReference(String path) {
        return getReference().child(path);
    }

    /** Takes back what StorageReference.toString() gives: gs://<bucket>/<path>. */
    public StorageReference getReferenceFromUrl(String url) {
        return getReference(url.substring(("gs://" + bucket).length()));
    }

    Uri put(String path, byte[] data) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        blobs.put(path, data);
        return Uri.fromFile(file);
    }

    boolean delete(String path) {
        file(path).delete();
        return blobs.remove(path) != null;
    }

    private File file(String path) {
        return new File(app.getApplicationContext().getCacheDir(), "firebase-storage/" + path);
    }
}
