/*
 * Base RecyclerView adapter that shows the snapshots of a FirebaseArray, each converted to the
 * model class T, in views built from one layout. The constructor turns the array's change events
 * into RecyclerView item notifications shifted by getHeaderCount, and passes its sync and error
 * events to overridable hooks. View holders are created by reflection through a public View-taking
 * constructor of viewHolderClass. Subclasses supply populateViewHolder and may override
 * getHeaderCount and the hooks; cleanup detaches the array's Firebase listeners.
 */
package com.ixmelio.firebase;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmelio.util.LogTags;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class FirebaseRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private static final String TAG = LogTags.tag("FirebaseRecyclerAdapter");
    /**
     * The layout resource returned as the view type for every position, so onCreateViewHolder
     * receives it back as viewType and inflates it.
     */
    protected int layoutId;
    protected Class<VH> viewHolderClass;
    private Class<T> modelClass;
    private FirebaseArray array;

    public FirebaseRecyclerAdapter(Class<T> modelClass, int layoutId, Class<VH> viewHolderClass, Query query, int pageSize, boolean descending) {
        this.modelClass = modelClass;
        this.layoutId = layoutId;
        this.viewHolderClass = viewHolderClass;
        array = new FirebaseArray(query, pageSize, descending);
        array.setListener(new ChangeListener() {
            @Override
            public void onChildChanged(ChangeType type, int index, int oldIndex) {
                switch (type) {
                    case ADDED:
                        // Each array index is offset by getHeaderCount, so data index 0 lands
                        // after any header rows.
                        notifyItemInserted(getHeaderCount() + index);
                        break;
                    case CHANGED:
                        notifyItemChanged(getHeaderCount() + index);
                        break;
                    case REMOVED:
                        notifyItemRemoved(getHeaderCount() + index);
                        break;
                    case MOVED:
                        // oldIndex is where the item was before it was removed and index is where
                        // it now sits; both are shifted by the header count.
                        notifyItemMoved(getHeaderCount() + oldIndex, getHeaderCount() + index);
                        break;
                    case RESET:
                        notifyDataSetChanged();
                        break;
                    default:
                        // Reached only if ChangeType gains a value that this switch does not
                        // handle.
                        throw new IllegalStateException("Incomplete case statement");
                }
            }

            @Override
            public void onDataChanged() {
                FirebaseRecyclerAdapter.this.onDataChanged();
            }

            @Override
            public void onError(DatabaseError error) {
                FirebaseRecyclerAdapter.this.onError(error);
            }
        });
        array.setSyncListener(new FirebaseArray.SyncListener() {

            @Override
            public void onSyncChanged(SyncState state) {
                // The hook receives true only for Synced.
                FirebaseRecyclerAdapter.this.onSyncChanged(state == SyncState.Synced);
            }
        });
    }

    public void loadMore() {
        array.loadMore();
    }

    public void setQuery(Query query) {
        array.setQuery(query);
    }

    public void cleanup() {
        array.removeListeners();
    }

    /**
     * Positions below this count are treated as headers by getItemId and onBindViewHolder.
     */
    public int getHeaderCount() {
        return 0;
    }

    @Override
    public int getItemCount() {
        return array.size();
    }

    public T getItem(int position) {
        // Converts an adapter position to an array index; a position outside the data rows makes
        // the list lookup throw IndexOutOfBoundsException.
        return parseSnapshot(array.getItem(position - getHeaderCount()));
    }

    protected T parseSnapshot(DataSnapshot snapshot) {
        // Firebase's getValue(Class) builds the model through its no-argument constructor, which
        // each model class shown here provides.
        return snapshot.getValue(modelClass);
    }

    public DatabaseReference getRef(int position) {
        // Takes an adapter position, as getItem does.
        return array.getItem(position - getHeaderCount()).getRef();
    }

    @Override
    public long getItemId(int position) {
        if (position < getHeaderCount()) {
            // Header and footer ids are hash codes of a label plus an offset, for example
            // "footer0" for the first row after the data. Data rows use the hash of the snapshot
            // key, widened to long.
            return ("header" + position).hashCode();
        } else if (position >= getHeaderCount() + array.size()) {
            return ("footer" + (position - (getHeaderCount() + array.size()))).hashCode();
        } else {
            // Not ideal ways to create unique IDs
            return array.getItem(position - getHeaderCount()).getKey().hashCode();
        }
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false leaves attaching the view to the RecyclerView.
        View view = inflater.inflate(viewType, parent, false);
        try {
            // getConstructor finds only public constructors, so both the holder class and its View
            // constructor must be public; a nested holder class must also be static.
            Constructor<VH> constructor = viewHolderClass.getConstructor(View.class);
            return constructor.newInstance(view);
        } catch (NoSuchMethodException e) {
            // Each reflection failure is rethrown unchecked, so a wrong holder class fails when
            // the first view is created.
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        int dataPos = position - getHeaderCount();
        // Positions outside the data rows are bound with a null model, so populateViewHolder must
        // accept null for headers or footers.
        T model = (dataPos < array.size() && dataPos >= 0) ? getItem(position) : null;
        populateViewHolder(holder, model, position);
    }

    @Override
    public int getItemViewType(int position) {
        return layoutId;
    }

    protected void onSyncChanged(boolean isSynced) { }

    protected void onDataChanged() { }

    protected void onError(DatabaseError error) {
        // The default only logs the error message as a warning.
        Log.w(TAG, error.getMessage());
    }

    public void onDataReady() {
    }

    protected abstract void populateViewHolder(VH holder, T model, int position);
}
