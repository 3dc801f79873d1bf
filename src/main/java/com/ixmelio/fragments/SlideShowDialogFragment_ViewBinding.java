/*
 * Binds SlideShowDialogFragment's views and its share and comments buttons, on top of the base
 * class bindings, which the superclass constructor sets up first. Each view is required: a missing
 * id or wrong type throws. Debounced clicks go to onShareClick and onShowCommentsClick. unbind
 * clears this class's fields and listeners, then calls the superclass unbind, so both layers are
 * released.
 */
package com.ixmelio.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class SlideShowDialogFragment_ViewBinding extends AbstractCommentsDialogFragment_ViewBinding {
  private SlideShowDialogFragment target;

  private View shareView;

  private View showCommentsView;

  public SlideShowDialogFragment_ViewBinding(final SlideShowDialogFragment target, View source) {
    // The base class is bound first, so inherited fields are ready before this class's views are
    // assigned.
    super(target, source);

    this.target = target;

    View view;
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mPicPosition = Utils.findRequiredViewAsType(source, R.id.pic_position, "field 'mPicPosition'", TextView.class);
    target.mNumVotes = Utils.findRequiredViewAsType(source, R.id.pic_num_votes, "field 'mNumVotes'", TextView.class);
    target.mNumComments = Utils.findRequiredViewAsType(source, R.id.pic_num_comments, "field 'mNumComments'", TextView.class);
    target.mLikedIcon = Utils.findRequiredViewAsType(source, R.id.liked_icon, "field 'mLikedIcon'", ImageView.class);
    // actionLayout is assigned as a plain View, with no cast, so any view type with this id is
    // accepted.
    target.actionLayout = Utils.findRequiredView(source, R.id.action_layout, "field 'actionLayout'");
    view = Utils.findRequiredView(source, R.id.share_btn, "method 'onShareClick'");
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShareClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.show_comments_btn, "method 'onShowCommentsClick'");
    showCommentsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowCommentsClick();
      }
    });
  }

  @Override
  public void unbind() {
    SlideShowDialogFragment target = this.target;
    // A second call throws here, before super.unbind can be reached again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.mPicPosition = null;
    target.mNumVotes = null;
    target.mNumComments = null;
    target.mLikedIcon = null;
    target.actionLayout = null;

    shareView.setOnClickListener(null);
    shareView = null;
    showCommentsView.setOnClickListener(null);
    showCommentsView = null;

    // The base bindings are released last, after this class's own fields and listeners.
    super.unbind();
  }
}
