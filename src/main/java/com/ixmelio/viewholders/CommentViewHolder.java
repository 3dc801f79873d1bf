/*
 * Shows one comment: the commenter's thumbnail loaded from their uid, the text and a formatted
 * time. Only a tap on the picture is reported, as an adapter position, through a CommentListener
 * set by the adapter.
 */
package com.ixmelio.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.model.Message2;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.google.firebase.storage.StorageReference;

public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private ImageView commenterPic;
    private TextView commentText,
            when;
    private CommentListener listener;
    private String yesterday;

    public CommentViewHolder(View itemView)
    {
        super(itemView);
        commenterPic = (ImageView) itemView.findViewById(R.id.commenter_pic);
        commentText = (TextView) itemView.findViewById(R.id.comment_text);
        when = (TextView) itemView.findViewById(R.id.comment_when);
        // Localized yesterday text handed to the comment's time formatter on every bind.
        yesterday = itemView.getResources().getString(R.string.date_header_yesterday);
        // Only the picture is clickable; taps on the text or the rest of the row do nothing.
        commenterPic.setOnClickListener(this);
    }

    public void setComment(Message2 comment, final double timeOffset)
    {
        // The thumbnail location comes from the commenter's uid, so no picture reference needs to
        // be stored in the comment itself.
        StorageReference userRoot = FirebaseRefs.defaultThumbRef(comment.getUid());
        ImageLoader.load(userRoot, commenterPic, null, DiskCacheStrategy.NONE);
        commentText.setText(comment.getText());
        // The time offset is forwarded unchanged to the comment's own formatter along with the
        // yesterday text.
        when.setText(comment.getWhenFormatted(yesterday, timeOffset));
    }

    @Override
    public void onClick(View view)
    {
        int pos = getAdapterPosition();
        // A click while no listener is set or the row has no adapter position is dropped.
        if (listener != null && pos != RecyclerView.NO_POSITION)
        listener.onCommenterClick(pos);
    }

    public void setCommentListener(CommentListener listener)
    {
        this.listener = listener;
    }

    public void recycleViewHolder()
    {

    }

    public interface CommentListener
    {
        void onCommenterClick(int pos);
    }
}
