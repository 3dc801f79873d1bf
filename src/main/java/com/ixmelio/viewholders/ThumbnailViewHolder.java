/*
 * Shows one photo thumbnail with like and comment counts and a medal chosen from the like count.
 * Click and long click report the row view and the adapter position to an optional
 * ThumbnailVHListener. setNumVotes reads four like thresholds from FirebaseRemoteConfig each time
 * it runs, so changed remote values apply at the next binding.
 */
package com.ixmelio.viewholders;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.ixmelio.util.NumberFormatter;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.StorageReference;

public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
    /**
     * Keys looked up through remoteConfig in setNumVotes. Each one gives the minimum like count
     * for its medal.
     */
    private static final String MIN_BRONZE_STAR = "min_bronze_star";
    private static final String MIN_SILVER_STAR = "min_silver_star";
    private static final String MIN_GOLD_STAR = "min_gold_star";
    private static final String MIN_DIAMOND = "min_diamond";
    @BindView(R.id.medal)
    ImageView medal;
    @BindView(R.id.thumbnail)
    ImageView mThumbnail;
    @BindView(R.id.thumb_num_votes)
    TextView mNumVotes;
    @BindView(R.id.thumb_num_comments)
    TextView mNumComments;
    /**
     * Null until setThumbnailVhListener runs. Both touch handlers check it before reading the
     * position.
     */
    private ThumbnailVHListener mListener;

    public interface ThumbnailVHListener {
        void onThumbItemClick(View view, int position);
        void onThumbItemLongClick(View view, int position);
    }

    public ThumbnailViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onThumbItemLongClick(itemView, position);
                    }
                }
                // Returns true even with no listener, so a long press is consumed and no click
                // follows it.
                return true;
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        mListener.onThumbItemClick(itemView, position);
                    }
                }
            }
        });

        // The comment count is visible from construction on.
        mNumComments.setVisibility(View.VISIBLE);
    }

    public void setThumbnailVhListener(ThumbnailVHListener listener) {
        mListener = listener;
    }

    public void setThumbnail(String ownerRef, StorageReference photoRef) {
        // ownerRef must not be null or equals throws. The current user's own photos use
        // DiskCacheStrategy.SOURCE, and all others use DiskCacheStrategy.NONE.
        ImageLoader.load(photoRef, mThumbnail, null, ownerRef.equals(FirebaseRefs.currentUid()) ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
    }

    public void setNumVotes(long numVotes, long numComments) {
        Resources res = itemView.getResources();
        // A count of exactly 1 uses the singular string with a literal "1". Every other count,
        // including 0, goes through NumberFormatter into the plural string, so 0 gives num_likes
        // with the formatted 0.
        mNumVotes.setText(numVotes == 1 ? res.getString(R.string.one_like, "1") : res.getString(R.string.num_likes, NumberFormatter.format(numVotes)));

        mNumComments.setText(numComments == 1 ? res.getString(R.string.one_comment, "1") : res.getString(R.string.num_comment, NumberFormatter.format(numComments)));


        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Thresholds are tested from highest to lowest and the first one met wins. With diamond
        // 1000, gold 100, silver 50 and bronze 10, a count of 70 gets the silver star and 5 keeps
        // the empty star border. A key with no value reads as 0, which any count of 0 or more
        // meets.
        int aMedal = R.drawable.ic_star_border;
        if (numVotes >= remoteConfig.getLong(MIN_DIAMOND)) {
            aMedal = R.drawable.ic_diamond;
        } else if (numVotes >= remoteConfig.getLong(MIN_GOLD_STAR)) {
            aMedal = R.drawable.ic_gold_star;
        } else if (numVotes >= remoteConfig.getLong(MIN_SILVER_STAR)) {
            aMedal = R.drawable.ic_silver_star;
        } else if (numVotes >= remoteConfig.getLong(MIN_BRONZE_STAR)) {
            aMedal = R.drawable.ic_bronze_star;
        }
        medal.setImageResource(aMedal);
    }

    /**
     * Removes any foreground drawable from the row root. itemView must be a FrameLayout or the
     * cast fails.
     */
    public void clearForeground() {
        ((FrameLayout)itemView).setForeground(null);
    }
}
