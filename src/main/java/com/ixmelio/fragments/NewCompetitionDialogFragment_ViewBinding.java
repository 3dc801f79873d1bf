/*
 * Finds the new competition form's two text fields, its picture and its confirm button, and stores
 * them in the fragment. It routes taps on confirm and cancel to competitionConfirm and
 * competitionCancel through debouncing listeners. The confirm view is stored both in mConfirm, so
 * the fragment can enable or disable it, and in confirmView, so unbind can detach its listener.
 * unbind clears all four fields and both listeners, and a second call throws.
 */
package com.ixmelio.fragments;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixmelio.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class NewCompetitionDialogFragment_ViewBinding implements Unbinder {
  private NewCompetitionDialogFragment target;

  private View confirmView;
  private View cancelView;

  public NewCompetitionDialogFragment_ViewBinding(final NewCompetitionDialogFragment target, View source) {
    this.target = target;

    View view;
    target.mEditName = Utils.findRequiredViewAsType(source, R.id.edit_name, "field 'mEditName'", TextInputLayout.class);
    target.mEditDesc = Utils.findRequiredViewAsType(source, R.id.edit_desc, "field 'mEditDesc'", TextInputLayout.class);
    target.mCompetitionImage = Utils.findRequiredViewAsType(source, R.id.new_competition_image, "field 'mCompetitionImage'", CircleImageView.class);

    // The description names both the field and the method, so an error for a missing view points
    // at both uses.
    view = Utils.findRequiredView(source, R.id.competition_confirm, "field 'mConfirm' and method 'competitionConfirm'");
    // castView checks that the found view really is a Button before it is assigned to mConfirm.
    target.mConfirm = Utils.castView(view, R.id.competition_confirm, "field 'mConfirm'", Button.class);
    confirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.competitionConfirm();
      }
    });
    cancelView = Utils.findRequiredView(source, R.id.competition_cancel, "method 'competitionCancel'");
    cancelView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.competitionCancel();
      }
    });
  }

  @Override
  public void unbind() {
    NewCompetitionDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditName = null;
    target.mEditDesc = null;
    target.mCompetitionImage = null;
    target.mConfirm = null;

    // Removing the listeners stops taps on views that outlive the binding from calling into the
    // fragment.
    confirmView.setOnClickListener(null);
    confirmView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
