/*
 * Shows one competition row in a RecyclerView: setters fill the picture, title, description,
 * competitor count, end date and an overlay, and taps become callbacks that carry the adapter
 * position. A tap on the row reaches onCompetitionSelected. A tap on the more button opens a popup
 * menu, and its share item reaches shareCompetition. This holder handles both the row clicks and
 * the popup item clicks, so onClick tells the sources apart by view identity. The listener is set
 * after construction and is optional; without it, taps are ignored.
 */
package com.ixmelio.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.ImageLoader;
import com.ixmelio.util.PrefsHelper;
import com.google.firebase.storage.StorageReference;

public class CompetitionViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener,
        View.OnClickListener {
    @BindView(R.id.champ_picture)
    ImageView mChampPic;
    @BindView(R.id.num_competitors)
    TextView mNumChamps;
    @BindView(R.id.end_date)
    TextView mEndDate;
    @BindView(R.id.competition_name)
    TextView mCompetitionTitle;
    @BindView(R.id.competition_desc)
    TextView mCompetitionDesc;
    @BindView(R.id.won_lost_overlay)
    ImageView mOverlay;
    @BindView(R.id.more_button)
    View moreButton;
    /**
     * Receives the row and share callbacks. It stays null until setCompetitionVhListener runs, and
     * every callback checks it first.
     */
    private CompetitionVhListener mListener;

    public interface CompetitionVhListener {
        void onCompetitionSelected(int position);
        void shareCompetition(int position);
    }

    public CompetitionViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
        // The more button gets a click listener only when a profile instance exists and is full.
        // Otherwise tapping it does nothing and the popup never opens.
        CurrentUserProfile instance = CurrentUserProfile.getInstance(null);
        if (instance != null && instance.isFullProfile()) {
            moreButton.setOnClickListener(this);
        }
    }

    public void setThumbnail(StorageReference photoRef) {
        ImageLoader.load(photoRef, mChampPic, null, DiskCacheStrategy.NONE);
    }

    public void setTitleDescNumChamps(String title, String desc, int numChamps) {
        mCompetitionTitle.setText(title);
        mCompetitionDesc.setText(desc);

        Resources res = itemView.getResources();
        // The competitor count is the format argument of R.string.champs, so its wording and
        // placement come from that string resource.
        mNumChamps.setText(res.getString(R.string.champs, numChamps));
    }

    public void setEndDate(String endDate, boolean isOver) {
        Context context = mEndDate.getContext();
        // PrefsHelper picks the color by state. The prefix resource wraps endDate as its format
        // argument: an ended competition uses competition_over_prefix and a running one uses
        // competition_on_prefix.
        mEndDate.setTextColor(PrefsHelper.getStateColor(context, isOver));
        final int prefix = isOver ? R.string.competition_over_prefix : R.string.competition_on_prefix;
        mEndDate.setText(context.getString(prefix, endDate));
    }

    public void setOverlay(int resId) {
        // A resId of 0 means no overlay. The view goes INVISIBLE, which keeps its layout space,
        // and setImageResource(0) clears any image left from an earlier binding of this recycled
        // holder.
        if (resId != 0) {
            mOverlay.setVisibility(View.VISIBLE);
        } else {
            mOverlay.setVisibility(View.INVISIBLE);
        }

        mOverlay.setImageResource(resId);
    }

    public void setCompetitionVhListener(CompetitionVhListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == itemView) {
            // getAdapterPosition returns NO_POSITION while the item is being removed or before
            // layout. Such taps are dropped rather than passed on with an invalid index.
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onCompetitionSelected(position);
            }
        } else if (v == moreButton) {
            // A new PopupMenu is built on each tap, anchored to the button, and this holder
            // handles its item clicks.
            PopupMenu menu = new PopupMenu(v.getContext(), v);
            menu.setOnMenuItemClickListener(this);
            menu.inflate(R.menu.competition_menu);
            menu.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns true for the share item even when no callback runs, which marks the click as
        // handled. Any other item returns false.
        switch (item.getItemId()) {
            case R.id.action_share_comp:
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.shareCompetition(position);
                }
                return true;
        }

        return false;
    }
}
