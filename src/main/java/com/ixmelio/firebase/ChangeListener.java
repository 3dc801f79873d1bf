package com.ixmelio.firebase;

import com.google.firebase.database.DatabaseError;

/**
 * Indexes are positions in the snapshot list, with no header offset.
 */
public interface ChangeListener {
    /**
     * An event in the array has happened, and the UI needs to be updated
     *
     * @param type     the type of modification
     * @param index    the index of the data
     * @param oldIndex the old index of moved data, or -1 otherwise
     */
    void onChildChanged(ChangeType type, int index, int oldIndex);

    /**
     * The data has been loaded or changed
     */
    void onDataChanged();

    /**
     * This callback is triggered when listen fails
     */
    void onError(DatabaseError error);

    /**
     * On RESET the list was cleared, and the index is always 0.
     */
    public static enum ChangeType {
        ADDED,
        CHANGED,
        REMOVED,
        MOVED,
        RESET
    }
}
