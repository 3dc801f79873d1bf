/*
 * Binds an incoming chat row, adding the sender's avatar and a live online indicator to what the
 * outgoing holder shows. When presence is enabled, setChatUser stores the sender's uid as the
 * avatar's tag for clicks and subscribes to that user's presence node. Each change shows the
 * online or offline bubble, and a missing node or a cancelled read hides the indicator.
 * recycleViewHolder must run before the holder is rebound, so the old subscription and click
 * handler do not carry over to the next row.
 */
package com.ixmelio.viewholders.Chat;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmelio.R;
import com.ixmelio.data.conversation.Conversation;
import com.ixmelio.data.presence.Presence;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class IncomingViewHolder extends OutgoingViewHolder {

  @BindView(R.id.messageUserAvatar) ImageView messageUserAvatar;
  @BindView(R.id.onlineIndicator) ImageView onlineIndicator;

  private ValueEventListener presenceListener;
  private DatabaseReference presenceRef;

  /**
   * Reads the sender's uid back from the avatar's tag, so it depends on setChatUser having set
   * that tag.
   */
  private View.OnClickListener avatarOnClick = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (listener != null) {
        int position = getAdapterPosition();
        listener.onUserClick(position, (String) v.getTag());
      }
    }
  };

  public IncomingViewHolder(View v) {
    super(v);
    ButterKnife.bind(this, v);
  }

  public void setChatUser(Conversation.Member chatter, boolean enablePresenceStatus) {
    ImageLoader.load(chatter.getAvatarThumb(), messageUserAvatar, null);

    if (enablePresenceStatus) {
      messageUserAvatar.setOnClickListener(avatarOnClick);
      messageUserAvatar.setTag(chatter.getUid());

      presenceRef = FirebaseRefs.presenceRef(chatter.getUid());
      // addValueEventListener returns the listener it was given. It is kept alongside presenceRef
      // so that recycleViewHolder can detach the same one.
      presenceListener = presenceRef.addValueEventListener(new ValueEventListener() {
        @Override public void onDataChange(DataSnapshot dataSnapshot) {

          if (dataSnapshot.exists()) {
            Presence presence = dataSnapshot.getValue(Presence.class);
            setPresenceStatus(presence.isOnline());
          } else {
            onlineIndicator.setVisibility(View.GONE);
            Log.e(TAG, "can't read other chatter presence status, snapshot returns null");
          }
        }

        @Override public void onCancelled(DatabaseError databaseError) {
          Log.e(TAG, "unable to fetch presence status: "+databaseError.getMessage());
          onlineIndicator.setVisibility(View.GONE);
        }
      });
    } else {
      onlineIndicator.setVisibility(View.GONE);
    }
  }

  @Override public void recycleViewHolder() {
    super.recycleViewHolder();
    // Resets the indicator and the avatar click handler, so a row bound next without presence
    // shows neither.
    onlineIndicator.setVisibility(View.GONE);
    messageUserAvatar.setOnClickListener(null);
    // removes the listener so you don't get outside states of change
    if (presenceListener != null) {
      presenceRef.removeEventListener(presenceListener);
      presenceListener = null;
    }
  }

  private void setPresenceStatus(boolean online) {
    int bubble = online ? R.drawable.shape_bubble_online : R.drawable.shape_bubble_offline;
    onlineIndicator.setVisibility(View.VISIBLE);
    onlineIndicator.setBackgroundResource(bubble);
  }

}
