/*
 * Lets the signed-in user pick friends from the locally stored friend list and send each of them
 * one shared item: plain text from a system send intent, another user's photo, or a competition.
 * The incoming intent fills the shared fields and the preview, while a loader feeds the friend
 * cursor, filtered by the search query, into the search list; tapping a row toggles it in
 * selectedFriends, which the grid shows. The action button picks a share type from the current
 * intent and calls shareToSelected, which creates a conversation for friends without one and sends
 * through MessageSender. Every friend whose share completes or fails leaves the selection through
 * removeAndFinishIfEmpty, and the screen closes once it is empty. When a preference asks for it,
 * pending friend changes are first pulled from the database into the provider, and sharing is
 * refused until that finishes.
 */
package com.ixmelio;

import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.ixmelio.model.Post;
import com.ixmelio.model.User;
import com.ixmelio.data.conversation.Conversation;
import com.ixmelio.data.request.TaskRequest;
import com.ixmelio.providers.FriendProvider;
import com.ixmelio.util.ConvInfoCache;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.MessageSender;
import com.ixmelio.util.PrefsHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to the
 * Cursor that the CursorLoader from onCreateLoader delivers.
 */
public class ShareActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener {
    private static final String TAG = LogTags.tag("ShareActivity");

    /**
     * Chooses which shared fields shareToSelected sends: SHARE_TEXT sends plainText, SHARE_COMP
     * sends compId with compTitle, and SHARE_USER sends the loaded bitmap with sharedUserId and
     * sharedUserName.
     */
    private enum ShareType {
        SHARE_TEXT, SHARE_USER, SHARE_COMP
    }

    private ImageView sharedImage;
    private TextView sharedText;
    private FloatingActionButton actionButton;

    private SearchView sv;
    /**
     * Null means no filter, and onCreateLoader then loads the whole friend list; empty search text
     * is stored as null.
     */
    private String searchQuery;

    private SearchFriendAdapter adapter;
    private SelectedFriendAdapter selectedAdapter;

    /**
     * Recipients chosen by the user; the grid adapter wraps this same list, so every change is
     * followed by notifyDataSetChanged. While sharing, it also counts the friends still pending,
     * and the screen finishes when it empties.
     */
    private ArrayList<FriendEntry> selectedFriends;

    private String currentUid;
    /**
     * Resolves a conversation key to its Conversation, whose members every sent message is
     * addressed to.
     */
    private ConvInfoCache friendStore;

