/*
 * Connects AbstractCommentsDialogFragment's five view fields to views found by id under the given
 * root, and routes clicks on the send view to onSendButton. unbind nulls those fields and the
 * click listener, and it may run only once.
 */
package com.ixmelio.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixmelio.R;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class AbstractCommentsDialogFragment_ViewBinding implements Unbinder {
  private AbstractCommentsDialogFragment target;

  private View sendCommentView;

  public AbstractCommentsDialogFragment_ViewBinding(
          final AbstractCommentsDialogFragment target,
          View source) {
    this.target = target;

    View view;
    // Throws with the quoted description if the layout lacks the send view; findRequiredViewAsType
    // does the same for the other ids.
    view = Utils.findRequiredView(source, R.id.send_comment, "field 'sendButton' and method 'onSendButton'");
    target.sendButton = Utils.castView(view, R.id.send_comment, "field 'sendButton'", ImageView.class);
    sendCommentView = view;
    // The debouncing listener ignores further clicks until the next main-thread frame, so a quick
    // double tap calls onSendButton once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendButton();
      }
    });
    target.editInput = Utils.findRequiredViewAsType(source, R.id.comment_input, "field 'editInput'", EmojiconEditText.class);
    target.emojiButton = Utils.findRequiredViewAsType(source, R.id.emoji_button, "field 'emojiButton'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.abstract_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.commentsList = Utils.findRequiredViewAsType(source, R.id.commentsList, "field 'commentsList'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    AbstractCommentsDialogFragment target = this.target;
    // A second unbind throws, because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.sendButton = null;
    target.editInput = null;
    target.emojiButton = null;
    target.progressBar = null;
    target.commentsList = null;

    // The click listener is removed as well, so the view stops calling into the fragment.
    sendCommentView.setOnClickListener(null);
    sendCommentView = null;
  }
}
