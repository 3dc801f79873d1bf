/*
 * Base chat message holder, used for outgoing rows and extended for incoming ones. The constructor
 * finds the time, text, image and username views, where image and username may be absent from the
 * layout. It wires clicks on them to the ChatListener that is set later. The setters fill a row,
 * and recycleViewHolder undoes what they may have changed: it clears the Glide request, shows the
 * time again and hides the username. It must therefore run before a holder is reused.
 */
package com.ixmelio.viewholders.Chat;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ixmelio.R;
import com.ixmelio.util.ImageLoader;
import com.google.firebase.storage.StorageReference;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

public class OutgoingViewHolder extends RecyclerView.ViewHolder {

  protected static final String TAG = "RankMeTag";

  private TextView messageTime;
  private EmojiconTextView messageText;
  private ImageView image;
  private TextView username;

  protected ChatListener listener;

  /**
   * Shared by every holder. It is loaded once, from the context of the first view built, and
   * reused as the placeholder for message images.
   */
  private static Drawable sPlaceholder;

  public interface ChatListener {
    void onImageClick(int position);
    void onUserClick(int position, String userId);
  }

  public OutgoingViewHolder(View v) {
    super(v);
    messageTime = (TextView) v.findViewById(R.id.messageTime);
    messageText = (EmojiconTextView) v.findViewById(R.id.messageText);
    image = (ImageView) v.findViewById(R.id.image);
    username = (TextView) v.findViewById(R.id.username);

    if (sPlaceholder == null) {
      Context context = v.getContext();
      sPlaceholder = ContextCompat.getDrawable(context, R.drawable.ic_image_placeholder);
    }

    if (image != null) {
      image.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          int position = getAdapterPosition();
          // getAdapterPosition returns NO_POSITION when the row is no longer bound, for example
          // during a removal, so such clicks are dropped.
          if (listener != null && position != RecyclerView.NO_POSITION) {
            listener.onImageClick(position);
          }
        }
      });
    }

    if (username != null) {
      // ORing in the underline flag keeps any paint flags the layout already set.
      username.setPaintFlags(username.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
      username.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          int position = getAdapterPosition();
          if (listener != null) {
            listener.onUserClick(position, (String) v.getTag());
          }
        }
      });
    }
  }

  public void setChatListener(ChatListener listener) {
    this.listener = listener;
  }

  /**
   * A null time hides the view, and only recycleViewHolder makes it visible again for the next
   * message.
   */
  public void setMessageTime(String messageTime) {
    if (messageTime != null) {
      this.messageTime.setText(messageTime);
    } else {
      this.messageTime.setVisibility(View.GONE);
    }
  }

  public void setMessageText(String messageText) {
    this.messageText.setText(messageText);
  }

  public void setMessageImage(StorageReference storageReference) {
    ImageLoader.load(storageReference, image, sPlaceholder);
  }

  public void setUsername(String userId, String username) {
    this.username.setText(username);
    this.username.setVisibility(View.VISIBLE);
    this.username.setTag(userId);
  }

  public void recycleViewHolder() {
    if (image != null) {
      Glide.clear(image);
    }

    if (messageTime.getVisibility() != View.VISIBLE) {
      messageTime.setVisibility(View.VISIBLE);
    }

    if (username != null && username.getVisibility() != View.GONE) {
      username.setVisibility(View.GONE);
    }
  }


}
