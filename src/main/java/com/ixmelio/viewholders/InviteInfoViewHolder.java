/*
 * Shows one invite with a title and a circular picture, and splits taps into two callbacks. A tap
 * on the row reports onInviteSelected and a tap on the picture reports onInviteCreatorSelected,
 * both with the adapter position. The listener is optional and is set after construction.
 */
package com.ixmelio.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.util.ImageLoader;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

public class InviteInfoViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.invite_title)
    TextView mTitle;
    @BindView(R.id.invite_picture)
    CircleImageView mPicture;
    private InviteInfoVhListener mListener;

    public interface InviteInfoVhListener {
        void onInviteSelected(int position);
        void onInviteCreatorSelected(int position);
    }

    public InviteInfoViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // Taps during removal or before layout give NO_POSITION and are ignored.
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onInviteSelected(position);
                }
            }
        });

        // The picture has its own click listener, so a tap on it is handled by the picture and
        // does not also trigger the row's listener.
        mPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onInviteCreatorSelected(position);
                }
            }
        });
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setPicture(StorageReference photoRef) {
        // Loaded with DiskCacheStrategy.NONE, so the picture is not written to Glide's disk cache.
        ImageLoader.load(photoRef, mPicture, null, DiskCacheStrategy.NONE);
    }

    public void setInviteInfoVhListener(InviteInfoVhListener listener) {
        mListener = listener;
    }
}
