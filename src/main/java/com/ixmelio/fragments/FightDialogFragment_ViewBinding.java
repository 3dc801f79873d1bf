/*
 * Looks up the fight dialog's two picture views and its progress bar in the inflated layout and
 * stores them in the fragment's fields, and unbind clears them again. The fragment creates this
 * binding through ButterKnife.bind in onViewCreated and calls unbind in onDestroyView, so the
 * fields are set only between those two calls.
 */
package com.ixmelio.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class FightDialogFragment_ViewBinding implements Unbinder {
  private FightDialogFragment target;

  public FightDialogFragment_ViewBinding(FightDialogFragment target, View source) {
    this.target = target;

    target.mTop = Utils.findRequiredViewAsType(source, R.id.top_picture, "field 'mTop'", ImageView.class);
    target.mBottom = Utils.findRequiredViewAsType(source, R.id.bottom_picture, "field 'mBottom'", ImageView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    FightDialogFragment target = this.target;
    // target is cleared on the first unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTop = null;
    target.mBottom = null;
    target.mProgressBar = null;
  }
}
