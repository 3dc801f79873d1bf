/*
 * Keeps an ordered in-memory list of child snapshots for a Firebase query, reporting each change
 * to one ChangeListener and the loading state to one SyncListener. attachListeners builds a
 * limited query from baseQuery and the current limit, registers this object as both child and
 * value listener, and marks loading. Child callbacks place each snapshot by its previous sibling's
 * key, so the list follows the query's order, and the next onDataChange clears the loading flag.
 * loadMore raises the limit by one page and reattaches, while setQuery and reset start again from
 * the first page.
 */
package com.ixmelio.firebase;

import com.ixmelio.util.LogTags;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

class FirebaseArray implements ChildEventListener, ValueEventListener {

    private static final String TAG = LogTags.tag("FirebaseArray");
    /**
     * The query without any limit; each attached query is derived from it.
     */
    private Query baseQuery;
    /**
     * The query currently listened to, or null before the first attach; removeListeners needs it
     * to be non-null.
     */
    private Query query;
    private ChangeListener listener;
    private SyncListener syncListener;
    private List<DataSnapshot> snapshots;
    /**
     * Items per page. A value of 0 turns paging off: baseQuery is listened to with no limit, and
     * loadMore then does nothing.
     */
    private int pageSize;
    /**
     * When true, the page is taken from the end of the query order with limitToLast; otherwise it
     * is taken from the start with limitToFirst.
     */
    private boolean descending;
    /**
     * Number of children requested from the query. It starts at pageSize and grows by pageSize on
     * each accepted loadMore.
     */
    private int limit;
    private boolean loading;

    public FirebaseArray(Query baseQuery, int pageSize, boolean descending) {
        this.baseQuery = baseQuery;
        snapshots = new ArrayList<DataSnapshot>();
        this.limit = pageSize;
        this.pageSize = pageSize;
        this.descending = descending;
        attachListeners();
    }

    /**
     * Clears the list before reattaching so that children sent by the new query are added afresh,
     * then sends RESET so the listener redraws everything.
     */
    public void reset() {
        limit = pageSize;
        snapshots.clear();
        attachListeners();
        notifyChangeAt(ChangeListener.ChangeType.RESET, 0);
    }

    public void setQuery(Query query) {
        // Detaches from the old limited query before baseQuery is replaced; reset then reattaches
        // with the limit back at one page.
        if (this.query != null) {
            removeListeners();
            this.query = null;
        }
        baseQuery = query;
        reset();
    }

    public void loadMore() {

        // The loading flag is true while waiting for data and false once onDataChange arrives. So
        // this grows only after the last load finished and filled the page. Example: pageSize 20
        // with 20 items raises the limit to 40.
        if (pageSize > 0 && !isLoading() && ((this.size()) >= limit)) {
            limit += pageSize;
            attachListeners();
        }
    }

    public void removeListeners() {
        // Both casts are needed because this object is both a ValueEventListener and a
        // ChildEventListener, and removeEventListener is overloaded for each type.
        query.removeEventListener((ValueEventListener) this);
        query.removeEventListener((ChildEventListener) this);
    }

    public int size() {
        return snapshots.size();
    }


    public DataSnapshot getItem(int index) {
        return snapshots.get(index);
    }


    private void attachListeners() {
        // Drops the previous query's listeners first so that a reattach after loadMore does not
        // leave two registrations feeding the same list. Children already held are delivered again
        // by the new query, and onChildAdded skips those that land at the same index.
        if (query != null) {
            removeListeners();
        }

        if (pageSize == 0) {
            query = baseQuery;
        } else if (descending) {
            query = baseQuery.limitToLast(limit);
        } else {
            query = baseQuery.limitToFirst(limit);
        }
        // Set before the listeners are added, so the UnSynced notice goes out before any callback
        // for the new query.
        setLoading(true);
        query.addChildEventListener(this);
        query.addValueEventListener(this);
    }

    private void setLoading(boolean isLoading) {
        // Notifies only on a real change, so attaching again while already loading sends no second
        // UnSynced.
        if (this.loading != isLoading) {
            this.loading = isLoading;
            notifySyncChange(isLoading ? SyncListener.SyncState.UnSynced : SyncListener.SyncState.Synced);
        }
    }

    private boolean isLoading() {
        return loading;
    }


    /**
     * Linear search by key. It throws when the key is absent, so every caller assumes each key the
     * query names is already in the list.
     */
    private int indexOf(String key) {
        int index = 0;
        for (DataSnapshot snapshot : snapshots) {
            if (snapshot.getKey().equals(key)) {
                return index;
            }
            index++;
        }

        throw new IllegalArgumentException("Key not found");
    }


    @Override
    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        int index = 0;
        // A null previous name places the child first. Example: with [a, b] held, child c added
        // after b gets index 1 + 1 = 2.
        if (previousChildName != null) {
            index = indexOf(previousChildName) + 1;
        }
        // After a reattach, a child that is already at its computed index is skipped. Example: [a,
        // b] with a re-sent after null leaves index 0, where a already sits, so nothing is added
        // or reported.
        if (index < size() && snapshots.get(index).getKey().equals(snapshot.getKey())) {
            /* item already exists; ignore */
        } else {
            /* a new item */
            snapshots.add(index, snapshot);
            notifyChangeAt(ChangeListener.ChangeType.ADDED, index);
        }
    }


    @Override
    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        int index = indexOf(snapshot.getKey());
        snapshots.set(index, snapshot);
        notifyChangeAt(ChangeListener.ChangeType.CHANGED, index);
    }


    @Override
    public void onChildRemoved(DataSnapshot snapshot) {
        int index = indexOf(snapshot.getKey());
        snapshots.remove(index);
        notifyChangeAt(ChangeListener.ChangeType.REMOVED, index);
    }


    @Override
    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        // The item is removed before its new index is computed, so the previous sibling is looked
        // up in the list without it. Example: in [a, b, c], moving a after c removes it to give
        // [b, c]; c is at 1, so a goes to 2 and MOVED reports 2 from 0.
        int oldIndex = indexOf(snapshot.getKey());
        snapshots.remove(oldIndex);
        int newIndex = previousChildName == null ? 0 : indexOf(previousChildName) + 1;
        snapshots.add(newIndex, snapshot);
        notifyChange(ChangeListener.ChangeType.MOVED, newIndex, oldIndex);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        notifyCancelled(databaseError);
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    protected void notifyChangeAt(ChangeListener.ChangeType type, int index) {
        notifyChange(type, index, -1);
    }

    protected void notifyChange(ChangeListener.ChangeType type, int newIndex, int oldIndex) {
        if (listener != null) {
            listener.onChildChanged(type, newIndex, oldIndex);
        }
    }

    protected void notifyCancelled(DatabaseError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    public void setSyncListener(SyncListener listener) {
        this.syncListener = listener;
        // Sends the current state at once, so a listener set after loading began still learns that
        // a load is pending.
        notifySyncChange(isLoading() ? SyncListener.SyncState.UnSynced : SyncListener.SyncState.Synced);
    }

    protected void notifySyncChange(SyncListener.SyncState state) {
        if (syncListener != null) {
            syncListener.onSyncChanged(state);
        }
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {

        // Runs on every value event, not only the first; setLoading emits Synced only when the
        // flag actually flips, but onDataChanged fires each time.
        setLoading(false);

        if (listener != null) {
            listener.onDataChanged();
        }

    }

    public interface SyncListener {

        public enum SyncState {
            UnSynced, Synced;
        }

        public void onSyncChanged(SyncState state);
    }
}
