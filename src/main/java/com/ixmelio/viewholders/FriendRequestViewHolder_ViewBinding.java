/*
 * Fills the three @BindView fields of a FriendRequestViewHolder from its row view and clears them
 * on unbind. The holder keeps this object as its Unbinder.
 */
package com.ixmelio.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class FriendRequestViewHolder_ViewBinding implements Unbinder {
  private FriendRequestViewHolder target;

  public FriendRequestViewHolder_ViewBinding(FriendRequestViewHolder target, View source) {
    this.target = target;

    target.requestor = Utils.findRequiredViewAsType(source, R.id.requestor, "field 'requestor'", TextView.class);
    target.message = Utils.findRequiredViewAsType(source, R.id.message, "field 'message'", TextView.class);
    // A missing id or a wrong view type makes the lookup fail with an exception naming the field.
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", CircleImageView.class);
  }

  @Override
  public void unbind() {
    FriendRequestViewHolder target = this.target;
    // A second unbind throws here, so the holder's onDestroyViewHolder can run only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.requestor = null;
    target.message = null;
    target.avatar = null;
  }
}
