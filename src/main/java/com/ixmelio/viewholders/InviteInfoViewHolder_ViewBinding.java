/*
 * Fills the title and picture fields of an InviteInfoViewHolder from its row view and clears them
 * on unbind, which may run only once.
 */
package com.ixmelio.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class InviteInfoViewHolder_ViewBinding implements Unbinder {
  private InviteInfoViewHolder target;

  public InviteInfoViewHolder_ViewBinding(InviteInfoViewHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.invite_title, "field 'mTitle'", TextView.class);
    // The picture must be a CircleImageView in the layout, or the lookup fails with an exception
    // naming the field.
    target.mPicture = Utils.findRequiredViewAsType(source, R.id.invite_picture, "field 'mPicture'", CircleImageView.class);
  }

  @Override
  public void unbind() {
    InviteInfoViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mPicture = null;
  }
}
