/*
 * Finds the candidate form's name field and male radio button in the inflated view and stores them
 * in the fragment. It also connects the confirm and cancel buttons to switchCandidateOk and
 * switchCandidateCanceled through debouncing click listeners. unbind clears both fields and
 * detaches both listeners, so a tap after onDestroyView no longer reaches the fragment.
 */
package com.ixmelio.fragments;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class NewCandidateDialogFragment_ViewBinding implements Unbinder {
  private NewCandidateDialogFragment target;

  /**
   * The button views are kept only so unbind can remove their click listeners.
   */
  private View confirmView;
  private View cancelView;

  public NewCandidateDialogFragment_ViewBinding(final NewCandidateDialogFragment target, View source) {
    this.target = target;

    target.mCanNameEdit = Utils.findRequiredViewAsType(source, R.id.edit_name, "field 'mCanNameEdit'", TextInputLayout.class);
    target.mMaleRb = Utils.findRequiredViewAsType(source, R.id.rb_male, "field 'mMaleRb'", RadioButton.class);
    confirmView = Utils.findRequiredView(source, R.id.button_confirm_switch, "method 'switchCandidateOk'");
    // The debouncing listener ignores a second click that comes right after the first, so a quick
    // double tap doesn't notify the target twice.
    confirmView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchCandidateOk();
      }
    });
    cancelView = Utils.findRequiredView(source, R.id.button_cancel_switch, "method 'switchCandidateCanceled'");
    cancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.switchCandidateCanceled();
      }
    });
  }

  @Override
  public void unbind() {
    NewCandidateDialogFragment target = this.target;
    // A second unbind call throws, because target was cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCanNameEdit = null;
    target.mMaleRb = null;

    confirmView.setOnClickListener(null);
    confirmView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