    /**
     * True while syncFriendList waits for the database; the action button refuses to share
     * meanwhile, because the sync can still insert or delete friend rows.
     */
    private boolean syncing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a signed-in user no friend list or conversation can be used, so the screen
        // closes before any view is set up.
        currentUid = FirebaseRefs.currentUid();
        if (currentUid == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_share);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.searchable_name);

        sharedImage = (ImageView) findViewById(R.id.shared_image);
        GridView selection = (GridView) findViewById(R.id.selection_list);
        ListView searchList = (ListView) findViewById(R.id.search_list);
        actionButton = (FloatingActionButton) findViewById(R.id.btn_action);
        sharedText = (TextView) findViewById(R.id.shared_text);

        actionButton.setOnClickListener(actionClickListener);

        // Starts with no cursor; the loader started below supplies one through onLoadFinished.
        adapter = new SearchFriendAdapter(this, null, 0, currentUid);

        searchList.setAdapter(adapter);
        searchList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // With a null cursor, entryAt reads the row at position from the adapter's current
                // cursor.
                FriendEntry entry = adapter.entryAt(null, position);
                boolean removed = false;

                // Matches by uid rather than identity, because entryAt builds a new FriendEntry on
                // every tap; tapping a selected friend again therefore deselects it. The loop
                // breaks right after removing, so the iterator never advances over the changed
                // list.
                for (FriendEntry e : selectedFriends) {
                    if (e.getUid().equals(entry.getUid())) {
                        selectedFriends.remove(e);
                        removed = true;
                        break;
                    }
                }

                if (!removed) {
                    selectedFriends.add(entry);
                }

                selectedAdapter.notifyDataSetChanged();
                // A close icon while nothing is selected, since a click then only finishes, and a
                // check icon otherwise.
                actionButton.setImageResource(selectedFriends.isEmpty() ?
                        R.drawable.ic_close_24dp : R.drawable.ic_check);
            }
        });

        // Assigned after the search list listener is registered; that listener only reads it on
        // taps, which come after onCreate returns.
        selectedFriends = new ArrayList<FriendEntry>();
        selectedAdapter = new SelectedFriendAdapter(this, selectedFriends);
        selection.setAdapter(selectedAdapter);
        selection.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the grid position, which equals the list index because the adapter wraps
                // selectedFriends directly.
                selectedFriends.remove(i);

                if (selectedFriends.isEmpty()) {
                    actionButton.setImageResource(R.drawable.ic_close_24dp);
                }

                selectedAdapter.notifyDataSetChanged();
            }
        });

        friendStore = ConvInfoCache.getInstance(this);
        // Loader id 0 is the only loader; onQueryTextChange and search intents restart it so
        // onCreateLoader picks up the new searchQuery.
        getLoaderManager().initLoader(0, null, this);
        // Runs after the views and the loader exist, because it writes the preview views and may
        // restart the loader.
        handleIncomingIntent(getIntent());

        syncFriendList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The click handler reads getIntent().getAction(), so a new share intent must be stored
        // before it is handled. A search only filters the list and keeps the share.
        if (!Intent.ACTION_SEARCH.equals(intent.getAction())) setIntent(intent);
        handleIncomingIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // targetImage is only set for a user-photo share; clearing it cancels a pending Glide load
        // into this finished activity.
        if (targetImage != null) {
            Glide.clear(targetImage);
        }

        if (selectedFriends != null && !selectedFriends.isEmpty()) {
            // Asks the cache to drop listeners for the conversation keys of friends still selected
            // when the screen is destroyed.
            for (FriendEntry entry : selectedFriends) {
                friendStore.removeListener(entry.getConvKey());
            }
        }

        // Non-null only while the sync query has not delivered yet, since onDataChange clears it.
        if (friendListener != null) {
            friendsRef.removeEventListener(friendListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        getMenuInflater().inflate(R.menu.searchable_menu, menu);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        sv = (SearchView) menu.findItem(R.id.action_search).getActionView();
        sv.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName())
        );

        sv.setIconifiedByDefault(false); // Start the search view in expanded mode.
        sv.setQuery(searchQuery, false); // A search that opened the screen shows its query
        sv.setOnQueryTextListener(this); // Listen to changes in the text of the query

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                return true;
            // Up navigation finishes only for the two app-specific share actions; for any other
            // action false is returned and the event is not consumed here.
            case android.R.id.home:
                // handling for share_user and share_comp
                String action = getIntent().getAction();
                if ("com.ixmelio.action_share_comp".equals(action) ||
                        "com.ixmelio.action_share_user".equals(action)) {
                    finish();
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(sv.getWindowToken(), 0);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d(TAG, "onQueryTextChange: " + newText);
        // Clearing the box turns the query into null, so the restarted loader goes back to the
        // full list. For example typing "an" restarts with the filter URI, deleting it restarts
        // with the content URI.
        searchQuery = TextUtils.isEmpty(newText) ? null : newText;
        getLoaderManager().restartLoader(0, null, this);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        // The query is passed as the selection arguments of the provider's filter URI; how it
        // matches rows is decided by FriendProvider.
        if (searchQuery != null) {
            return new CursorLoader(this,
                    FriendProvider.filterUri, null, null, new String[]{searchQuery}, null);
        }

        return new CursorLoader(this,
                FriendProvider.contentUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        swapSearchCursor(loader, (Cursor) data);
    }

    public void swapSearchCursor(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished");
        // swapCursor hands back the old cursor without closing it; the loader owns its cursors and
        // closes them itself.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Log.d(TAG, "onLoaderReset");
        // The loader's cursor is about to be closed, so the adapter must stop reading it.
        adapter.swapCursor(null);
    }

    /**
     * For each selected friend, sends at once when the stored row has a conversation key,
     * otherwise creates a conversation under a freshly pushed key and sends once that succeeds.
     * Sending completes asynchronously and each path ends in removeAndFinishIfEmpty, so the loop
     * itself only starts work.
     */
    private void shareToSelected(final ShareType type) {
        // A copy, because a friend that cannot be shared to leaves the selection within the loop.
        for (final FriendEntry friend : new ArrayList<>(selectedFriends)) {
            String convKey = friend.getConvKey();

            if (convKey != null) {
                switch (type) {
                    case SHARE_TEXT:
                    case SHARE_COMP:
                        shareContentTo(type, friend, convKey);
                        break;
                    case SHARE_USER:
                        sharePhotoTo(friend, convKey);
                        break;
                }
                continue;
            }

            // push() generates the key on the client, so the new conversation's key is known
            // before its creation starts.
            final String newConvKey = FirebaseRefs.conversationInfoRootRef().push().getKey();

            // The null check below covers the case where getInstance returns no profile.
            final CurrentUserProfile profile =
                    CurrentUserProfile.getInstance(null);

            // The request is sent only when the current profile exists and is full. Otherwise,
            // or when the request fails, nothing is sent to this friend and it counts as handled.
            if (profile != null && profile.isFullProfile()) {
                // initiate a task request
                MessageSender.createConversation(
                        new User(friend.getDisplayName(), User.Gender.FEMALE),
                        friend.getUid(),
                        (User)profile.getProfile(),
                        currentUid,
                        newConvKey
                ).addOnSuccessListener(this, new OnSuccessListener<Void>() {
                    // Registered with the activity, so the callback runs on the main thread and is
                    // dropped if the activity stops first.
                    @Override
                    public void onSuccess(Void aVoid) {
                        switch (type) {
                            case SHARE_TEXT:
                            case SHARE_COMP:
                                shareContentTo(type, friend, newConvKey);
                                break;
                            case SHARE_USER:
                                sharePhotoTo(friend, newConvKey);
                                break;
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        removeAndFinishIfEmpty(friend);
                    }
                });
            } else {
                removeAndFinishIfEmpty(friend);
            }
        }
    }

    /**
     * Stores a JPEG copy of the loaded bitmap under a path built from the current uid and a
     * timestamp, then sends a user-image post whose text field is built from sharedUserId and that
     * same timestamp.
     */
    private void sharePhotoTo(final FriendEntry friend, final String convKey) {
        friendStore.fetchConversation(convKey, new ConvInfoCache.Callback() {
            @Override
            public void onLoaded(Conversation conversation) {
                if (conversation != null) {
                    // save a copy
                    long timestamp = System.currentTimeMillis();
                    StorageReference photoRef =
                            FirebaseRefs.sharedPicRef(currentUid, timestamp);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // sharedBitmap is non-null here because the action button only picks
                    // SHARE_USER once the bitmap has loaded; quality 100 keeps the JPEG as close
                    // to it as the format allows.
                    sharedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    // The upload result is not awaited; the message is sent whether or not the
                    // upload completes.
                    photoRef.putBytes(baos.toByteArray());

                    // send to friend
                    MessageSender.sendMessage(Post.TYPE_USER_IMAGE, convKey,
                            Post.buildSharedTextField(sharedUserId, timestamp),
                            sharedUserName, null, conversation.getMembers(), false, null);
                }

                // Runs even when no conversation was found, so a missing conversation still counts
                // the friend as done and cannot keep the screen open.
                removeAndFinishIfEmpty(friend);
            }
        });
    }

    /**
     * Same flow as sharePhotoTo for text and competitions: look up the conversation, send one post
     * to its members, then drop the friend from the pending selection.
     */
    private void shareContentTo(final ShareType type, final FriendEntry friend, final String convKey) {
        friendStore.fetchConversation(convKey, new ConvInfoCache.Callback() {
            @Override
            public void onLoaded(Conversation conversation) {
                if (conversation != null) {
                    switch (type) {
                        case SHARE_TEXT:
                            MessageSender.sendMessage(Post.TYPE_TEXT, convKey, plainText,
                                    null, null, conversation.getMembers(), false, null);
                            break;
                        case SHARE_COMP:
                            MessageSender.sendMessage(Post.TYPE_COMP, convKey, compId,
                                    compTitle, null, conversation.getMembers(), false, null);
                            break;
                    }
                }

                removeAndFinishIfEmpty(friend);
            }
        });
    }

    /**
     * synchronized keeps concurrent callers from interleaving on the list, and finishing is posted
     * to the UI thread whichever thread calls this. With three friends selected, the third call
     * empties the list and closes the screen.
     */
    private synchronized void removeAndFinishIfEmpty(FriendEntry friend) {
        selectedFriends.remove(friend);
        if (selectedFriends.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    finish();
                }
            });
        }
    }

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With nothing selected, the button acts as a close button.
            if (selectedFriends.isEmpty()) {
                finish();
            } else {
                if (syncing) {
                    Toast.makeText(ShareActivity.this,
                            R.string.syncing_friends, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The loading state stays until removeAndFinishIfEmpty finishes the screen.
                showLoadingState(true, getString(R.string.progress_sharing), 0);

                // The share type follows the intent kept by onCreate or onNewIntent, and each
                // branch also needs the data that type sends; a user share whose bitmap has not
                // loaded yet falls to the last branch and finishes.
                String action = getIntent().getAction();

                if (plainText != null && action.equals(Intent.ACTION_SEND)) {
                    shareToSelected(ShareType.SHARE_TEXT);
                } else if (action.equals("com.ixmelio.action_share_user") && sharedBitmap != null) {
                    shareToSelected(ShareType.SHARE_USER);
                } else if (action.equals("com.ixmelio.action_share_comp")) {
                    shareToSelected(ShareType.SHARE_COMP);
                } else {
                    Log.e(TAG, "Unsupported action on action click");
                    finish();
                }
            }
        }
    };

    /**
     * Kept as fields so onDestroy can detach the sync listener when the activity ends before data
     * arrives.
     */
    private Query friendsRef;
    private ValueEventListener friendListener;

    /**
     * Runs only when the pref_check_list preference is true. Reads the pending friend changes,
     * applies them to FriendProvider, then deletes them from the database so the same changes are
     * not applied again.
     */
    private void syncFriendList() {
        boolean needCheck = PrefsHelper.getPrefs(this).getBoolean("pref_check_list", false);
        if (needCheck) {
            syncing = true;
            friendsRef = FirebaseRefs.syncFriendsRef(currentUid);

            friendListener = friendsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Detached on the first delivery, so the value listener acts as a single read
                    // while staying removable from onDestroy.
                    friendsRef.removeEventListener(this);
                    friendListener = null;
                    Log.d(TAG, "updating " + dataSnapshot.getChildrenCount() + " friends");
                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                        TaskRequest request = d.getValue(TaskRequest.class);
                        // Task 1001 inserts a provider row using the child key as uid plus the
                        // request's name and conversation key; 1002 deletes the row for that uid;
                        // any other value is logged and skipped.
                        int task = request.getTask();

                        switch (task) {
                            case 1001:
                                ContentValues values = new ContentValues();
                                values.put("friend_name", request.getName());
                                values.put("friend_uid", d.getKey());
                                values.put("friend_convkey", request.getConvKey());
                                getContentResolver().insert(
                                        FriendProvider.contentUri, values);
                                break;
                            case 1002:
                                getContentResolver().delete(
                                        FriendProvider.uriForUid(d.getKey()), null, null);
                                break;
                            default:
                                Log.e(TAG, "well, I dont recognize this SyncFriend task: " + task);
                                break;
                        }
                    }

                    // Nothing is written when the node was already absent.
                    if (dataSnapshot.exists()) {
                        dataSnapshot.getRef().setValue(null);
                    }
                    syncing = false;
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A failed read also ends the syncing state so sharing is not blocked for
                    // good; the pending changes stay in the database.
                    syncing = false;
                    Log.e(TAG, "syncFriendList: " + databaseError.getMessage());
                }
            });
        }
    }

    private String sharedUserId;
    private String sharedUserName;

    /**
     * Filled by handleIncomingIntent; only the fields of the active share type are set.
     */
    private Bitmap sharedBitmap;
    private String plainText;
    private String compId;
    private String compTitle;
    private SimpleTarget<Bitmap> targetImage;

    /**
     * Dispatches on the action: a search sets the filter, a text send shows the text, a user share
     * loads that user's photo, a competition share shows its title, and any other action closes
     * the screen.
     */
    private void handleIncomingIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEARCH.equals(action)) {
            searchQuery = intent.getStringExtra(SearchManager.QUERY);
            // sv is assigned in onCreateOptionsMenu, which shows the query itself when the menu
            // is not created yet.
            if (sv != null) {
                sv.setIconified(false);
                sv.setQuery(searchQuery, false);
            }

            getLoaderManager().restartLoader(0, null, this);
        } else if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("text/")) {
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Only non-empty text sets plainText; otherwise it stays null and a click on the
            // action button finishes without sharing.
            if (sharedText != null && !TextUtils.isEmpty(sharedText)) {
                // Update UI by displaying the received text to the user.
                plainText = sharedText;
                this.sharedText.setText(plainText);
                this.sharedText.setVisibility(View.VISIBLE);
                findViewById(R.id.sep).setVisibility(View.VISIBLE);
            }
        } else if ("com.ixmelio.action_share_user".equals(action)) {
            sharedUserId = intent.getStringExtra("extra_user_id");
            sharedUserName = intent.getStringExtra("extra_user_name");
            // -1 marks an absent extra; the photo is only loaded when the user id is present and
            // this value is zero or more.
            long lastUpdate = intent.getLongExtra("extra_user_pohto", -1L);

            if (sharedUserId != null && lastUpdate >= 0L) {
                targetImage = new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        sharedBitmap = resource;
                        sharedImage.setImageBitmap(sharedBitmap);
                        sharedImage.setVisibility(View.VISIBLE);
                    }
                };

                // Skips the disk cache so the photo is read from storage; sharedBitmap is set only
                // when onResourceReady fires, and until then a click does not share the photo.
                Glide.with(this)
                        .using(new FirebaseImageLoader())
                        .load(FirebaseRefs.fullPicRef(sharedUserId, lastUpdate))
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(targetImage);

                findViewById(R.id.sep).setVisibility(View.VISIBLE);
            } else {
                Log.e(TAG, "com.ixmelio.action_share_user with unsupported extras");
                finish();
            }
        } else if ("com.ixmelio.action_share_comp".equals(action)) {
            compId = intent.getStringExtra("extra_comp_id");
            compTitle = intent.getStringExtra("extra_comp_title");

            // A competition share needs an id and a non-empty title, because the title is shown
            // here and both are sent.
            if (compId == null || compTitle == null || compTitle.isEmpty()) {
                Log.e(TAG, "com.ixmelio.action_share_comp with unsupported extras");
                finish();
                return;
            }

            sharedText.setText(getString(R.string.competition_name_hint) + ": " + compTitle);
            sharedText.setVisibility(View.VISIBLE);
            findViewById(R.id.sep).setVisibility(View.VISIBLE);
        } else {
            Log.e(TAG, action + " is not a supported action");
            finish();
        }
    }

    /**
     * Shows one row per friend from the provider cursor, with the friend's name and thumbnail.
     */
    private static class SearchFriendAdapter extends CursorAdapter {
        private LayoutInflater inflater;
        private String currentUid;

        SearchFriendAdapter(Context context, Cursor c, int flags, String currentUid) {
            super(context, c, flags);
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            this.currentUid = currentUid;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return inflater.inflate(R.layout.item_search_friend, viewGroup, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            FriendEntry entry = entryAt(cursor, -1);
            ((TextView) view.findViewById(R.id.name))
                    .setText(entry.getDisplayName());
            ImageLoader.load(FirebaseRefs.defaultThumbRef(entry.getUid()),
                    (ImageView) view.findViewById(R.id.avatar), null);
        }

        /**
         * Builds an entry from the uid, conversation key and name columns. bindView passes the
         * cursor already on its row, while a null cursor moves to position through getItem. A null
         * conversation key is what makes shareToSelected create a new conversation.
         */
        FriendEntry entryAt(Cursor c, int position) {
            // c == null indicates we wanna get info from adapter
            if (c == null) c = (Cursor) getItem(position);
            return new FriendEntry(
                    c.getString(c.getColumnIndex("friend_uid")),
                    c.getString(c.getColumnIndex("friend_convkey")),
                    c.getString(c.getColumnIndex("friend_name"))
            );
        }
    }

    /**
     * Holds the values of one friend row; the selection matches entries by uid because each tap
     * creates a new instance.
     */
    private static class FriendEntry {
        private String uid;
        private String convKey;
        private String displayName;

        FriendEntry(String uid, String convKey, String displayName) {
            this.uid = uid;
            this.convKey = convKey;
            this.displayName = displayName;
        }

        public String getUid() {
            return uid;
        }

        public String getConvKey() {
            return convKey;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Shows each selected friend only as an avatar; getView casts the item view straight to
     * ImageView, so the item layout's root must be the image.
     */
    private static class SelectedFriendAdapter extends ArrayAdapter<FriendEntry> {
        private LayoutInflater inflater;
        SelectedFriendAdapter(Context context, ArrayList<FriendEntry> objs) {
            super(context, R.layout.item_selected_friend, objs);
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_selected_friend, parent,
                        false);
            }

            ImageLoader.load(FirebaseRefs.defaultThumbRef(getItem(position).getUid()),
                    (ImageView)convertView, null);

            return convertView;
        }
    }
}
