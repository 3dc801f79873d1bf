/*
 * Wires the chat screen's layout into a ChatFragment. The constructor looks up each required view
 * in the given root by id, casts it to the field's type and stores it on the target. The
 * cancel-upload and send views also get click handlers that call the target's onCancelImageUpload
 * and onSendClick. unbind reverses this: it nulls every bound field and detaches both click
 * handlers, and it may run only once per binding.
 */
package com.ixmelio.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixmelio.R;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class ChatFragment_ViewBinding implements Unbinder {
  private ChatFragment target;

  /**
   * Kept here so unbind can still remove the click handler from this view after the target's field
   * has been cleared.
   */
  private View cancelUploadView;

  private View sendButtonView;

  public ChatFragment_ViewBinding(final ChatFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from the layout, and the cast throws if the
    // view has another type. The description string names the field in that error, so a layout
    // lacking any of these views fails at bind time rather than later in the fragment.
    view = Utils.findRequiredView(source, R.id.cancel_image_upload, "field 'cancelUpload' and method 'onCancelImageUpload'");
    target.cancelUpload = Utils.castView(view, R.id.cancel_image_upload, "field 'cancelUpload'", ImageView.class);
    cancelUploadView = view;
    // The debouncing listener ignores repeat clicks that come in quick succession before handing
    // the click to the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelImageUpload();
      }
    });
    target.uploadProgress = Utils.findRequiredViewAsType(source, R.id.upload_progressbar, "field 'uploadProgress'", ProgressBar.class);
    target.messagesList = Utils.findRequiredViewAsType(source, R.id.messagesList, "field 'messagesList'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.onlineStatus = Utils.findRequiredViewAsType(source, R.id.online_status, "field 'onlineStatus'", TextView.class);
    target.stareStatus = Utils.findRequiredViewAsType(source, R.id.stare_status, "field 'stareStatus'", ImageView.class);
    // inputLayout and rootView are bound as plain View, so no cast is applied to them.
    target.inputLayout = Utils.findRequiredView(source, R.id.input, "field 'inputLayout'");
    target.photoButton = Utils.findRequiredViewAsType(source, R.id.messenger_photo_button, "field 'photoButton'", ImageView.class);
    target.cameraButton = Utils.findRequiredViewAsType(source, R.id.messenger_camera_button, "field 'cameraButton'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.messenger_send_button, "field 'sendButton' and method 'onSendClick'");
    target.sendButton = Utils.castView(view, R.id.messenger_send_button, "field 'sendButton'", ImageView.class);
    sendButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSendClick();
      }
    });
    target.editInput = Utils.findRequiredViewAsType(source, R.id.messenger_input, "field 'editInput'", EmojiconEditText.class);
    target.emojiButton = Utils.findRequiredViewAsType(source, R.id.messenger_emoji_button, "field 'emojiButton'", ImageView.class);
    target.rootView = Utils.findRequiredView(source, R.id.root_view, "field 'rootView'");
  }

  @Override
  public void unbind() {
    ChatFragment target = this.target;
    // Clearing target right after this check makes any second unbind on the same binding throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cancelUpload = null;
    target.uploadProgress = null;
    target.messagesList = null;
    target.progressBar = null;
    target.title = null;
    target.onlineStatus = null;
    target.stareStatus = null;
    target.inputLayout = null;
    target.photoButton = null;
    target.cameraButton = null;
    target.sendButton = null;
    target.editInput = null;
    target.emojiButton = null;
    target.rootView = null;

    // Detaching the listeners drops the anonymous handlers, which capture the fragment as target.
    cancelUploadView.setOnClickListener(null);
    cancelUploadView = null;
    sendButtonView.setOnClickListener(null);
    sendButtonView = null;
  }
}
