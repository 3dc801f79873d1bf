/*
 * Connects a CompetitionViewHolder to its row layout. ButterKnife.bind finds this class for the
 * holder, the constructor fills each @BindView field from the row view, and unbind clears them
 * again. Construction comes before unbind, and unbind may run only once.
 */
package com.ixmelio.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class CompetitionViewHolder_ViewBinding implements Unbinder {
  private CompetitionViewHolder target;

  public CompetitionViewHolder_ViewBinding(CompetitionViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an exception that names the field if the id is missing or the view
    // has another type. moreButton is looked up without a type check because its field is a plain
    // View.
    target.mChampPic = Utils.findRequiredViewAsType(source, R.id.champ_picture, "field 'mChampPic'", ImageView.class);
    target.mNumChamps = Utils.findRequiredViewAsType(source, R.id.num_competitors, "field 'mNumChamps'", TextView.class);
    target.mEndDate = Utils.findRequiredViewAsType(source, R.id.end_date, "field 'mEndDate'", TextView.class);
    target.mCompetitionTitle = Utils.findRequiredViewAsType(source, R.id.competition_name, "field 'mCompetitionTitle'", TextView.class);
    target.mCompetitionDesc = Utils.findRequiredViewAsType(source, R.id.competition_desc, "field 'mCompetitionDesc'", TextView.class);
    target.mOverlay = Utils.findRequiredViewAsType(source, R.id.won_lost_overlay, "field 'mOverlay'", ImageView.class);
    target.moreButton = Utils.findRequiredView(source, R.id.more_button, "field 'moreButton'");
  }

  @Override
  public void unbind() {
    CompetitionViewHolder target = this.target;
    // A second unbind finds target already null and throws, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mChampPic = null;
    target.mNumChamps = null;
    target.mEndDate = null;
    target.mCompetitionTitle = null;
    target.mCompetitionDesc = null;
    target.mOverlay = null;
    target.moreButton = null;
  }
}
