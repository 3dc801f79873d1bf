/*
 * Looks up the two view fields of an incoming chat holder by id and later clears them. The
 * constructor fails if either view is missing or has another type. unbind nulls both fields and
 * drops the holder, and a second unbind throws because target is already null.
 */
package com.ixmelio.viewholders.Chat;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class IncomingViewHolder_ViewBinding implements Unbinder {
  private IncomingViewHolder target;

  public IncomingViewHolder_ViewBinding(IncomingViewHolder target, View source) {
    this.target = target;

    target.messageUserAvatar = Utils.findRequiredViewAsType(source, R.id.messageUserAvatar, "field 'messageUserAvatar'", ImageView.class);
    target.onlineIndicator = Utils.findRequiredViewAsType(source, R.id.onlineIndicator, "field 'onlineIndicator'", ImageView.class);
  }

  @Override
  public void unbind() {
    IncomingViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messageUserAvatar = null;
    target.onlineIndicator = null;
  }
}
