/*
 * Shows a comment thread in a bottom sheet, loads the comments from a database path that a
 * subclass sets, and posts new comments. The sheet starts hidden, and its state callback is
 * attached only after the server clock offset has been read. From then on, expanding the sheet
 * binds a paginated adapter to the comments path. Collapsing it detaches the adapter's data
 * observer, and hiding it calls the adapter's cleanup. While the observer is registered, it
 * scrolls to comments that arrive at the end of the list and plays a sound for them while the
 * fragment is started.
 */
package com.ixmelio.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.ixmelio.R;
import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.model.Message2;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.PrefsHelper;
import com.ixmelio.viewholders.CommentViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements CommentListener so every holder made in createHolder can report taps on a commenter
 * back to this fragment.
 */
public abstract class AbstractCommentsDialogFragment extends DialogFragment
        implements CommentViewHolder.CommentListener {

    private static final String TAG = LogTags.tag("abstractCommentsDialogFragment");
    @BindView(R.id.send_comment)
    ImageView sendButton;
    @BindView(R.id.comment_input)
    EmojiconEditText editInput;
    @BindView(R.id.emoji_button)
    ImageView emojiButton;
    @BindView(R.id.abstract_progress_bar)
    ProgressBar progressBar;
    @BindView(R.id.commentsList)
    RecyclerView commentsList;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Points at the server's clock offset; its listener removes itself after the first value.
     */
    private Query clockOffsetRef;
    private ValueEventListener clockOffsetListener;
    /**
     * Milliseconds between server time and local time, read once in onActivityCreated and handed
     * to every holder when it is bound.
     */
    private double clockSkew;
    private FirebaseDatabase database;
    private EndlessScrollListener scrollListener;
    private LinearLayoutManager layoutManager;
    private Unbinder unbinder;
    private FirebaseRecyclerAdapter<Message2, CommentViewHolder> adapter;
    private EmojIconActions emojiPopup;
    private String currentUid;
    /**
     * Used with getReferenceFromUrl, so this and the counter paths must be full database URLs; an
     * empty string counts as unset.
     */
    private String commentsPath;
    private String counterPath;
    private String secondCounterPath;
    /**
     * Path the adapter is currently querying; it is reset to null on hide so the next expand
     * always re-queries.
     */
    private String lastLoadedPath;
    private Ringtone incomingRingtone;
    private Ringtone outgoingRingtone;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    /**
     * True between onStop and onStart; while it is set, incoming comments make no sound.
     */
    private boolean stopped;
    /**
     * Registering an observer twice, or unregistering one that is not registered, throws in
     * RecyclerView, so every toggle goes through this flag.
     */
    private boolean observerRegistered = false;
    /**
     * Limits the slide-up hint to once per fragment instance, in addition to the persisted
     * preference.
     */
    private boolean slideUpShown = false;
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(View view, int newState) {
                    Log.d(TAG, "state " + newState);
                    // On hide the adapter stops listening, and forgetting the loaded path makes
                    // the next expand attach a fresh query.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN && adapter != null) {
                        adapter.cleanup();
                        lastLoadedPath = null;
                        updateAdapterObserver(false);
                    } else if (newState == BottomSheetBehavior.STATE_EXPANDED &&
                            hasCommentsPath()) {
                        // loadComments dereferences commentsPath, so it is reached only once a
                        // non-empty path is set.
                        loadComments();
                    } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        if (adapter != null) {
                            updateAdapterObserver(false);
                        }
                        if (editInput.getVisibility() != View.VISIBLE) {
                            editInput.setVisibility(View.VISIBLE);
                        }
                        // The preferences file is named after the concrete subclass, so each
                        // subclass shows the hint once on its own.
                        final SharedPreferences preferences =
                                getActivity().getSharedPreferences(AbstractCommentsDialogFragment.this.getClass().getSimpleName(),
                                        Context.MODE_PRIVATE);
                        // The preference is set to false right after the hint is shown, so later
                        // collapses, even in new instances of the same subclass, skip it.
                        if (!slideUpShown &&
                                preferences.getBoolean("pref_showcase_slideup", true)) {
                            slideUpShown = true;
                            TapTargetView.showFor(getDialog(),
                                    TapTarget
                                            .forView(getView().findViewById(R.id.comments_drag_handler),
                                                    getString(R.string.slideup_title)));
                            preferences.edit().putBoolean("pref_showcase_slideup", false).apply();
                        }
                    }
                }

                @Override
                public void onSlide(View view, float slideOffset) {
                }

            };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Must run first, because the lines below use the bound fields.
        unbinder = ButterKnife.bind(this, view);
        // Bottom sheet
        View layout = view.findViewById(R.id.comments_bottom_sheet);
        if (layout == null) {
            throw new IllegalStateException(
                    "inflated view doesn't contain comments layout with id 'comments_bottom_sheet'");
        }
        bottomSheetBehavior = BottomSheetBehavior.from(layout);
        // No callback is attached yet, so starting hidden triggers neither cleanup nor a load.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // The button stays disabled until the trimmed text is non-empty; for example, "   " keeps
        // it off and " a " turns it on.
        sendButton.setEnabled(false);

        editInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                if (cs.toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        currentUid = FirebaseRefs.currentUid();
        database = FirebaseDatabase.getInstance();
        // check clock skew
        clockOffsetRef = FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset");
        // The returned listener is kept so onDestroy can remove it if no value ever arrives.
        clockOffsetListener = clockOffsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // remove listener
                clockOffsetRef.removeEventListener(this);
                clockOffsetListener = null;
                // store offset
                double offset = snapshot.getValue(Double.class);
                clockSkew = offset;
                Log.d(TAG, "got clock skew: " + offset);
                // Attaching the callback only now means no comments load, and no holder binds,
                // before clockSkew holds the server offset.
                bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "timeOffset error: " + databaseError.getMessage());
            }
        });

        emojiPopup =
                new EmojIconActions(getActivity(), getView(), editInput, emojiButton);
        emojiPopup.ShowEmojIcon();
        emojiPopup.setKeyboardListener(new EmojIconActions.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
                // keep the newest comment in view
                if (adapter != null) {
                    // Scrolls to the last index; with 10 items that is position 9.
                    commentsList.scrollToPosition(adapter.getItemCount() - 1);
                }
            }

            @Override
            public void onKeyboardClose() {
            }
        });
        // Ringtones take the application context, so they do not hold on to the activity.
        Context context = getActivity().getApplicationContext();
        outgoingRingtone = RingtoneManager.getRingtone(context,
                PrefsHelper.getResourceUri(getActivity(), R.raw.outgoing_comment));
        incomingRingtone = RingtoneManager.getRingtone(context,
                PrefsHelper.getResourceUri(getActivity(), R.raw.incoming_comment));
        // set audio attributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build();
            incomingRingtone.setAudioAttributes(attrs);
            outgoingRingtone.setAudioAttributes(attrs);
        } else {
            outgoingRingtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
            incomingRingtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
        }
    }

    @Override
    public void onDestroyView() {
        // Detaches the keyboard listener before views are unbound, so a late keyboard event cannot
        // reach commentsList after it is cleared.
        if (emojiPopup != null) {
            emojiPopup.setKeyboardListener(null);
            emojiPopup.closeEmojIcon();
        }
        // Removes the endless scroll listener and the sheet callback so neither acts on views
        // after unbind nulls the fields.
        commentsList.clearOnScrollListeners();
        bottomSheetBehavior.setBottomSheetCallback(null);
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onDestroy() {
        // Stops the adapter's database listening and drops the observer; the clock listener is
        // still set here only if no offset ever arrived.
        if (adapter != null) {
            adapter.cleanup();
            updateAdapterObserver(false);
        }
        if (clockOffsetListener != null) {
            clockOffsetRef.removeEventListener(clockOffsetListener);
        }
        emojiPopup = null;
        super.onDestroy();
    }

    @OnClick(R.id.send_comment)
    public void onSendButton() {
        String text = editInput.getText().toString().trim();
        CurrentUserProfile profile = CurrentUserProfile.getInstance(null);
        // Whitespace-only input is simply cleared, and nothing is sent.
        if (TextUtils.isEmpty(text)) {
            editInput.setText("");
        } else if (profile != null && profile.isFullProfile() && hasCommentsPath()) {
            // write message
            Message2 message =
                    new Message2(currentUid, text, ServerValue.TIMESTAMP);
            // push creates a new child key, and ServerValue.TIMESTAMP lets the server fill in the
            // time when it writes.
            database.getReferenceFromUrl(commentsPath).push().setValue(message);
            // Each optional counter gets a transaction handled by
            // PrefsHelper.TransactionErrorHandler; a null path is skipped.
            if (counterPath != null) {
                database.getReferenceFromUrl(counterPath)
                        .runTransaction(new PrefsHelper.TransactionErrorHandler(-1,
                                "Unable to increment comments counter"));
            }
            if (secondCounterPath != null) {
                database.getReferenceFromUrl(secondCounterPath).runTransaction(new PrefsHelper.TransactionErrorHandler(-1,
                        "Unable to increment second comments counter"));
            }
            editInput.setText("");
            // hide keyboard
            hideKeyboard();
        } else {
            editInput.setText("");
            editInput.setEnabled(false);
            emojiButton.setEnabled(false);
        }
    }

    /**
     * Lets subclasses read and drive the bottom sheet; setting a new state fires
     * bottomSheetCallback once the clock offset has arrived.
     */
    protected int getState() {
        return bottomSheetBehavior.getState();
    }

    protected void setState(int state) {
        bottomSheetBehavior.setState(state);
    }

    /**
     * A new path takes effect on the next expand, where loadComments compares it with
     * lastLoadedPath.
     */
    protected void setCommentsPath(String commentsPath) {
        this.commentsPath = commentsPath;
    }

    protected void setCounterPath(String counterPath) {
        this.counterPath = counterPath;
    }

    protected void setSecondCounterPath(String counterPath) {
        this.secondCounterPath = counterPath;
    }

    @Override
    public void onCommenterClick(int adapterPosition) {
        // The position comes from the holder's tap; any profile dialog already shown under the
        // same tag is removed in the same transaction before the new one is shown.
        Message2 message = adapter.getItem(adapterPosition);
        ProfileFragment fragment = ProfileFragment.newInstance(message.getUid());
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev =
                getActivity()
                        .getSupportFragmentManager()
                        .findFragmentByTag("tag_profile_fragment");
        if (prev != null) {
            transaction.remove(prev);
        }
        fragment.show(transaction, "tag_profile_fragment");
    }

    private void hideKeyboard() {
        InputMethodManager impm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        impm.hideSoftInputFromWindow(editInput.getWindowToken(), 0);
    }

    private boolean hasCommentsPath() {
        // Both null and "" count as no path.
        return commentsPath != null && !commentsPath.isEmpty();
    }

    /**
     * Safe to call repeatedly with the same value; only a real change of state touches the
     * adapter.
     */
    private void updateAdapterObserver(boolean active) {
        if (active && !observerRegistered) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
            observerRegistered = true;
        } else if (!active && observerRegistered) {
            adapter.unregisterAdapterDataObserver(adapterDataObserver);
            observerRegistered = false;
        }
    }

    private void loadComments() {
        // Re-expanding on the same path keeps the existing query and items and only reattaches the
        // observer.
        if (commentsPath.equals(lastLoadedPath)) {
            // same path as last time - just re-register the observer
            updateAdapterObserver(true);
        } else {
            lastLoadedPath = commentsPath;
            DatabaseReference query = database.getReferenceFromUrl(commentsPath);
            // Reuses the adapter with the new query; detaching it here and reattaching it below
            // makes the list rebind, and resetting the scroll listener restarts its page counting.
            if (adapter != null) {
                // reuse the adapter with the new query
                adapter.setQuery(query);
                commentsList.setAdapter(null);
                // reset previously paginated items
                scrollListener.reset();
            } else {
                layoutManager = new LinearLayoutManager(getActivity());
                commentsList.setHasFixedSize(true);
                commentsList.setLayoutManager(layoutManager);
                // Each time the scroll listener asks for more, the adapter loads another page from
                // its query.
                scrollListener = new EndlessScrollListener(layoutManager, 2, false, false) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        Log.i(TAG, "onLoadMore:" + page + "," + totalItemsCount);
                        adapter.loadMore();
                    }
                };
                commentsList.addOnScrollListener(scrollListener);

                adapterDataObserver = new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        super.onItemRangeInserted(positionStart, itemCount);

                        // Example: 10 items and one inserted at 10 gives newItemCount 11, so
                        // containsLast holds; if the last fully visible item is 9, the delta is 1
                        // and the list scrolls to 10, but if the user is at 5, the delta is 5 and
                        // the list stays put.
                        int newItemCount = adapter.getItemCount();
                        int lastVisible = layoutManager.findLastCompletelyVisibleItemPosition();

                        // follow new comments only while the end of the list is in view
                        boolean containsLast = positionStart >= (newItemCount - 1);
                        boolean smallDelta = true;
                        // When no item is fully visible, smallDelta stays true and the list always
                        // jumps to the new item.
                        if (lastVisible != RecyclerView.NO_POSITION) {
                            smallDelta = (positionStart - lastVisible) <= 1;
                        }

                        if (lastVisible == RecyclerView.NO_POSITION || (containsLast && smallDelta)) {
                            commentsList.scrollToPosition(positionStart);
                        }

                        // play a sound for the newest comment
                        if (lastVisible != RecyclerView.NO_POSITION && positionStart >= (newItemCount - 1)) {
                            if (incomingRingtone != null && outgoingRingtone != null && !stopped) {
                                Message2 message = adapter.getItem(positionStart);
                                if (!currentUid.equals(message.getUid())) {
                                    incomingRingtone.play();
                                } else {
                                    outgoingRingtone.play();
                                }
                            }
                        }
                    }
                };

                // Created after the observer and scroll listener exist, since the lines below
                // register the observer and scrolling calls loadMore on this adapter.
                adapter = createAdapter(query);
            }
            updateAdapterObserver(true);
            commentsList.setAdapter(adapter);
        }
    }

    private FirebaseRecyclerAdapter<Message2, CommentViewHolder> createAdapter(final Query query) {
        return new FirebaseRecyclerAdapter<Message2, CommentViewHolder>(
                Message2.class,
                R.layout.item_comment,
                CommentViewHolder.class,
                query, 25, false) {

            // Weak references let cleanup recycle holders that are still alive without keeping
            // recycled-away holders in memory; the list only grows until cleanup clears it.
            private List<WeakReference<CommentViewHolder>> holders = new ArrayList<>();

            @Override
            protected void populateViewHolder(CommentViewHolder viewHolder, Message2 model,
                    int position) {
                // Reads clockSkew when the holder is bound, so every bind uses the offset fetched
                // in onActivityCreated.
                viewHolder.setComment(model, clockSkew);
            }

            @Override
            public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return createHolder(parent, viewType);
            }

            @Override
            public void onViewRecycled(CommentViewHolder holder) {
                recycleHolder(holder);
            }

            // Every holder is tracked for cleanup and reports commenter taps to the enclosing
            // fragment.
            public CommentViewHolder createHolder(ViewGroup parent, int viewType) {
                CommentViewHolder holder = super.onCreateViewHolder(parent, viewType);
                WeakReference<CommentViewHolder> reference = new WeakReference<>(holder);
                holders.add(reference);
                holder.setCommentListener(AbstractCommentsDialogFragment.this);
                return holder;
            }

            // Runs the adapter's own recycling first and then lets the holder release its own
            // state.
            public void recycleHolder(CommentViewHolder holder) {
                super.onViewRecycled(holder);
                holder.recycleViewHolder();
            }

            @Override
            protected void onSyncChanged(boolean synced) {
                // The progress bar shows while the adapter reports it is not in sync, and hides
                // once it is.
                progressBar.setVisibility(synced ? View.GONE : View.VISIBLE);
            }

            // After the base cleanup, each holder that is still reachable is recycled, and then
            // the list is emptied so a reused adapter starts tracking afresh.
            @Override
            public void cleanup() {
                super.cleanup();
                for (WeakReference<CommentViewHolder> holder : holders) {
                    CommentViewHolder tmp = holder.get();
                    if (tmp != null) {
                        tmp.recycleViewHolder();
                    }
                }
                holders.clear();
            }

        };
    }
}
