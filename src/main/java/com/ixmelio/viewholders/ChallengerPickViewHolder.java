/*
 * Row for picking challengers: photo, formatted vote and win counts, and a check mark that pops in
 * when chosen. A row click flips the local chosen flag, plays the check animation and reports the
 * position, while setThumbnail resets the flag from the adapter's data on every bind.
 */
package com.ixmelio.viewholders;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.util.ImageLoader;
import com.ixmelio.util.NumberFormatter;
import com.google.firebase.storage.StorageReference;

public class ChallengerPickViewHolder extends RecyclerView.ViewHolder
{
    /**
     * One placeholder for all rows, loaded by the first holder created.
     */
    private static Drawable sPlaceholder;

    @BindView(R.id.challenger_photo)
    ImageView mChallengerPic;
    @BindView(R.id.challenger_num_votes)
    TextView mNumVotes;
    @BindView(R.id.challenger_num_wins)
    TextView mNumWins;
    @BindView(R.id.checked_icon)
    View checkedIcon;
    private ChallengerPickVhListener mListener;
    private ScaleAnimation scaleAnimation;
    /**
     * Mirrors the check mark; flipped on click and overwritten by setThumbnail, so the adapter's
     * selection set should stay in step with onChallengerSelected.
     */
    private boolean isChosen;

    public ChallengerPickViewHolder(View itemView)
    {
        super(itemView);
        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int pos = getAdapterPosition();
                if (mListener != null && pos != RecyclerView.NO_POSITION)
                {
                    // The flag flips before the listener runs, so the mark changes at once even if
                    // the adapter does not rebind the row.
                    isChosen = !isChosen;
                    animateCheck();
                    mListener.onChallengerSelected(pos);
                }
            }
        });
        // Scales the check mark from nothing to full size around its own centre, 300 ms, with an
        // overshoot tension of 5 so it briefly grows past full size before settling.
        scaleAnimation = new ScaleAnimation(0, 1, 0, 1,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(300);
        scaleAnimation.setInterpolator(new OvershootInterpolator(5f));
        // Loaded here because a context is needed; later holders reuse the stored drawable.
        if (sPlaceholder == null)
        {
            sPlaceholder = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_male_user);
        }
    }

    public void setThumbnail(StorageReference photo, boolean checked)
    {
        ImageLoader.load(photo, mChallengerPic, sPlaceholder, DiskCacheStrategy.NONE);
        // Setting the checked state here makes a recycled row show its own selection instead of
        // the previous row's.
        isChosen = checked;
        animateCheck();
    }

    public void setNumVotes(long numVotes)
    {
        // Exactly 1 uses the singular string, any other count the plural one; the number is passed
        // through NumberFormatter before being inserted.
        int id = (numVotes != 1) ? R.string.num_likes : R.string.one_like;
        Resources res = itemView.getResources();
        mNumVotes.setText(res.getString(id, NumberFormatter.format(numVotes)));
    }

    public void setNumWins(long numWins)
    {
        // Same rule for wins: only a count of 1 selects the singular wording.
        int res = (numWins != 1) ? R.string.num_wins : R.string.one_win;
        Resources resources = itemView.getResources();
        mNumWins.setText(resources.getString(res, NumberFormatter.format(numWins)));
    }

    public void setChallengerPickVhListener(ChallengerPickVhListener listener)
    {
        mListener = listener;
    }

    /**
     * Checked rows replay the pop animation, so a checked row animates on every bind, not only on
     * click; unchecked rows hide the mark without animation.
     */
    private void animateCheck()
    {
        if (isChosen)
        {
            checkedIcon.setVisibility(View.VISIBLE);
            checkedIcon.startAnimation(scaleAnimation);
        }
        else
        {
            checkedIcon.setVisibility(View.GONE);
        }
    }

    public interface ChallengerPickVhListener
    {
        void onChallengerSelected(int pos);
    }
}
