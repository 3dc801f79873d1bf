/*
 * Shows one friend row with an avatar, a name and a live online dot, and finds its views by id
 * instead of through ButterKnife. fetchPresenceStatus subscribes to the friend's presence node.
 * recycleViewHolder removes that subscription, hides the dot and drops the click callback, so it
 * must run before the holder is reused. Clicks report the adapter position and the row view, cast
 * to FrameLayout.
 */
package com.ixmelio.viewholders;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelio.R;
import com.ixmelio.data.presence.Presence;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

public class FriendViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "RankMeTag";
    private ImageView avatar;
    private TextView friendName;
    private View onlineIndicator;
    private EventListener listener;
    private ValueEventListener presenceListener;
    private DatabaseReference presenceRef;

    /**
     * Receives the row as a FrameLayout, so the row's root view must be one. The casts in the
     * click handler and in clearForeground depend on it.
     */
    public interface EventListener {
        void onFriendSelected(int position, FrameLayout itemView);
    }

    public FriendViewHolder(View view) {
        super(view);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        onlineIndicator = view.findViewById(R.id.onlineIndicator);
        friendName = (TextView) view.findViewById(R.id.friend_name);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onFriendSelected(position,(FrameLayout) itemView);
                }
            }
        });
    }

    public void setAvatar(StorageReference photoRef) {
        ImageLoader.load(photoRef, avatar, null);
    }

    public void setFriendName(String name) {
        friendName.setText(name);
    }

    public void fetchPresenceStatus(String friendId) {

        presenceRef = FirebaseRefs.presenceRef(friendId);
        // addValueEventListener returns the listener it was given, so presenceListener holds the
        // exact object that removeEventListener needs later.
        presenceListener = presenceRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node leaves the dot untouched, so it stays as recycleViewHolder left
                // it: hidden.
                if (dataSnapshot.exists()) {
                    Presence presence = dataSnapshot.getValue(Presence.class);
                    final boolean isOnline = presence.isOnline();
                    final int resource = isOnline ? R.drawable.shape_bubble_online : R.drawable.shape_bubble_offline;
                    onlineIndicator.setBackgroundResource(resource);
                    onlineIndicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "unable to fetch presence status: " + databaseError.getMessage());
            }
        });
    }

    public void setFriendVhListener(EventListener listener) {
        this.listener = listener;
    }

    public void recycleViewHolder() {
        listener = null;

        // findViewById returns null when the layout has no view with that id, so this check guards
        // the hide.
        if (onlineIndicator != null) {
            onlineIndicator.setVisibility(View.GONE);
        }

        // presenceListener is non-null only after fetchPresenceStatus, so rows that never
        // subscribed skip the removal.
        if (presenceListener != null) {
            presenceRef.removeEventListener(presenceListener);
            presenceListener = null;
            presenceRef = null;
        }
    }

    /**
     * Removes any foreground drawable from the row root. The root must be a FrameLayout or the
     * cast fails.
     */
    public void clearForeground() {
        ((FrameLayout)itemView).setForeground(null);
    }
}
