/*
 * Connects NewFriendRequestDialogFragment's views and click handlers to a given view tree, and
 * undoes this on unbind. The constructor looks up each required view by id and fails if a view is
 * absent or of the wrong type. It then sets debounced listeners that call sendRequest and
 * cancelRequest. unbind clears the fields and listeners and may run only once.
 */
package com.ixmelio.fragments;

import android.support.design.widget.TextInputLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixmelio.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class NewFriendRequestDialogFragment_ViewBinding implements Unbinder {
  private NewFriendRequestDialogFragment target;

  private View confirmView;

  private View cancelView;

  public NewFriendRequestDialogFragment_ViewBinding(final NewFriendRequestDialogFragment target, View source) {
    this.target = target;

    View view;
    target.editMessage = Utils.findRequiredViewAsType(source, R.id.edit_message, "field 'editMessage'", TextInputLayout.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", CircleImageView.class);
    view = Utils.findRequiredView(source, R.id.confirm, "method 'sendRequest'");
    confirmView = view;
    // The debouncing listener ignores further clicks until it re-enables itself on the main
    // thread, so a fast double tap calls sendRequest once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sendRequest();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancelRequest'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancelRequest();
      }
    });
  }

  @Override
  public void unbind() {
    NewFriendRequestDialogFragment target = this.target;
    // A second unbind throws instead of doing nothing, because the first call already nulled
    // target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editMessage = null;
    target.avatar = null;

    confirmView.setOnClickListener(null);
    confirmView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
