/*
 * Shows one chat conversation in a dialog and lets the user send text and image messages into it.
 * Loading waits for the database's server time offset; until it arrives a request is parked in
 * pendingShowConversation. The conversation's members are then fetched through ConvInfoCache, a
 * paged message adapter is bound, and in chats of fewer than three members the other member's
 * presence and "staring" flag are observed. Images go from pickImage to the chooser,
 * onActivityResult, the resizer, the resize callback's JPEG upload and the upload success listener
 * that sends the message. A non-null conversationStorage marks an upload in flight; it is saved
 * across recreation so restoreUploads can reattach listeners to the running task.
 */
package com.ixmelio.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ixmelio.R;
import com.ixmelio.adapters.ChatMessagesAdapter;
import com.ixmelio.model.Post;
import com.ixmelio.data.conversation.Conversation;
import com.ixmelio.data.presence.LastSeenPresence;
import com.ixmelio.data.presence.Presence;
import com.ixmelio.services.MyFirebaseMessagingService;
import com.ixmelio.util.BitmapResizer;
import com.ixmelio.util.ConvInfoCache;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.MessageSender;
import com.ixmelio.util.PrefsHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ChatFragment extends DialogFragment implements EasyPermissions.PermissionCallbacks {

    private static final String logTag = LogTags.tag("ChatFragment");
    /**
     * Only read access to external storage is checked before either the camera or the gallery
     * chooser is launched.
     */
    private static final String[] storagePermissions = { Manifest.permission.READ_EXTERNAL_STORAGE };

    /**
     * The bound views are valid only between ButterKnife.bind in onCreateView and unbind in
     * onDestroyView, so listeners that outlive the view must not touch them afterwards.
     */
    @BindView(R.id.online_status) TextView onlineStatus;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.messagesList) RecyclerView messagesList;
    @BindView(R.id.progressBar) ProgressBar progressBar;
    @BindView(R.id.messenger_input) EmojiconEditText editInput;
    @BindView(R.id.messenger_send_button) ImageView sendButton;
    @BindView(R.id.input) View inputLayout;
    @BindView(R.id.root_view) View rootView;
    @BindView(R.id.messenger_photo_button) ImageView photoButton;
    @BindView(R.id.messenger_camera_button) ImageView cameraButton;
    @BindView(R.id.messenger_emoji_button) ImageView emojiButton;
    @BindView(R.id.stare_status) ImageView stareStatus;
    @BindView(R.id.upload_progressbar) ProgressBar uploadProgress;
    @BindView(R.id.cancel_image_upload) ImageView cancelUpload;

    /**
     * Title, key, user id and the two flags come from the arguments in onCreate, are replaced by
     * showConversation, and the key and user id are also restored from saved state during an
     * upload.
     */
    private String conversationTitle;
	private String conversationKey;
	private String currentUserId;
    private boolean resetUnread;
	private boolean displayKeyboard;
	private EndlessScrollListener scrollListener;
    private LinearLayoutManager layoutManager;
	private ChatMessagesAdapter messagesAdapter;
    private RecyclerView.AdapterDataObserver dataObserver;
    private EmojIconActions emojiPopup;

	/**
	 * Offset reported by the database, passed to the message adapter and to the last-seen text so
	 * those use the server's time rather than the device clock.
	 */
	private double timeDifference;
    /**
     * loadConversation refuses to run until this is true; the offset listener or updateTimeOffset
     * sets it.
     */
    private boolean timeOffsetReady = false;
    private boolean pendingShowConversation = false;
    /**
     * True between onStop and onStart; message sounds are suppressed while set.
     */
    private boolean stopped;
    /**
     * Whether this user's staring flag was last written as true, so onStop and conversation
     * switches know to clear it.
     */
    private boolean stareActive = false;
    /**
     * Mirrors the other member's staring flag; it is passed to every send and decides whether
     * incoming messages count as unread.
     */
    private boolean otherStaring;

	private Unbinder unbinder;

    /**
     * Chooses the branch in pickImage, whether onActivityResult reads the gallery URI, and whether
     * the resize callback deletes the temporary camera file.
     */
    private boolean useCamera;
    /**
     * For the camera this is the file the capture writes to; for the gallery it is filled from the
     * result intent.
     */
    private Uri imageUri;
    private Bitmap pendingBitmap;
    /**
     * The upload shown by the progress bar; the cancel button cancels it, and restoreUploads
     * replaces it after recreation.
     */
    private UploadTask uploadTask;
    /**
     * True once listeners are attached to the upload. The activity drops them when it stops.
     */
    private boolean uploadWatched;
    /**
     * Non-null from the start of an upload until onImageUploaded; while set, the upload state is
     * saved and restored.
     */
    private StorageReference conversationStorage;
    private FirebaseRemoteConfig remoteConfig;

    // Ringtones to play when a message arrives.
    private Ringtone outgoingRingtone;
    private Ringtone incomingRingtone;

    private ConvInfoCache conversationLoader;
    /**
     * Starts empty so size checks in onStart work before any conversation has loaded.
     */
    private List<Conversation.Member> members;

    private DatabaseReference staringRef;
    private DatabaseReference presenceRef;
    /**
     * One-shot query for the server time offset; its listener removes itself after the first
     * value.
     */
    private Query timeOffsetRef;
    private ValueEventListener timeOffsetListener;
    private ValueEventListener onlineStatusListener;
    private ValueEventListener staringListener;
    private BitmapResizer imageResizer;
    /**
     * Key pushed under the conversation's messages before an upload; it names both the stored file
     * and the image message sent afterwards.
     */
    private String messageKey;
    /**
     * Incoming messages counted while this fragment shows the list; if any were counted, onDestroy
     * writes the conversation's unread counter back to zero.
     */
    private int unreadCount = 0;


    /**
     * Same as the five-argument factory with the keyboard not shown on load.
     */
    public static ChatFragment newInstance(String convKey, String convTitle, boolean resetUnread, String uid) {
        return newInstance(convKey, convTitle, resetUnread, uid, false);
    }

    /**
     * The argument keys written here are the ones onCreate reads back.
     */
    public static ChatFragment newInstance(String convKey, String convTitle, boolean resetUnread, String uid, boolean displayKeyboard) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("argument_convkey", convKey);
        args.putString("argument_current_userid", uid);
        args.putString("argument_convtitle", convTitle);
        args.putBoolean("argument_resetunread", resetUnread);
        args.putBoolean("argument_disp_keyboard", displayKeyboard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
        setCancelable(true);
        // Without arguments every field stays null, and onActivityCreated then hides the input
        // instead of loading.
        if (getArguments() != null) {
            conversationTitle = getArguments().getString("argument_convtitle");
            conversationKey = getArguments().getString("argument_convkey");
            currentUserId = getArguments().getString("argument_current_userid");
            resetUnread = getArguments().getBoolean("argument_resetunread");
            displayKeyboard = getArguments().getBoolean("argument_disp_keyboard", false);
        }

        members = new ArrayList<>();

        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Setup time difference getter.
        timeOffsetRef = FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset");
        timeOffsetListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Removing the listener first makes the fetch one-shot, and nulling the field
                // tells releaseConversation there is nothing left to unhook.
                timeOffsetRef.removeEventListener(this);
                timeOffsetListener = null;
                timeDifference = snapshot.getValue(Double.class);
                timeOffsetReady = true;

                // Runs a load that loadConversation parked while the offset was unknown.
                if (pendingShowConversation) {
                    pendingShowConversation = false;
                    loadConversation();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // showLoadError also dismisses the dialog, so a failed offset fetch closes the
                // chat.
                showLoadError("fetch time difference error:" + databaseError.getMessage());
            }
        };
        // Attached in onCreate so the offset is usually known by the time onActivityCreated tries
        // to load.
        timeOffsetRef.addValueEventListener(timeOffsetListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This local shadows the bound rootView field; ButterKnife still binds the field from
        // inside this layout.
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        onlineStatus.setText("");
        // The watcher below enables sending only for text that is not all whitespace; for example
        // "  " trims to length 0 and keeps the button disabled.
        sendButton.setEnabled(false);

        editInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() > 0 ) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before pickImage because pickImage may run again through
                // @AfterPermissionGranted after the permission dialog, and the flag carries the
                // user's choice across that gap.
                useCamera = true;
                pickImage();
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useCamera = false;
                pickImage();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The keyboard listener and popup are detached before unbind, since the listener scrolls
        // the bound list.
        if (emojiPopup != null) {
            emojiPopup.setKeyboardListener(null);
            emojiPopup.closeEmojIcon();
        }
        messagesList.clearOnScrollListeners();
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The observer is unregistered before cleanup so its scroll and sound logic does not run
        // on a torn-down adapter.
        if (messagesAdapter != null) {
            messagesAdapter.unregisterAdapterDataObserver(dataObserver);
            messagesAdapter.cleanup();
        }

        // With clearAll false this also unhooks the time-offset listener if the offset never
        // arrived, and leaves the listener fields as they are.
        releaseConversation(false);
        // Only resets the server counter when at least one incoming message was counted during
        // this session.
        if (unreadCount > 0 && conversationKey != null) {
            Log.d(logTag, "resetting unread counter on group conv");
            DatabaseReference userGroupsRef = FirebaseRefs.userChatRef(currentUserId, conversationKey);
            userGroupsRef.child("unread").setValue(0);
        }
        if (imageResizer != null)
            imageResizer.cancel();
        emojiPopup = null;
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // conversationLoader must exist before loadConversation runs, which is why loading starts
        // here rather than in onCreate.
        conversationLoader = ConvInfoCache.getInstance(getContext());
        // Show any in progress uploads (recovering from rotation).
        if (conversationStorage != null)
            restoreUploads();
        // Create the resizer instance
        imageResizer = new BitmapResizer(
                getContext(),
                BitmapResizer.ResizeMode.FULLSIZE,
                imageResizeCallback,
                (int)remoteConfig.getLong("chatimage_max_dimension"),
                -1,
                null);

        // A fragment created without a key shows neither spinner nor input until showConversation
        // is called.
        if (conversationKey != null) {
            loadConversation();
        }
        else {
            progressBar.setVisibility(View.GONE);
            inputLayout.setVisibility(View.INVISIBLE);
        }
        // rootView here is the bound root_view field, not the layout inflated in onCreateView.
        emojiPopup = new EmojIconActions(getActivity(), rootView, editInput, emojiButton);
        // The popup is opened on rootView; onDestroyView closes it and detaches its keyboard
        // listener.
        emojiPopup.ShowEmojIcon();
        // Opening the keyboard shrinks the list, so it scrolls to the last message to keep it in
        // view.
        emojiPopup.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
                if (messagesAdapter != null) {
                    messagesList.scrollToPosition(messagesAdapter.getItemCount() - 1);
                }
            }
            @Override
            public void onKeyboardClose() {}
        });
        // Ringtones for sent and received messages.
        Context context = getActivity().getApplicationContext();

        // Both sounds are resolved from raw resources through a URI built by PrefsHelper.
        outgoingRingtone = RingtoneManager.getRingtone(context,
                PrefsHelper.getResourceUri(getActivity(), R.raw.outgoing_chat));
        incomingRingtone = RingtoneManager.getRingtone(context,
                PrefsHelper.getResourceUri(getActivity(), R.raw.incoming_chat));
        // AudioAttributes exist only from API 21; older devices route the sounds to the
        // notification stream instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build();
            incomingRingtone.setAudioAttributes(audioAttributes);
            outgoingRingtone.setAudioAttributes(audioAttributes);
        }
        else {
            //noinspection deprecation
            outgoingRingtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
            //noinspection deprecation
            incomingRingtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
        }
        // An upload survives recreation only if one was in flight when the state was saved, which
        // is when the storage location was written.
        if (savedInstanceState != null) {
            // On recreation, the upload state is restored as well.
            String location = savedInstanceState.getString("key_conv_storage");
            if (location != null) {
                conversationStorage = FirebaseStorage.getInstance().getReferenceFromUrl(location);
                messageKey = savedInstanceState.getString("key_msg_key");
                conversationKey = savedInstanceState.getString("key_conv_key");
                currentUserId = savedInstanceState.getString("key_user_id");
                // The upload's message may be sent before the conversation has loaded.
                members = (List<Conversation.Member>) savedInstanceState.getSerializable("key_members");
                // Reattaches listeners to the running task so its completion still sends the image
                // message and resets the buttons.
                restoreUploads();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        // MyFirebaseMessagingService is told which conversation is open while the fragment is
        // started; onStop clears it.
        if (conversationKey != null) {
            MyFirebaseMessagingService.setCurrentConvKey(conversationKey);
            // A two-person chat republishes its staring flag when the user comes back, since
            // onStop cleared it.
            if (members.size() == 2)
                setStareStatus(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
        // The activity-scoped upload listeners are removed on stop, so this flag is cleared to let
        // onResume attach them again.
        uploadWatched = false;
        if (stareActive)
            setStareStatus(false);
        MyFirebaseMessagingService.setCurrentConvKey(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // conversationStorage is non-null only while an upload is in flight.
        if (conversationStorage != null) {
            restoreUploads();
        }
    }

    /**
     * Upload state is written only while an upload is in flight; the restore path in
     * onActivityCreated keys on the storage location being present.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (conversationStorage != null) {
            savedInstanceState.putString("key_conv_storage", conversationStorage.toString());
            savedInstanceState.putString("key_msg_key", messageKey);
            savedInstanceState.putString("key_conv_key", conversationKey);
            savedInstanceState.putString("key_user_id", currentUserId);
            // Copied into an ArrayList because the Bundle needs a Serializable value.
            savedInstanceState.putSerializable("key_members", new ArrayList<>(members));
        }
    }

    @OnClick(R.id.cancel_image_upload)
    public void onCancelImageUpload() {
        // Hides the progress views straight away; the button enabling is left to onImageUploaded.
        if (conversationStorage != null) {
            uploadTask.cancel();
            cancelUpload.setVisibility(View.GONE);
            uploadProgress.setVisibility(View.GONE);
        }
    }

	/**
	 * Lets a caller supply the offset and user id directly so later loads need not wait; a load
	 * already parked is not started here.
	 */
	public void updateTimeOffset(double offset, String uid) {
        this.timeDifference = offset;
        this.timeOffsetReady = true;
        this.currentUserId = uid;
	}

    // Show a conversation or restart a new one when a different conversation is selected.
	public void showConversation(String convKey, String convTitle, boolean resetUnread,  boolean displayKeyboard) {
		// Reselecting the shown conversation does nothing.
		if (!convKey.equals(conversationKey)) {
			// clearAll keeps the time-offset listener so a parked load can still fire, and nulls
			// the presence and staring listener fields so the new conversation's observers are
			// created afresh.
			releaseConversation(true);
            // Cleared before the key changes, because setStareStatus writes under the current
            // conversationKey.
            if (stareActive)
                setStareStatus(false);

			conversationKey = convKey;
			conversationTitle = convTitle;
			this.resetUnread = resetUnread;
			this.displayKeyboard = displayKeyboard;
            MyFirebaseMessagingService.setCurrentConvKey(conversationKey);
			// Show the chat input field too if hidden.
			if (inputLayout.getVisibility() != View.VISIBLE)
			    inputLayout.setVisibility(View.VISIBLE);
			// loadConversation may only park the request if the offset is still unknown.
			loadConversation();
		}
	}

	private void showKeyboard() {
	    // Show the keyboard.
	    final InputMethodManager inputMethodManager =
                (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    editInput.requestFocus();
	    // SHOW_FORCED keeps the keyboard up until it is closed explicitly.
	    inputMethodManager.showSoftInput(editInput, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Publishes whether the current user is looking at this conversation.
     */
    private void setStareStatus(boolean active) {
        Log.d(logTag, "setStareStatus " + active);
	    // The flag lives under the current user id and conversation key, so callers must invoke
	    // this before changing either.
	    FirebaseRefs.chatterRef(currentUserId, conversationKey).setValue(active);
	    stareActive = active;
    }

    /*
     * Cleanup prior conversation and related listeners.
     */
	private void releaseConversation(boolean clearAll) {
		// Clear current conversation info.
		if (conversationLoader != null)
		    conversationLoader.removeListener(conversationKey);
		// Unhook active listeners. The offset listener stays on a switch, for the parked load.
		if (timeOffsetListener != null && !clearAll)
		    timeOffsetRef.removeEventListener(timeOffsetListener);

		// presenceRef and staringRef are reused, since the listener objects were registered on
		// them.
		if (onlineStatusListener != null)
		    presenceRef.removeEventListener(onlineStatusListener);

		if (staringListener != null)
		    staringRef.removeEventListener(staringListener);

		// Only a switch nulls the fields; observeOnlineStatus then sees a null staring listener
		// and observes the new conversation's flag.
		if (clearAll) {
            onlineStatusListener = null;
            staringListener = null;
        }
	}

    /*
     * Start loading of the current conversation.
     */
	private void loadConversation() {
		// Parks the load; the offset listener calls back here once timeOffsetReady is set.
		if (!timeOffsetReady) {
            pendingShowConversation = true;
		    return;
        }

		title.setText(conversationTitle);
		progressBar.setVisibility(View.VISIBLE);
		if (displayKeyboard) {
            showKeyboard();
        }
		// Fetch conversation info.
		conversationLoader.fetchConversation(conversationKey, new ConvInfoCache.Callback() {
			@Override
			public void onLoaded(Conversation conv) {
				// A null conversation means its members could not be fetched, which closes the
				// dialog through showLoadError.
				if (conv != null) {
					members = conv.getMembers();
					// Presence and staring are tracked only in chats of fewer than three members.
					// With members [A, B] and currentUserId B, otherUid resolves to A.
					if (members.size() < 3) {
                        // Stare as soon as the chat window is opened.
                        if (!stareActive) {
                            setStareStatus(true);
                            Log.d(logTag, "stare anchored on _showConversation");
                        }
                        // Observe changes in the other user's online status.
                        String otherUid = (currentUserId.equals(members.get(0).getUid())) ?
                            members.get(1).getUid() : members.get(0).getUid();
                        observeOnlineStatus(otherUid);
                    }
                    else {
                        // Groups show no presence line and no staring icon.
                        onlineStatus.setText("");
                        stareStatus.setVisibility(View.GONE);
                    }
					progressBar.setVisibility(View.GONE);
					// The message list is built only after members are known, because the adapter
					// and the unread count both use them.
					setupMessagesList();
				} else {
					// Unable to fetch conversation users.
                    showLoadError("unable to get conversation users");
				}
			}
		});
	}

    /**
     * With listeners already attached this returns at once; otherwise each active task under the
     * conversation's storage gets listeners, and uploadTask ends as the last one listed.
     */
    private void restoreUploads() {
        if (uploadWatched)
            return;
        List<UploadTask> tasks = conversationStorage.getActiveUploadTasks();
        Log.d(logTag, tasks.size() + " restored.");
        for (UploadTask task : tasks) {
            uploadTask = task;
            attachUploadListeners(uploadTask);
        }
    }

    /**
     * The detailed error goes only to the log; the user sees a generic toast and the dialog is
     * dismissed allowing state loss so it can close after state is saved.
     */
    private void showLoadError(String error) {
        Log.e(logTag, error);
        progressBar.setVisibility(View.GONE);
        Toast.makeText(getActivity(), getString(R.string.error_conversation_users), Toast.LENGTH_SHORT).show();
        dismissAllowingStateLoss();
    }

    /**
     * Keeps the presence line and the staring observer in step with the other member's presence
     * record.
     */
    private void observeOnlineStatus(final String otherUid) {
		presenceRef = FirebaseRefs.presenceRef(otherUid);
		onlineStatusListener = presenceRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				// A missing presence record leaves the status line empty.
				String status = "";
				if (snapshot.exists()) {
					// The staring observer is started once, on the first online report, and stays
					// while the other user remains online.
					if (snapshot.getValue(Presence.class).isOnline()) {
                        status = getString(R.string.online);
                        // setup status icon lazily, once while the other user stays online
                        if (staringListener == null)
				            observeStaringStatus(otherUid);
                    }
					else {
						// Offline status shows the last-seen text, using the yesterday label and
						// the server time offset.
						LastSeenPresence lastSeen = snapshot.getValue(LastSeenPresence.class);
						status = lastSeen.getLastSeen(getString(R.string.date_header_yesterday), timeDifference);
                        // Stop observing the staring flag while the other user is offline.
                        if (staringListener != null) {
                            staringRef.removeEventListener(staringListener);
                            staringListener = null;
                        }
                        stareStatus.setImageResource(R.drawable.ic_starring_no);
						otherStaring = false;
					}
				}
				onlineStatus.setText(status);
			}
                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e(logTag, "unable to fetch presence status: " + error.getMessage());
                    onlineStatus.setText("");
                    // A permission-denied read hides the input.
                    if (error.getCode() == DatabaseError.PERMISSION_DENIED)
                        inputLayout.setVisibility(View.INVISIBLE);
                }
        });
	}

    /**
     * Reads the same path that the other user's setStareStatus writes, so the icon follows that
     * user's open chat window.
     */
    private void observeStaringStatus(String otherUid) {
        staringRef = FirebaseRefs.chatterRef(otherUid, conversationKey);
        staringListener = staringRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing or false flag counts as not staring; the icon becomes visible in both
                // cases.
                if (snapshot.exists() && snapshot.getValue(Boolean.class)) {
                    stareStatus.setImageResource(R.drawable.ic_starring_yes);
                    otherStaring = true;
                }
                else {
                    otherStaring = false;
                    stareStatus.setImageResource(R.drawable.ic_starring_no);
                }
                stareStatus.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(logTag, "unable to fetch staring flag " + error.getMessage());
            }
        });
    }

	/**
	 * The first call creates the layout manager, scroll listener and observer once; later calls
	 * only tear down the previous adapter and reset paging before a new adapter is bound.
	 */
	private void setupMessagesList() {
		// Re-setup adapter and scroll when switching conversations.

        if (messagesAdapter != null) {
            messagesAdapter.unregisterAdapterDataObserver(dataObserver);
            messagesAdapter.cleanup();
            messagesList.setAdapter(null);
            scrollListener.reset();
        }
        else {
            layoutManager = new LinearLayoutManager(getActivity());
            messagesList.setHasFixedSize(true);
            messagesList.setLayoutManager(layoutManager);
            scrollListener = new EndlessScrollListener(layoutManager, 2, false, false) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    Log.i(logTag, "onLoadMore:" + page + "," + totalItemsCount);
                    // Load older messages.
                    messagesAdapter.loadMore();
                }
            };
            messagesList.addOnScrollListener(scrollListener);
            // Reacts to inserted messages: scrolls to new ones when the bottom is visible, plays a
            // sound and counts unread ones.
            dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    int messageCount = messagesAdapter.getItemCount();
                    int lastVisiblePostion = layoutManager.findLastCompletelyVisibleItemPosition();
                    // Example: with 10 messages after insertion at position 9, 9 >= 9 holds, so
                    // the list scrolls if the last fully visible position is 8 or more; if it is 5
                    // the list stays put. A position of -1 means nothing is laid out yet, and the
                    // list scrolls regardless.
                    if (lastVisiblePostion == -1 ||
                            (positionStart >= (messageCount - 1) && lastVisiblePostion >= (positionStart - 1))) {
                        // If the new message is visible, scroll to the bottom to show it.
                        messagesList.scrollToPosition(positionStart);
                    }
                    // Play a sound for a new message while the list is shown.
                    if (lastVisiblePostion != -1 && (positionStart >= messageCount-1)
                            && incomingRingtone != null
                            && outgoingRingtone != null && !stopped) {
                        if (messagesAdapter.isOwnMessage(positionStart)) {
                            outgoingRingtone.play();
                        } else {
                            incomingRingtone.play();
                            // Count unread messages in groups or when the other user isn't staring.
                            if (members.size() > 2 || !otherStaring) {
                                Log.d(logTag, "increment received message because (group||!isOtherStarring");
                                unreadCount++;
                            }
                        }
                    }
                }
            };
        }

        // Each adapter gets the messages query, current members, user id, server offset and the
        // reset flag of the conversation being shown.
        messagesAdapter = new ChatMessagesAdapter(
                (AppCompatActivity)getActivity(),
                Post.class,
                getConversationRef(),
                25,
                true,
                members,
                currentUserId,
                timeDifference,
                resetUnread);
        messagesAdapter.registerAdapterDataObserver(dataObserver);
        messagesList.setAdapter(messagesAdapter);
	}

	private Query getConversationRef() {
		return FirebaseRefs.messagesRef(conversationKey);
	}

	/**
	 * The request code 102 matches the one passed to requestPermissions, so EasyPermissions reruns
	 * this method once permission is granted.
	 */
	@AfterPermissionGranted(102)
    void pickImage() {
        if (!EasyPermissions.hasPermissions(getActivity(), storagePermissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_for_camera),
                    102, storagePermissions);
        }
        else {
            Context context = getContext();

            Intent intent = null;
            if (useCamera) {
                // The capture is written to a randomly named file in the external cache, or in the
                // internal cache when external storage is unavailable.
                File cacheDir;
                if (context.getExternalCacheDir() != null) {
                    cacheDir = context.getExternalCacheDir();
                }
                else {
                    cacheDir = context.getCacheDir();
                }
                imageUri = Uri.fromFile(new File(cacheDir, UUID.randomUUID().toString()));
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                intent = Intent.createChooser(intent, getString(R.string.picture_chooser_title));
            }
            else {
                // The gallery returns its URI in the result intent, so any earlier camera URI is
                // dropped.
                imageUri = null;
                intent = Intent.createChooser(new Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                        getString(R.string.picture_chooser_title));
            }

            // The picker buttons stay disabled until the chooser is cancelled, resizing fails or
            // the upload finishes.
            photoButton.setEnabled(false);
            cameraButton.setEnabled(false);
            startActivityForResult(intent, RESULT_PICK_CAMERA);
        }
    }

    @OnClick(R.id.messenger_send_button)
    void onSendClick() {
        // Trimming means whitespace-only input is cleared without sending.
        String messageText = editInput.getText().toString().trim();
        if (TextUtils.isEmpty(messageText)) {
            editInput.setText("");
            return;
        }

        // The other user's staring flag travels with the message.
        MessageSender.sendMessage(WHAT_MESSAGE_TEXT, conversationKey,
                messageText, null, null, members,
                otherStaring,null);
        editInput.setText("");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The one request code covers both the camera and the gallery chooser.
            case RESULT_PICK_CAMERA:
                if (resultCode == Activity.RESULT_OK) {
                    if (!useCamera) {
                        imageUri = data.getData();
                    }
                    pendingBitmap = null;
                    // Resizing runs in the background and reports to imageResizeCallback.
                    imageResizer.resize(imageUri);
                }
                else {
                    // A cancelled or failed pick re-enables the buttons that pickImage disabled.
                    photoButton.setEnabled(true);
                    cameraButton.setEnabled(true);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result, which is what triggers the
        // @AfterPermissionGranted rerun of pickImage.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * On denial the buttons stay enabled, since pickImage disables them only after permission is
     * held.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    private void attachUploadListeners(UploadTask task) {
        uploadWatched = true;
        // A successful upload sends an image message that refers to messageKey; onImageUploaded
        // then receives null on success or the failure's message.
        task.addOnSuccessListener(getActivity(), new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot snapshot) {
                MessageSender.sendMessage(WHAT_MESSAGE_IMAGE,
                        conversationKey, null, null,
                        messageKey,
                        members, otherStaring,
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                onImageUploaded(task.isSuccessful() ? null : task.getException().getMessage());
                            }
                        });
            }
        }).addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed upload sends no message and reports the exception message to
                // onImageUploaded.
                onImageUploaded(e.getMessage());
            }
        });
    }

    /*
     * Called when the image upload task finishes.
     */
    private void onImageUploaded(final String error) {
        Log.e(logTag, "onImageUploaded: " + error);
        pendingBitmap = null;
        // Clearing the storage reference ends the in-flight state, so later saves and resumes no
        // longer restore this upload.
        conversationStorage = null;
        // The chat may have been closed while the upload ran.
        if (getActivity() == null)
            return;
        // The button and progress updates are posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoButton.setEnabled(true);
                cameraButton.setEnabled(true);
                uploadProgress.setVisibility(View.GONE);
                cancelUpload.setVisibility(View.GONE);
                if (error != null) {
                    Toast.makeText(getActivity(),
                            getString(R.string.failure_chat_image),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Turns a resized bitmap into an upload.
     */
    private BitmapResizer.ResizeListener imageResizeCallback = new BitmapResizer.ResizeListener() {
        @Override
        public void onResized(Bitmap resized, Bitmap original) {
            pendingBitmap = resized;

            if (pendingBitmap != null) {
                // Cleanup temp image (from camera).
                if (useCamera) {
                    // The camera's temporary file is deleted once the resized copy exists.
                    File file = new File(imageUri.getPath());
                    boolean deleted = file.delete();
                    if (!deleted) {
                        Log.d(logTag, "Unable to delete temp image file");
                    }
                    else {
                        Log.d(logTag, "Successfully deleted temp image file");
                    }
                }

                cancelUpload.setVisibility(View.VISIBLE);
                uploadProgress.setVisibility(View.VISIBLE);

                // The message key is pushed before uploading, so the file stored under that key
                // and the message sent on success share one identifier.
                conversationStorage = FirebaseRefs.conversationStorageRef(conversationKey);
                messageKey = FirebaseRefs.messagesRef(conversationKey).push().getKey();
                StorageReference ref = FirebaseRefs.conversationFileRef(conversationKey, messageKey);

                // Upload resized bitmap.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality comes from remote config.
                pendingBitmap.compress(Bitmap.CompressFormat.JPEG,
                        (int) remoteConfig.getLong("chatimage_quality"), baos);

                uploadTask = ref.putBytes(baos.toByteArray());
                attachUploadListeners(uploadTask);
                // The bitmap can be recycled here because its bytes were already copied into the
                // array handed to putBytes.
                resized.recycle();
            } else {
                // A null result means resizing failed; no upload starts and the picker buttons are
                // enabled again.
                Log.e(logTag, "Couldn't resize bitmap in background task.");
                Toast.makeText(getActivity(), "Unable to upload image to server", Toast.LENGTH_SHORT).show();
                photoButton.setEnabled(true);
                cameraButton.setEnabled(true);
            }
        }
    };
    /**
     * Message type codes passed to MessageSender for text and image messages.
     */
    private static final int WHAT_MESSAGE_TEXT = 1000;
    private static final int WHAT_MESSAGE_IMAGE = 1001;
    /**
     * Request code for both choosers, distinct from the permission request code 102.
     */
    private static final int RESULT_PICK_CAMERA = 101;
}
