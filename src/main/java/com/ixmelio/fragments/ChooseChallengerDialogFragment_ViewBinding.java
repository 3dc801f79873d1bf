/*
 * Binds the challenger picker's recycler view, header label and progress bar onto a
 * ChooseChallengerDialogFragment by id, throwing if any of them is missing or has another type.
 * unbind clears those three fields and throws on a second call.
 */
package com.ixmelio.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class ChooseChallengerDialogFragment_ViewBinding implements Unbinder {
  private ChooseChallengerDialogFragment target;

  public ChooseChallengerDialogFragment_ViewBinding(ChooseChallengerDialogFragment target,
      View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_challengers, "field 'mRecyclerView'", RecyclerView.class);
    target.mLabel = Utils.findRequiredViewAsType(source, R.id.challenge_pick_title, "field 'mLabel'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    ChooseChallengerDialogFragment target = this.target;
    // Clearing target first makes every later unbind on this binding fail fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mLabel = null;
    target.mProgressBar = null;
  }
}
