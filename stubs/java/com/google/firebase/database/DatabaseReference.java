/*
 * Stand-in for the Firebase Realtime Database's DatabaseReference (not served): a location in
 * FirebaseDatabase's in-process tree, with the writes callers make. Values go through Mapper
 * (POJOs, maps, lists, numbers as Long or Double, enums as names); null deletes.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(db, FirebaseDatabase.join(this.path, path));
    }

    /** A child with a new key; keys made later sort after earlier ones. Writes nothing. */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.substring(0, Math.max(0, path.lastIndexOf('/'))));
    }

    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonMap(path, Mapper.serialize(value)), this, null);
    }

    /** Keys are paths relative to this location ("a/b/c"); a null value deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return db.write(paths(update), this, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        db.write(paths(update), this, listener);
    }

    private Map<String, Object> paths(Map<String, Object> update) {
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            values.put(FirebaseDatabase.join(path, e.getKey()), Mapper.serialize(e.getValue()));
        }
        return values;
    }

    public void runTransaction(Transaction.Handler handler) {
        runTransaction(handler, true);
    }

    /**
     * Runs the handler on the current value, again if the value changed meanwhile, then commits;
     * onComplete follows on the main thread.
     */
    public void runTransaction(final Transaction.Handler handler, boolean fireLocalEvents) {
        boolean committed;
        while (true) {
            Object current = db.read(path);
            Transaction.Result result = handler.doTransaction(new MutableData(current));
            committed = result.success;
            synchronized (db) {
                if (!committed || db.read(path) == current) {
                    if (committed) {
                        db.apply(Collections.singletonMap(path, result.value));
                    }
                    break;
                }
            }
        }
        final boolean done = committed;
        final DataSnapshot snapshot = new DataSnapshot(this, db.read(path), null);
        db.post(() -> handler.onComplete(null, done, snapshot));
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }
}
