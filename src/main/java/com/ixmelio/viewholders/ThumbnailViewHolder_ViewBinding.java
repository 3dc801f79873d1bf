/*
 * Fills the four view fields of a thumbnail holder (the image, vote count, comment count and
 * medal) from the view by id, and clears them again later. The constructor throws if any of these
 * views is missing or has another type. unbind nulls all four fields and forgets the holder, so
 * calling it twice throws IllegalStateException.
 */
package com.ixmelio.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class ThumbnailViewHolder_ViewBinding implements Unbinder {
  private ThumbnailViewHolder target;

  public ThumbnailViewHolder_ViewBinding(ThumbnailViewHolder target, View source) {
    this.target = target;

    target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.thumbnail, "field 'mThumbnail'", ImageView.class);
    target.mNumVotes = Utils.findRequiredViewAsType(source, R.id.thumb_num_votes, "field 'mNumVotes'", TextView.class);
    target.mNumComments = Utils.findRequiredViewAsType(source, R.id.thumb_num_comments, "field 'mNumComments'", TextView.class);
    target.medal = Utils.findRequiredViewAsType(source, R.id.medal, "field 'medal'", ImageView.class);
  }

  @Override
  public void unbind() {
    ThumbnailViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mThumbnail = null;
    target.mNumVotes = null;
    target.mNumComments = null;
    target.medal = null;
  }
}
