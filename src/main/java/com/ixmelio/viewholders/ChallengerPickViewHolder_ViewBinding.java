/*
 * Connects ChallengerPickViewHolder's four view fields to the item layout and clears them in
 * unbind; all four lookups are required, so a missing id or wrong type stops construction.
 */
package com.ixmelio.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ixmelio.R;

public class ChallengerPickViewHolder_ViewBinding implements Unbinder
{
    private ChallengerPickViewHolder target;

    public ChallengerPickViewHolder_ViewBinding(ChallengerPickViewHolder target, View source)
    {
        this.target = target;

        // Each required lookup throws if the id is absent or the view is not of the expected type.
        target.mChallengerPic = Utils.findRequiredViewAsType(source, R.id.challenger_photo, "field 'mChallengerPic'", ImageView.class);
        target.mNumVotes = Utils.findRequiredViewAsType(source, R.id.challenger_num_votes, "field 'mNumVotes'", TextView.class);
        target.mNumWins = Utils.findRequiredViewAsType(source, R.id.challenger_num_wins, "field 'mNumWins'", TextView.class);
        target.checkedIcon = Utils.findRequiredView(source, R.id.checked_icon, "field 'checkedIcon'");
    }

    @Override
    public void unbind()
    {
        ChallengerPickViewHolder target = this.target;
        // Clearing the target first makes a second unbind throw instead of nulling fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mChallengerPic = null;
        target.mNumVotes = null;
        target.mNumWins = null;
        target.checkedIcon = null;
    }
}
