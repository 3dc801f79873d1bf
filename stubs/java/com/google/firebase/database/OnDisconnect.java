/*
 * Stand-in for the Firebase Realtime Database's OnDisconnect (not served): writes the server keeps
 * and makes when the connection goes (FirebaseDatabase.goOffline).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class OnDisconnect {
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public Task<Void> setValue(Object value) {
        ref.db.onDisconnect(ref.path, Mapper.serialize(value), false);
        return ref.db.write(Collections.<String, Object>emptyMap(), ref, null);
    }

    /** Drops the pending writes at and below this location. */
    public Task<Void> cancel() {
        ref.db.onDisconnect(ref.path, null, true);
        return ref.db.write(Collections.<String, Object>emptyMap(), ref, null);
    }
}
