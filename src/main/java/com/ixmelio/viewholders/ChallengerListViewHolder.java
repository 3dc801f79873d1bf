/*
 * Shows one challenger in a list: a thumbnail without placeholder and a vote count with singular
 * or plural wording. Row clicks become adapter positions passed to a ChallengerListener set by the
 * adapter.
 */
package com.ixmelio.viewholders;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.util.ImageLoader;
import com.google.firebase.storage.StorageReference;

public class ChallengerListViewHolder extends RecyclerView.ViewHolder
{
    private ImageView mThumbnail;
    private TextView mNumVotes;
    private ChallengerListener listener;

    public ChallengerListViewHolder(View itemView)
    {
        super(itemView);
        mThumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        mNumVotes = (TextView) itemView.findViewById(R.id.thumb_num_votes);
        itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int pos = getAdapterPosition();
                // Clicks before a listener is set, or while the row has no adapter position, are
                // ignored.
                if (listener != null && pos != RecyclerView.NO_POSITION)
                    listener.onChallengerClick(pos);
            }
        });
    }

    public void setThumbnail(StorageReference thumbnail)
    {
        // No placeholder and no disk caching, so the image is fetched again whenever it is not in
        // memory.
        ImageLoader.load(thumbnail, mThumbnail, null, DiskCacheStrategy.NONE);
    }

    public void setNumVotes(long numVotes)
    {
        Resources res = itemView.getResources();
        // Exactly 1 picks the singular string; 0 and every other count, for example 5, pick the
        // plural one, and the raw number is passed as its format argument.
        int id = (numVotes != 1) ? R.string.num_likes : R.string.one_like;
        mNumVotes.setText(res.getString(id, numVotes));
    }

    public void setChallengerListener(ChallengerListener listener)
    {
        this.listener = listener;
    }

    public interface ChallengerListener
    {
        void onChallengerClick(int pos);
    }
}
