/*
 * Binds the competition info dialog's views onto a CompetitionInfoDialogFragment by id, on top of
 * the bindings made by AbstractCommentsDialogFragment_ViewBinding. The super constructor runs
 * first with the same target and root. This class then looks up the header image, grid, text
 * fields, progress bar and comments button, throwing if any is missing or has another type. unbind
 * clears these fields before calling the superclass's unbind for the inherited ones, and a second
 * call throws.
 */
package com.ixmelio.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.ixmelio.R;

public class CompetitionInfoDialogFragment_ViewBinding extends AbstractCommentsDialogFragment_ViewBinding {
  /**
   * A separate reference from the superclass's own, so this class can detect a repeated unbind on
   * its fields.
   */
  private CompetitionInfoDialogFragment target;

  public CompetitionInfoDialogFragment_ViewBinding(CompetitionInfoDialogFragment target,
      View source) {
    super(target, source);
    this.target = target;

    target.mBigPicture = Utils.findRequiredViewAsType(source, R.id.creator_winner_picture, "field 'mBigPicture'", ImageView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_challengers_grid, "field 'mRecyclerView'", RecyclerView.class);
    target.mNumCompetitors = Utils.findRequiredViewAsType(source, R.id.num_competitors, "field 'mNumCompetitors'", TextView.class);
    target.mEndDate = Utils.findRequiredViewAsType(source, R.id.end_date, "field 'mEndDate'", TextView.class);
    target.mCompName = Utils.findRequiredViewAsType(source, R.id.competition_name, "field 'mCompName'", TextView.class);
    target.mCompDesc = Utils.findRequiredViewAsType(source, R.id.competition_desc, "field 'mCompDesc'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    // The comments button is bound as a plain View, so no cast is applied.
    target.showCommentsButton = Utils.findRequiredView(source, R.id.show_comments_btn, "field 'showCommentsButton'");
    target.numComments = Utils.findRequiredViewAsType(source, R.id.num_comments, "field 'numComments'", TextView.class);
  }

  @Override
  public void unbind() {
    CompetitionInfoDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBigPicture = null;
    target.mRecyclerView = null;
    target.mNumCompetitors = null;
    target.mEndDate = null;
    target.mCompName = null;
    target.mCompDesc = null;
    target.mProgressBar = null;
    target.showCommentsButton = null;
    target.numComments = null;

    // This runs last, after this class's fields are cleared, so the base class also releases its
    // bindings.
    super.unbind();
  }
}
