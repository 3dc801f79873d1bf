/*
 * Shows one swipeable friend request with the requester's name, message and avatar. It builds on
 * SwipeToAction's view holder for FriendMessageRequest items. The ButterKnife binding is kept in
 * unbinder so that onDestroyViewHolder can end it.
 */
package com.ixmelio.viewholders;

import android.view.View;
import android.widget.TextView;

import co.dift.ui.SwipeToAction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.data.request.FriendMessageRequest;
import com.ixmelio.util.ImageLoader;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

public class FriendRequestViewHolder extends SwipeToAction.ViewHolder<FriendMessageRequest> {
    @BindView(R.id.requestor)
    TextView requestor;
    @BindView(R.id.message)
    TextView message;
    @BindView(R.id.avatar)
    CircleImageView avatar;

    /**
     * Returned by ButterKnife.bind and used only in onDestroyViewHolder. Calling that method twice
     * throws, because unbind allows one call.
     */
    private Unbinder unbinder;
    public FriendRequestViewHolder(View itemView) {
        super(itemView);
        unbinder = ButterKnife.bind(this, itemView);
    }

    public void setAvatar(StorageReference photoRef) {
        // Avatars load with DiskCacheStrategy.NONE, so nothing is written to Glide's disk cache.
        ImageLoader.load(photoRef, avatar, null, DiskCacheStrategy.NONE);
    }

    public void setReqMsg(String name, String msg) {
        requestor.setText(name);
        message.setText(msg);
    }

    /**
     * Ends the holder for good, so no setter may run afterwards. Glide.clear(avatar) must come first,
     * because unbind() sets avatar to null.
     */
    public void onDestroyViewHolder() {
        Glide.clear(avatar);
        unbinder.unbind();
    }
}
