/*
 * Sends a friend request, with an optional message, from the current user to another user. The
 * factory packs both ids and both User objects into the arguments, and onCreate unpacks them.
 * onViewCreated binds the views, loads the friend's thumbnail and focuses the message field.
 * Confirming writes two entries in one multi-path update at the database root, one under each
 * user's friends node, then dismisses without waiting for the write. Cancelling only dismisses.
 */
package com.ixmelio.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.model.User;
import com.ixmelio.data.request.FriendMessageRequest;
import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.google.android.gms.tasks.OnFailureListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class NewFriendRequestDialogFragment extends DialogFragment {
    @BindView(R.id.edit_message)
    TextInputLayout editMessage;
    @BindView(R.id.avatar)
    CircleImageView avatar;

    private Unbinder unbinder;

    private static final String ARG_FRIEND_ID = "argument_friend_id";
    private static final String ARG_FRIEND = "argument_friend";
    private static final String ARG_CURRENT_ID = "argument_current_id";
    private static final String ARG_CANDIDATE = "argument_candidate";

    private String friendId;
    private String currentUserId;
    private User candidateUser;
    private User friendUser;

    public NewFriendRequestDialogFragment() {
    }

    /**
     * Both User objects travel as Serializable, so they come back as copies read from the bundle,
     * not as the caller's instances.
     */
    public static NewFriendRequestDialogFragment newInstance(String friendId, User friendUser, String currentUserId,
                                                             User candidateUser) {
        NewFriendRequestDialogFragment fragment = new NewFriendRequestDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_FRIEND_ID, friendId);
        bundle.putSerializable(ARG_FRIEND, friendUser);
        bundle.putString(ARG_CURRENT_ID, currentUserId);
        bundle.putSerializable(ARG_CANDIDATE, candidateUser);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Shows no title bar; a theme of 0 lets DialogFragment pick the default theme for that
        // style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(true);

        friendId = getArguments().getString(ARG_FRIEND_ID);
        currentUserId = getArguments().getString(ARG_CURRENT_ID);
        candidateUser = (User) getArguments().getSerializable(ARG_CANDIDATE);
        friendUser = (User) getArguments().getSerializable(ARG_FRIEND);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstance) {
        return inflater.inflate(R.layout.fragment_new_friend_request, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // Binding has to happen before avatar and editMessage are used below. The returned
        // Unbinder is released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        ImageLoader.load(FirebaseRefs.defaultThumbRef(friendId), avatar, null, DiskCacheStrategy.NONE);
        editMessage.getEditText().requestFocus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @OnClick(R.id.confirm)
    /* package */ void sendRequest() {
        // An empty or whitespace-only message falls back to the default string resource, so the
        // stored request still carries text.
        String message = editMessage.getEditText().getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            message = getString(R.string.default_req_message);
        }

        // The incoming entry, stored under the friend's node, carries the candidate user's display
        // name and the message. The outgoing entry, under the current user's node, carries only
        // the friend's display name. The numeric codes are passed as they stand.
        FriendMessageRequest incomingRequest = new FriendMessageRequest(1002,
                candidateUser.getDisplayName(), null, message);
        FriendRequest outgoingRequest = new FriendRequest(1003, friendUser.getDisplayName(), null);

        // For example, current user "a" and friend "b" give outgoing "friends/a/b" and incoming
        // "friends/b/a". updateChildren writes both paths in one update, so either both entries
        // land or neither does.
        String outgoingRef = "friends/" + currentUserId + "/" + friendId;
        String incomingRef = "friends/" + friendId + "/" + currentUserId;
        Map<String, Object> updates = new HashMap<>(2);
        updates.put(incomingRef, incomingRequest);
        updates.put(outgoingRef, outgoingRequest);

        // A listener scoped to the activity is removed when that activity stops. A failure is only
        // logged and the dialog does not report it.
        FirebaseRefs.rootRef().updateChildren(updates)
                .addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("RankMeTag", "unable to send request: " + e.getMessage());
                    }
                });

        // Dismissing while allowing state loss lets the dialog close even if the click arrives
        // after the host has saved its state.
        dismissAllowingStateLoss();
    }

    @OnClick(R.id.cancel)
    /* package */ void cancelRequest() {
        dismissAllowingStateLoss();
    }
}
