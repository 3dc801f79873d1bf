/*
 * Shows the signed-in user's friends as a paged four-column grid fed by a Firebase query, and
 * turns taps into either a one-on-one chat request or a group chat. A tap outside group mode goes
 * straight to the host through FriendsListener. In group mode, taps build the selectedFriends map
 * and start an avatar download for each pick. Leaving group mode with enough picks opens a title
 * dialog, and closing that dialog calls createGroupChat. That method composes and uploads a group
 * avatar, then writes the conversation records and opens the chat.
 */
package com.ixmelio.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixmelio.BaseActivity;
import com.ixmelio.R;
import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.model.User;
import com.ixmelio.data.conversation.Conversation;
import com.ixmelio.data.conversation.ConversationSummary;
import com.ixmelio.data.conversation.NotificationSettings;
import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.util.AdUtils;
import com.ixmelio.util.BitmapResizer;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.SpacingItemDecoration;
import com.ixmelio.viewholders.FriendViewHolder;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements FriendViewHolder.EventListener, so each bound row reports taps back through
 * onFriendSelected with its adapter position.
 */
public class FriendsDialogFragment extends DialogFragment
        implements FriendViewHolder.EventListener {

    private static final String TAG = LogTags.tag("FriendsFragment");
    /**
     * Set in onAttach and nulled in onDetach; the database callback in createGroupChat reads this
     * field to tell whether the dialog is still attached.
     */
    private BaseActivity activity;
    private FriendsListener listener;

    private RecyclerView friendList;
    private ProgressBar progressBar;

    private FloatingActionButton groupChatButton;
    /**
     * Built in onActivityCreated and released in onDestroy; its onDataReady override is used to
     * clear the selection highlight from every live row.
     */
    private FirebaseRecyclerAdapter<FriendRequest, FriendViewHolder> adapter;
    private EndlessScrollListener scrollListener;

    private String currentUserId;
    /**
     * Cached after the first download so that later entries into group mode can add the current
     * user with a ready bitmap.
     */
    private Bitmap currentAvatar;
    private ColorDrawable selectedForeground;

    /**
     * Created with indefinite length, shown on entering group mode and dismissed only when a group
     * is created or its action is tapped.
     */
    private Snackbar snackbar;

    /**
     * One picked member: the name comes from the friend record, and the avatar stays null until
     * loadAvatar delivers the bitmap.
     */
    private class SelectedFriend {
        private String name;
        private Bitmap avatar;

        public SelectedFriend(String name, Bitmap avatar) {
            this.name = name;
            this.avatar = avatar;
        }

        public String getName() {
            return name;
        }

        public Bitmap getAvatar() {
            return avatar;
        }

        public void setAvatar(Bitmap avatar) {
            this.avatar = avatar;
        }
    }

    /**
     * Loaded when the user leaves group mode with enough picks, and shown in createGroupChat only
     * if loading has finished by then.
     */
    private InterstitialAd interstitialAd;

    // selected friends by user id
    private Map<String, SelectedFriend> selectedFriends = Collections.synchronizedMap(new HashMap<String, SelectedFriend>());
    /**
     * Drives both tap handling and row highlighting; it is not saved, so a recreated dialog starts
     * outside group mode.
     */
    private boolean groupMode = false;

    /**
     * Shared by the floating button and the snackbar's action, so the same code both enters and
     * leaves group mode.
     */
    private View.OnClickListener groupButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flipped first, so the branches below act on the new mode.
            groupMode = !groupMode;
            // Toggle group mode
            groupChatButton.setImageResource(groupMode ? R.drawable.ic_done_white_24dp : R.drawable.ic_group_chat);
            if (groupMode) {
                // Each new group session starts from an empty selection that holds only the
                // current user, so the user is counted toward the size check on exit.
                selectedFriends.clear();
                // add current user to the selected friends
                User user = (User)CurrentUserProfile.getInstance(null).getProfile();
                selectedFriends.put(currentUserId, new SelectedFriend(user.getDisplayName(), currentAvatar));
                snackbar.show();

                // The current user starts with a null avatar until this download finishes, and
                // canCreateGroup refuses while any avatar is null.
                if (currentAvatar == null) {
                    Log.d(TAG, "loading current user avatar");
                    loadAvatar(currentUserId);
                }
            } else {
                if (selectedFriends.size() > 0) {
                    // Leaving the mode clears every row's highlight; the picks stay in the map for
                    // createGroupChat and are dropped on the next entry.
                    adapter.onDataReady();
                }

                // Only the floating button goes on to create a group; the snackbar action has a
                // different id, so it just cancels the mode.
                if (v.getId() == R.id.btn_group_chat)
                {
                    // More than two entries means the current user plus at least two friends, e.g.
                    // three picks pass and two show few_group_chat.
                    if (selectedFriends.size() > 2) {
                        if (!interstitialAd.isLoading()) {
                            Log.d(TAG, "loading new ad");
                            interstitialAd.loadAd(AdUtils.createAdRequest());
                        }

                        // ask for the group conversation title
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        // Any earlier title dialog is removed in the same transaction, so only one
                        // is ever shown.
                        Fragment prev = fm.findFragmentByTag("tag_title_fragment");
                        FragmentTransaction ft = fm.beginTransaction();
                        if (prev != null) {
                            ft.remove(prev);
                        }

                        ConversationTitleDialogFragment titleFrag = new ConversationTitleDialogFragment();
                        // The title dialog calls createGroupChat on this target fragment when it
                        // is closed.
                        titleFrag.setTargetFragment(FriendsDialogFragment.this, 34);
                        titleFrag.show(ft, "tag_title_fragment");
                    } else {
                        // show user must add two or more friends
                        Snackbar.make(v, R.string.few_group_chat, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    /**
     * Lays out a 256 by 256 canvas as four 124 pixel cells with an 8 pixel gap, from 124 to 132,
     * on each axis; leftRect spans the whole left column.
     */
    private final Rect bottomLeftRect = new Rect(0, 132, 124, 256);
    private final Rect topLeftRect = new Rect(0, 0, 124, 124);
    private final Rect leftRect = new Rect(0, 0, 124, 256);
    private final Rect topRightRect = new Rect(132, 0, 256, 124);
    private final Rect bottomRightRect = new Rect(132, 132, 256, 256);
    /**
     * Evaluates to 124 by 124 for a corner cell and 124 by 256 for the full left column.
     */
    private final int cellWidth = topLeftRect.width(),
            leftWidth = leftRect.width(),
            cellHeight = topLeftRect.height(),
            leftHeight = leftRect.height();

    /**
     * The host activity must implement this, because onAttach casts the context to it.
     */
    public interface FriendsListener {

        // Called when a user is selected in friend view fragment
        void onUserSelected(String userId, User user);

        // Called when a friend request is chosen in FriendRequestsDialogFragment
        void onFriendAccepted(String friendId, User friend);
    }

    /**
     * Passes the user id through the arguments Bundle so it survives re-creation; onCreate reads
     * it back under the same key.
     */
    public static FriendsDialogFragment newInstance(String currentUserId) {
        FriendsDialogFragment fragment = new FriendsDialogFragment();
        Bundle args = new Bundle();
        args.putString("argument_current_userid", currentUserId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);
        setCancelable(true);
        currentUserId = getArguments().getString("argument_current_userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        friendList = (RecyclerView)view.findViewById(R.id.friendList);
        groupChatButton = (FloatingActionButton)view.findViewById(R.id.btn_group_chat);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        return view;
    }

    @Override
    public void onDestroy() {
        // Scroll listeners are removed and the adapter released here because both were set up in
        // onActivityCreated.
        friendList.clearOnScrollListeners();
        if (adapter != null) {
            adapter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a BaseActivity that also implements FriendsListener, or these casts
        // throw ClassCastException.
        activity = (BaseActivity)context;
        listener = (FriendsListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        activity = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list, adapter, ad and snackbar are set up for every new instance, a restored one
        // included.
        // create interstitial ad
        interstitialAd = new InterstitialAd(getContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_after_n_fight_votes));

        // Anchored to the floating button; its action runs groupButtonListener, which acts as
        // cancel because the action's view id is not btn_group_chat.
        snackbar = Snackbar.make(groupChatButton, R.string.choose_group_chat, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.candidate_switch_cancel, groupButtonListener);

        selectedForeground = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.accent_alpha));
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        friendList.setLayoutManager(layoutManager);
        // Spacing of 4 dp between cells matches the four columns of the grid manager above.
        friendList.addItemDecoration(new SpacingItemDecoration(4, toPx(4), true));

        // Pages through the current user's friends, getPageSize items at a time, with one
        // FriendRequest per row keyed by the friend's user id.
        adapter = new FirebaseRecyclerAdapter<FriendRequest, FriendViewHolder>(FriendRequest.class,
                R.layout.item_friend, FriendViewHolder.class, FirebaseRefs.friendsQuery(currentUserId), getPageSize(), true) {

            // Weak references let cleanup and onDataReady reach every holder ever created, bound
            // or not, without keeping them alive; entries whose holder was collected are skipped.
            private List<WeakReference<FriendViewHolder>> holders = new ArrayList<>();
            // Ensures the empty-list snackbar and the group button setup run only after the first
            // data delivery, not after later pages.
            private boolean firstLoad = true;

            @Override
            protected void populateViewHolder(FriendViewHolder friendVH, FriendRequest request, int position) {
                // The row's database key is the friend's user id, and it is used for the avatar
                // path, presence and selection lookups.
                String userId = getRef(position).getKey();

                friendVH.setAvatar(FirebaseRefs.defaultThumbRef(userId));
                friendVH.setFriendName(request.getName());
                // A recycled row shows the highlight of the friend it now holds.
                ((FrameLayout) friendVH.itemView).setForeground(groupMode && selectedFriends.containsKey(userId) ? selectedForeground : null);

                // get presence status
                friendVH.fetchPresenceStatus(userId);
                // Routes taps on this row to onFriendSelected, which reads the position and
                // foreground layout the holder passes.
                friendVH.setFriendVhListener(FriendsDialogFragment.this);
            }

            @Override
            public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FriendViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
                WeakReference<FriendViewHolder> weakRef = new WeakReference<>(viewHolder);
                holders.add(weakRef);
                return viewHolder;
            }

            @Override
            public void onViewRecycled(FriendViewHolder holder) {
                super.onViewRecycled(holder);
                // Releases the holder's own resources when the grid reuses the row.
                holder.recycleViewHolder();
            }

            @Override
            protected void onDataChanged() {
                super.onDataChanged();
                if (firstLoad) {
                    firstLoad = false;
                    int itemCount = getItemCount();
                    // With zero friends an indefinite notice appears; with more than one the group
                    // button is enabled; with exactly one, nothing changes.
                    if (itemCount < 1) {
                        // Display information
                        Snackbar.make(getView(),
                                getString(R.string.no_friends),
                                Snackbar.LENGTH_INDEFINITE).show();
                    } else if (itemCount > 1) {
                        groupChatButton.setVisibility(View.VISIBLE);
                        groupChatButton.setOnClickListener(groupButtonListener);
                    }
                }
            }

            @Override
            protected void onSyncChanged(boolean synced) {
                // Shows the progress bar while the query is not in sync and hides it once data has
                // arrived.
                progressBar.setVisibility(synced ? View.GONE : View.VISIBLE);
            }

            @Override
            public void cleanup() {
                super.cleanup();
                for (WeakReference<FriendViewHolder> weakRef : holders) {
                    FriendViewHolder holder = weakRef.get();
                    if (holder != null) {
                        holder.recycleViewHolder();
                    }
                }
            }

            // Overridden to remove the selection highlight from all live rows; groupButtonListener
            // calls it when group mode ends.
            @Override
            public void onDataReady() {
                // Clear all friends foregrounds
                for (WeakReference<FriendViewHolder> weakRef : holders) {
                    FriendViewHolder holder = weakRef.get();
                    if (holder != null) {
                        holder.clearForeground();
                    }
                }
            }
        };

        scrollListener = new EndlessScrollListener(layoutManager, 1, true, false) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Asks the adapter for the next page when the grid is scrolled near its end.
                adapter.loadMore();
            }
        };
        friendList.addOnScrollListener(scrollListener);
        friendList.setAdapter(adapter);

        // The selection comes back after a rotation, for a title dialog that is shown again.
        Bundle selection = savedInstanceState == null ? null : savedInstanceState.getBundle("key_selected");
        // Only names are saved, so each restored pick starts with a null avatar and reloads it,
        // after which canCreateGroup can pass again.
        if (selection != null) {
            for (String userId : selection.keySet()) {
                selectedFriends.put(userId, new SelectedFriend(selection.getString(userId), null));
                loadAvatar(userId);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores user id to name pairs; bitmaps are left out and refetched on restore.
        Bundle selection = new Bundle();
        for (Map.Entry<String, SelectedFriend> entry : selectedFriends.entrySet()) {
            selection.putString(entry.getKey(), entry.getValue().getName());
        }
        outState.putBundle("key_selected", selection);
    }

    @Override
    public void onFriendSelected(int position, FrameLayout layout) {
        // Reads the id and record by position from the adapter, so the position must match its
        // current data.
        String userId = adapter.getRef(position).getKey();
        FriendRequest request = adapter.getItem(position);
        if (groupMode) {
            // A second tap on a picked friend drops it and its highlight, so each friend appears
            // at most once in the map.
            if (selectedFriends.containsKey(userId)) {
                selectedFriends.remove(userId);
                layout.setForeground(null);
            } else {
                selectedFriends.put(userId, new SelectedFriend(request.getName(), null));
                // Every selected friend's avatar is fetched, as canCreateGroup needs them all.
                loadAvatar(userId);
                layout.setForeground(selectedForeground);
            }
        } else {
            // Single one on one conversation
            User memberInfo = new User(request.getName(), User.Gender.FEMALE);
            // Outside group mode the tap only builds a User from the stored name and a fixed
            // gender, and hands it to the host.
            listener.onUserSelected(userId, memberInfo);
        }
    }

    /**
     * Returns true only when there are more than two picks and every avatar has arrived; a single
     * missing bitmap blocks creation.
     */
    private boolean canCreateGroup() {
        if (selectedFriends.size() > 2) {
            boolean retval = true;
            for (SelectedFriend selectedFriend : selectedFriends.values()) {
                if (selectedFriend.getAvatar() == null) {
                    retval = false;
                    break;
                }
                Log.d(TAG, "w " + selectedFriend.getAvatar().getWidth() + ", h " + selectedFriend.getAvatar().getHeight());
            }
            return retval;
        }
        return false;
    }

    /**
     * Called by the title dialog when it closes; convTitle is the trimmed text the user typed,
     * possibly empty.
     */
    public void createGroupChat(String convTitle) {
        if (canCreateGroup()) {
            snackbar.dismiss();
            // The loading state is shown before any write starts and hidden in the completion
            // callback of the database update.
            activity.showLoadingState(true, getString(R.string.progress_group_chat), 0);

            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }

            // Push keys are generated on the device without a write, so the avatar path and every
            // record below can share the id.
            final String groupKey = FirebaseRefs.conversationInfoRootRef().push().getKey();

            List<Bitmap> avatars = new ArrayList<>();
            // Stops after the fourth bitmap, so the composer gets three or four images, since
            // canCreateGroup has required more than two picks; order follows the hash map, not the
            // order of picking.
            for (SelectedFriend selectedFriend : selectedFriends.values()) {
                avatars.add(selectedFriend.getAvatar());
                if (avatars.size() > 3) {
                    break;
                }
            }

            // Converts the list to an array, which is what the composer takes.
            Bitmap groupAvatar = composeGroupAvatar(avatars.toArray(new Bitmap[avatars.size()]));
            avatars.clear();

            // upload group avatar
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compressed to JPEG at full quality; the bytes are copied out, so the bitmap can be
            // freed once the upload ends, whether it succeeds or fails.
            groupAvatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] avatarBytes = baos.toByteArray();
            FirebaseRefs.gavatarRef(groupKey).putBytes(avatarBytes)
                    .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                            groupAvatar.recycle();
                        }
                    });

            // create group
            Map<String, Object> data = new HashMap<>();

            // Built before the map is cleared below, so the async write keeps its own copy of
            // members and names.
            Map<String, Conversation.Member> members = new HashMap<>(selectedFriends.size());
            Map<String, NotificationSettings> settings = new HashMap<>(selectedFriends.size());
            String memberNames = "";
            for (String userId : selectedFriends.keySet()) {
                SelectedFriend selectedFriend = selectedFriends.get(userId);
                members.put(userId, new Conversation.Member(null, selectedFriend.getName()));
                settings.put(userId, new NotificationSettings(false, true));
                // Every name is prefixed with a bar, e.g. picks A, B and C give "|A|B|C", and the
                // default title adds a closing bar to give "|A|B|C|".
                memberNames = memberNames + "|" + selectedFriend.getName();
            }

            String convTitleFinal = convTitle;
            // An empty title from the dialog falls back to the joined member names.
            if (convTitle == null || convTitle.equals("")) {
                convTitleFinal = memberNames + "|";
            }

            // apply notification settings first
            FirebaseRefs.conversationsRef(groupKey).setValue(settings);

            // create group conversation
            Map<String, Object> groupData = new HashMap<>(2);
            groupData.put("members", members);
            groupData.put("title", convTitleFinal);

            // Every path goes into one map, so a single updateChildren writes the conversation
            // info and every member's summary together.
            data.put(FirebaseRefs.conversationInfoPath(groupKey), groupData);

            // Create group conversation summary for each member.
            ConversationSummary groupConvSummary = new ConversationSummary(convTitleFinal, null, 0, false);

            // Every member, the current user included, gets the same summary under its own chat
            // list.
            for (String userId : selectedFriends.keySet()) {
                data.put(FirebaseRefs.userChatPath(userId, groupKey), groupConvSummary);
            }

            // clear selected friends
            selectedFriends.clear();

            final String convTitleFinal2 = convTitleFinal;
            // The host is kept too: this dialog may be detached by the time the write ends.
            final BaseActivity host = activity;
            // The completion listener runs on the callback thread after the server answers and may
            // arrive after the dialog is gone.
            FirebaseRefs.rootRef().updateChildren(data, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // hide loading indicator
                    host.hideLoading();
                    // On failure only a toast is shown; the uploaded avatar and the notification
                    // settings written earlier are left as they are.
                    if (databaseError != null) {
                        Log.e(TAG, databaseError.getMessage());
                        Toast.makeText(host, R.string.failure_group_chat, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A detached dialog opens no chat: after a rotation its host is gone.
                    if (activity == null) return;
                    // show group chat dialog
                    FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                    // The new chat is opened in the host's fragment manager, after any chat dialog
                    // that is already open is removed.
                    ChatFragment newFrag = ChatFragment.newInstance(groupKey, convTitleFinal2, false, currentUserId);
                    Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("tag_chat_fragment");
                    if (prev != null) {
                        ft.remove(prev);
                    }

                    newFrag.show(ft, "tag_chat_fragment");
                }
            });
        } else {
            // Reached when fewer than three members are picked or an avatar has not arrived yet,
            // for example right after a rotation.
            Snackbar.make(groupChatButton, "Unable to create group chat. Try later", Snackbar.LENGTH_SHORT).show();
        }
    }

    // compose the group avatar from up to four bitmaps
    private Bitmap composeGroupAvatar(Bitmap[] bitmaps) {
        // A fresh 256 by 256 canvas on white; the gaps between cells stay white.
        Bitmap groupAvatar = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(groupAvatar);
        canvas.drawColor(Color.WHITE);

        // Needs at least two bitmaps, because the right column reads the last two entries; e.g.
        // with three, index 2 goes bottom right and index 1 goes top right.
        int showBitmaps = bitmaps.length<=4 ? bitmaps.length : 4;
        Bitmap bitmap = bitmaps[showBitmaps - 1];
        Bitmap scaledBitmap = scaleAndCrop(bitmap, cellWidth, cellHeight);
        canvas.drawBitmap(scaledBitmap, null, bottomRightRect, null);
        // A scaled copy is recycled only when it is not the caller's own avatar, which
        // scaleAndCrop returns unchanged when no resizing is needed.
        if (bitmap != scaledBitmap) {
            scaledBitmap.recycle();
        }

        bitmap = bitmaps[showBitmaps - 2];
        scaledBitmap = scaleAndCrop(bitmap, cellWidth, cellHeight);
        canvas.drawBitmap(scaledBitmap, null, topRightRect, null);
        if (bitmap != scaledBitmap) {
            scaledBitmap.recycle();
        }

        bitmap = bitmaps[0];
        // With four bitmaps the left column is split into two cells, index 0 top and index 1
        // bottom; with three, index 0 fills the whole 124 by 256 left column.
        if (showBitmaps > 3) {
            scaledBitmap = scaleAndCrop(bitmap, cellWidth, cellHeight);
            canvas.drawBitmap(scaledBitmap, null, topLeftRect, null);
            if (bitmap != scaledBitmap) {
                scaledBitmap.recycle();
            }

            bitmap = bitmaps[1];
            scaledBitmap = scaleAndCrop(bitmap, cellWidth, cellHeight);
            canvas.drawBitmap(scaledBitmap, null, bottomLeftRect, null);
            if (bitmap != scaledBitmap) {
                scaledBitmap.recycle();
            }
        } else {
            scaledBitmap = scaleAndCrop(bitmap, leftWidth, leftHeight);
            canvas.drawBitmap(scaledBitmap, null, leftRect, null);
            if (bitmap != scaledBitmap) {
                scaledBitmap.recycle();
            }
        }

        return groupAvatar;
    }

    /**
     * Shrinks by the sample factor from BitmapResizer, then crops the centre to the target size;
     * with a factor of 1 the input is returned as is, and drawBitmap scales it into the target
     * rect.
     */
    private Bitmap scaleAndCrop(Bitmap bitmap, int destWidth, int destHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = bitmap.getWidth();
        options.outHeight = bitmap.getHeight();

        // The source size is placed in the options fields so the helper can compute a factor for a
        // bitmap that is already decoded.
        int inSampleSize = BitmapResizer.calculateInSampleSize(options, destWidth, destHeight);

        if (inSampleSize != 1) {
            // resize
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / inSampleSize,
                    bitmap.getHeight() / inSampleSize, false);
            // The crop offset is half the surplus, e.g. a 300 by 300 scaled image cropped to 124
            // by 124 starts at 88, 88.
            bitmap = Bitmap.createBitmap(scaledBitmap,
                    (scaledBitmap.getWidth() - destWidth)/2,
                    (scaledBitmap.getHeight() - destHeight)/2,
                    destWidth,
                    destHeight);

            // check if scaledBitmap is updated reference
            if (bitmap != scaledBitmap) {
                scaledBitmap.recycle();
            }
        }

        // The result may be the caller's bitmap, so callers compare references before recycling
        // it.
        return bitmap;
    }

    private void loadAvatar(final String userId) {
        StorageReference storageRef = FirebaseRefs.defaultThumbRef(userId);

        // Downloads the user's thumbnail from Firebase Storage as a Bitmap, tied to the activity's
        // lifecycle, and keeps the raw file in Glide's disk cache.
        Glide.with(getActivity())
                .using(new FirebaseImageLoader())
                .load(storageRef)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE) // cache raw image
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The current user's bitmap is cached for later group sessions even if
                        // that user is no longer in the selection.
                        if (currentUserId.equals(userId)) {
                            currentAvatar = resource;
                        }

                        // A friend who was deselected before the download finished is absent from
                        // the map, so the bitmap is simply not stored.
                        SelectedFriend selectedFriend = selectedFriends.get(userId);
                        if (selectedFriend != null) {
                            selectedFriend.setAvatar(resource);
                        }
                    }
                });
    }

    /**
     * Page size for the friends query, used both for the first page and for each loadMore call.
     */
    private int getPageSize() {
        return 40;
    }

    /**
     * Converts density-independent pixels using the display's density, e.g. 4 dp at density 2.0
     * gives 8 pixels.
     */
    private int toPx(int dp) {
        return Math.round(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        getResources().getDisplayMetrics()
                )
        );
    }

    /**
     * Asks for a group title; its target fragment must be the FriendsDialogFragment that opened
     * it, since onDestroy casts to that class.
     */
    public static class ConversationTitleDialogFragment extends DialogFragment {

        private EditText titleInput;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.dialog_conv_title, container, false);

            // Kept so onDestroy can read the typed title after the view is gone.
            titleInput = (EditText) view.findViewById(R.id.conv_title);
            return view;
        }

        /**
         * isRemoving tells a real dismissal apart from a configuration change; on dismissal the
         * trimmed text is passed to the target's createGroupChat.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            // Only a dialog that is closed creates the group; one destroyed by a rotation is shown again.
            if (isRemoving()) ((FriendsDialogFragment)getTargetFragment()).createGroupChat(titleInput.getText().toString().trim());
        }
    }
}
