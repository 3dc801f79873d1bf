/*
 * Shows one conversation row: the avatar, title, last message with its sender's picture and date,
 * the unread count, and a live online dot for the other chatter. Setters run on each binding, and
 * fetchPresenceStatus registers a Firebase listener on the other user's presence node.
 * onViewHolderRecycled must run before the holder is bound again. It removes that listener, hides
 * the dot and drops the row callback. Clicks and long clicks reach the ConversationVhListener with
 * the adapter position.
 */
package com.ixmelio.viewholders;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmelio.R;
import com.ixmelio.data.conversation.ConversationSummary;
import com.ixmelio.data.presence.Presence;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.ixmelio.ui.ShapeImageView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

public class ConversationViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = "RankMeTag";
    @BindView(R.id.dialogRootLayout)
    View dialogRootLayout;
    @BindView(R.id.dialogAvatar)
    CircleImageView dialogAvatar;
    @BindView(R.id.dialogName)
    TextView dialogName;
    @BindView(R.id.dialogDate)
    TextView dialogDate;
    @BindView(R.id.dialogLastMessageUserAvatar)
    ShapeImageView dialogLastMessageUserAvatar;
    @BindView(R.id.dialogLastMessage)
    EmojiconTextView dialogLastMessage;
    @BindView(R.id.onlineIndicator)
    View onlineIndicator;
    @BindView(R.id.dialogUnreadBubble)
    TextView dialogUnreadBubble;
    private ConversationVhListener listener;
    /**
     * Text shown in place of a null last message. It is read once from R.string.general_msg in the
     * constructor.
     */
    private final String lastImgText;

    /**
     * fetchPresenceStatus sets presenceListener and presenceRef together, and recycling clears
     * them together. A non-null presenceListener means a listener is registered on presenceRef.
     */
    private ValueEventListener presenceListener;
    private DatabaseReference presenceRef;
    private String otherId;


    public ConversationViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // Taps during removal or before layout give NO_POSITION and are ignored.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onConversationClick(position);
                }
            }
        });

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = getAdapterPosition();
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    listener.onConversationLongClick(position);
                }
                // Returns true even when nothing is called, so the long press is consumed and no
                // normal click follows it.
                return true;
            }
        });
        final Resources resources = itemView.getResources();
        lastImgText = resources.getString(R.string.general_msg);
    }

    public void setLastMessage(StorageReference photoRef, String lastMsg, String lastMsgDate) {
        ImageLoader.load(photoRef, dialogLastMessageUserAvatar, null);
        // A null lastMsg shows lastImgText instead.
        dialogLastMessage.setText(lastMsg == null ? lastImgText : lastMsg);
        dialogDate.setText(lastMsgDate);
    }

    public void setTitle(String title) {
        dialogName.setText(title);
    }

    public void setAvatar(StorageReference photoRef, String convKey) {
        // no photo: group conversation, use the group avatar
        if (photoRef != null) {
            ImageLoader.load(photoRef, dialogAvatar, null);
        } else {
            onlineIndicator.setVisibility(View.GONE);
            // With no photo, convKey selects the group avatar. The presence dot is hidden just
            // above for that case.
            ImageLoader.load(ConversationSummary.getGConversationAvatar(convKey), dialogAvatar, null);
        }
    }

    public void fetchPresenceStatus(String otherUserId) {
        otherId = otherUserId;
        presenceListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // With no data at the node, the dot is hidden. Otherwise the online flag of the
                // Presence object picks the drawable. The listener fires on every change until it
                // is removed, so the dot follows the other user live.
                if (dataSnapshot.exists()) {
                    Presence presence = dataSnapshot.getValue(Presence.class);
                    setPresenceStatus(presence.isOnline());
                } else {
                    onlineIndicator.setVisibility(View.GONE);
                    Log.e(TAG, "can't read other chatter presence status, snapshot returns null");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "unable to get presence status:" + databaseError.getMessage());
            }
        };

        // The listener object is built first and registered here only after presenceRef is set, so
        // onViewHolderRecycled finds both fields filled.
        presenceRef = FirebaseRefs.presenceRef(otherId);
        presenceRef.addValueEventListener(presenceListener);
    }

    private void setPresenceStatus(boolean online) {
        final int resource = online ? R.drawable.shape_bubble_online : R.drawable.shape_bubble_offline;
        // The indicator is made visible here because setAvatar and onViewHolderRecycled hide it.
        onlineIndicator.setVisibility(View.VISIBLE);
        onlineIndicator.setBackgroundResource(resource);
    }

    public void setUnreadCount(int unreadCount) {
        // An unread row gets the count in a bubble and a gray_transparent background. For a count
        // of zero or less, the bubble is gone and background resource 0 removes any tint left from
        // an earlier binding. For example, 3 shows "3" on gray, and 0 clears both.
        if (unreadCount > 0) {
            dialogUnreadBubble.setVisibility(View.VISIBLE);
            dialogUnreadBubble.setText(String.valueOf(unreadCount));
            dialogRootLayout.setBackgroundResource(R.color.gray_transparent);
        } else {
            dialogUnreadBubble.setVisibility(View.GONE);
            dialogRootLayout.setBackgroundResource(0);
        }
    }

    public interface ConversationVhListener {
        void onConversationClick(int position);
        void onConversationLongClick(int position);
    }

    public void setConversationVhListener(ConversationVhListener listener) {
        this.listener = listener;
    }

    public void onViewHolderRecycled() {
        // Hiding the dot first keeps a stale status from the previous conversation off screen
        // until the next presence update arrives.
        onlineIndicator.setVisibility(View.GONE);
        listener = null;

        // presenceListener is non-null only after fetchPresenceStatus, so rows that never
        // subscribed skip the removal.
        if (presenceListener != null) {
            presenceRef.removeEventListener(presenceListener);
            presenceListener = null;
            presenceRef = null;
            otherId = null;
        }
    }
}
