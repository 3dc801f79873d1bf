/*
 * Connects CandidateViewHolder's view fields to views in the item layout and later clears them.
 * ButterKnife.bind creates it with the holder and its item view, and the holder keeps it as the
 * Unbinder used in destroyViewHolder.
 */
package com.ixmelio.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class  CandidateViewHolder_ViewBinding
    implements Unbinder
{

    /**
     * Each required lookup throws if the id is missing from the view or has the wrong type; the
     * new-picture badge uses the optional lookup and is left null when the layout lacks it.
     */
    public  CandidateViewHolder_ViewBinding( final CandidateViewHolder target, View view)
    {
        this.target = target;
        target.mCandidateName = Utils.findRequiredViewAsType(view, R.id.pic_candidate_name, "field 'mCandidateName'", TextView.class);
        target.mCandidatePic = Utils.findRequiredViewAsType(view, R.id.pic_candidate_photo, "field 'mCandidatePic'", ImageView.class);
        target.mFollowingNewPicNotify = Utils.findOptionalViewAsType(view, R.id.candidate_num_pics, "field 'mFollowingNewPicNotify'", TextView.class);
        target.onlineView = Utils.findRequiredView(view, R.id.onlineIndicator, "field 'onlineView'");
        target.onlineText = Utils.findRequiredViewAsType(view, R.id.onlineText, "field 'onlineText'", TextView.class);
        target.mActionMenu = Utils.findRequiredViewAsType(view, R.id.action_menu, "field 'mActionMenu'", ImageView.class);
        target.actionLayout = Utils.findRequiredViewAsType(view, R.id.action_layout, "field 'actionLayout'", LinearLayout.class);
        target.befriend = Utils.findRequiredViewAsType(view, R.id.action_befriend, "field 'befriend'", ImageView.class);
        target.follow = Utils.findRequiredViewAsType(view, R.id.action_follow, "field 'follow'", ImageView.class);
        target.soundTrack = Utils.findRequiredViewAsType(view, R.id.action_soundtrack, "field 'soundTrack'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        // The target is copied and cleared before the fields are nulled, so a second unbind throws
        // IllegalStateException instead of running again.
        CandidateViewHolder boundTarget = target;
        if(boundTarget == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        } else
        {
            target = null;
            boundTarget.mCandidateName = null;
            boundTarget.mCandidatePic = null;
            boundTarget.mFollowingNewPicNotify = null;
            boundTarget.onlineView = null;
            boundTarget.onlineText = null;
            boundTarget.mActionMenu = null;
            boundTarget.actionLayout = null;
            boundTarget.befriend = null;
            boundTarget.follow = null;
            boundTarget.soundTrack = null;
            return;
        }
    }

    private CandidateViewHolder target;
}
