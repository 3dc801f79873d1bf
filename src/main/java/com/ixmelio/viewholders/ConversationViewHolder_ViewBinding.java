/*
 * Connects a ConversationViewHolder to its row layout. The constructor, reached through
 * ButterKnife.bind, fills all eight @BindView fields from the source view by id, and a single call
 * to unbind sets them back to null. The type checks use CircleImageView, ShapeImageView and
 * EmojiconTextView, so the layout must declare those widget types for the matching ids.
 */
package com.ixmelio.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;
import com.ixmelio.ui.ShapeImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

public class ConversationViewHolder_ViewBinding implements Unbinder {
  private ConversationViewHolder target;

  public ConversationViewHolder_ViewBinding(ConversationViewHolder target, View source) {
    this.target = target;

    // dialogRootLayout and onlineIndicator are plain Views, so they are looked up without a type
    // check. The other lookups fail with an exception naming the field if the id is missing or has
    // another type.
    target.dialogRootLayout = Utils.findRequiredView(source, R.id.dialogRootLayout, "field 'dialogRootLayout'");
    target.dialogAvatar = Utils.findRequiredViewAsType(source, R.id.dialogAvatar, "field 'dialogAvatar'", CircleImageView.class);
    target.dialogName = Utils.findRequiredViewAsType(source, R.id.dialogName, "field 'dialogName'", TextView.class);
    target.dialogDate = Utils.findRequiredViewAsType(source, R.id.dialogDate, "field 'dialogDate'", TextView.class);
    target.dialogLastMessageUserAvatar = Utils.findRequiredViewAsType(source, R.id.dialogLastMessageUserAvatar, "field 'dialogLastMessageUserAvatar'", ShapeImageView.class);
    target.dialogLastMessage = Utils.findRequiredViewAsType(source, R.id.dialogLastMessage, "field 'dialogLastMessage'", EmojiconTextView.class);
    target.onlineIndicator = Utils.findRequiredView(source, R.id.onlineIndicator, "field 'onlineIndicator'");
    target.dialogUnreadBubble = Utils.findRequiredViewAsType(source, R.id.dialogUnreadBubble, "field 'dialogUnreadBubble'", TextView.class);
  }

  @Override
  public void unbind() {
    ConversationViewHolder target = this.target;
    // Throws on a second call, because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dialogRootLayout = null;
    target.dialogAvatar = null;
    target.dialogName = null;
    target.dialogDate = null;
    target.dialogLastMessageUserAvatar = null;
    target.dialogLastMessage = null;
    target.onlineIndicator = null;
    target.dialogUnreadBubble = null;
  }
}
