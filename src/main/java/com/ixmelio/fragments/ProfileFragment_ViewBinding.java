/*
 * Looks up ProfileFragment's views by id and stores them in its fields, and routes clicks on the
 * add-picture button to addPictureFab. Each lookup is required and throws, quoting the field
 * description, if the id is missing or the view has the wrong type. The fields stay valid from
 * construction until unbind, which nulls them and removes the only click listener.
 */
package com.ixmelio.fragments;

import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class ProfileFragment_ViewBinding implements Unbinder {
  private ProfileFragment target;

  private View addPictureView;

  public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
    this.target = target;

    View view;
    // One lookup serves as both the addPicFab field and the click source. castView then checks
    // that the view is a FloatingActionButton.
    view = Utils.findRequiredView(source, R.id.fab_add_picture, "field 'addPicFab' and method 'addPictureFab'");
    target.addPicFab = Utils.castView(view, R.id.fab_add_picture, "field 'addPicFab'", FloatingActionButton.class);
    addPictureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addPictureFab();
      }
    });
    // The resource id name collpasing_toolbar must match the R field exactly; changing the
    // spelling in one place only breaks the build.
    target.mCollapsingToolbar = Utils.findRequiredViewAsType(source, R.id.collpasing_toolbar, "field 'mCollapsingToolbar'", CollapsingToolbarLayout.class);
    target.mBackdrop = Utils.findRequiredViewAsType(source, R.id.image_backdrop, "field 'mBackdrop'", ImageView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_candidate_profile, "field 'mRecyclerView'", RecyclerView.class);
    target.mNumVotes = Utils.findRequiredViewAsType(source, R.id.num_votes, "field 'mNumVotes'", TextView.class);
    target.mNumFollowers = Utils.findRequiredViewAsType(source, R.id.num_followers, "field 'mNumFollowers'", TextView.class);
    target.mNumWins = Utils.findRequiredViewAsType(source, R.id.num_wins, "field 'mNumWins'", TextView.class);
    target.actionLayout = Utils.findRequiredViewAsType(source, R.id.action_layout, "field 'actionLayout'", LinearLayout.class);
    target.befriendBtn = Utils.findRequiredViewAsType(source, R.id.action_befriend, "field 'befriendBtn'", ImageView.class);
    target.followBtn = Utils.findRequiredViewAsType(source, R.id.action_follow, "field 'followBtn'", ImageView.class);
    target.soundBtn = Utils.findRequiredViewAsType(source, R.id.action_soundtrack, "field 'soundBtn'", ImageView.class);
    target.chatBtn = Utils.findRequiredViewAsType(source, R.id.action_chat, "field 'chatBtn'", ImageView.class);
  }

  @Override
  public void unbind() {
    // Like every unbind here, a second call throws because target is already null.
    ProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.addPicFab = null;
    target.mCollapsingToolbar = null;
    target.mBackdrop = null;
    target.mRecyclerView = null;
    target.mNumVotes = null;
    target.mNumFollowers = null;
    target.mNumWins = null;
    target.actionLayout = null;
    target.befriendBtn = null;
    target.followBtn = null;
    target.soundBtn = null;
    target.chatBtn = null;

    // Only addPictureView received a listener, so it is the only view detached here; the other
    // views just have their fields nulled.
    addPictureView.setOnClickListener(null);
    addPictureView = null;
  }
}
