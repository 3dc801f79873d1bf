/*
 * Runs the chat screen: a list of the signed-in user's conversations, plus an embedded chat pane
 * when the layout has one, or a chat dialog when it does not. Building the list waits for the
 * server clock offset, because each row formats its last message date with that offset.
 * Conversations open from list clicks or from intent extras, and both paths go through
 * showConversation. While the activity is started, the notification stream volume is raised to a
 * level from remote config and put back on stop. Long-clicking a row opens settings, and their
 * silent flag is written to two database paths.
 */
package com.ixmelio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ixmelio.model.Comment;
import com.ixmelio.data.conversation.ConversationSummary;
import com.ixmelio.data.conversation.PrivateConversation;
import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.fragments.ChatFragment;
import com.ixmelio.fragments.ChatSettingsDialogFragment;
import com.ixmelio.fragments.ProfileFragment;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.viewholders.ConversationViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.Query;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.StorageReference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseActivity
        implements ProfileFragment.ProfileCallbacks, ChatSettingsDialogFragment.ChatSettingsListener, ConversationViewHolder.ConversationVhListener {
    private static final String logTag = LogTags.tag("ChatActivity");
    /**
     * Stays null until the clock offset arrives, so list callbacks and onDestroy must not assume
     * it exists.
     */
    private FirebaseRecyclerAdapter<ConversationSummary, ConversationViewHolder> conversationAdapter;
    private ProgressBar progressBar;
    private RecyclerView conversationList;
    /**
     * The listener is kept in its own field and nulled after the first value, so a non-null value
     * here means the offset never arrived.
     */
    private Query serverOffsetRef;
    private ValueEventListener clockSkewListener;
    /**
     * Server offset used for message dates; it stays 0 until the first offset value is delivered.
     */
    private double clockSkew;
    private String currentUserId;
    /**
     * Only the embedded-pane branch of showConversation reads or sets this, to skip reopening the
     * conversation already shown.
     */
    private String currentConvKey;
    private ChatFragment chatFragment;
    /**
     * Notification volume read in onStart, which onStop writes back.
     */
    private int savedVolume;
    private int chatVolume;

    public ChatActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
        // Returning here leaves the views, adapter and listener unset, which is why onDestroy
        // checks each one for null.
        if (FirebaseRefs.currentUid() == null) {
            finish();
            return;
        }
        if (getResources().getBoolean(R.bool.land_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_chat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        currentUserId = FirebaseRefs.currentUid();
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        conversationList = (RecyclerView) findViewById(R.id.conversationsList);
        // Null when the layout has no embedded chat pane; showConversation then opens chats as a
        // dialog instead.
        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_chat);

        // Fetch server's clock skew so that we can have correct local timestamps
        serverOffsetRef = FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset");
        clockSkewListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Detaching after the first value makes this a one-shot read, and nulling the
                // field tells onDestroy there is nothing left to remove.
                serverOffsetRef.removeEventListener(this);
                clockSkewListener = null;
                clockSkew = snapshot.getValue(Double.class);
                Log.d(logTag, "got clock skew: " + clockSkew);
                if (chatFragment != null) {
                    chatFragment.updateTimeOffset(clockSkew, currentUserId);
                }
                // The list is built only here, after clockSkew is set, so rows never format dates
                // with an unset offset.
                setupConversationList();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(logTag, error.getMessage());
                Toast.makeText(ChatActivity.this, "Unable to get time difference, try later", Toast.LENGTH_SHORT).show();
                // Without an offset the activity closes rather than show a list with wrong times.
                finish();
            }
        };
        serverOffsetRef.addValueEventListener(clockSkewListener);

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        // Rounds to the nearest step by adding 0.5 before the int cast: with max 7 and a config
        // value of 0.5, 7 * 0.5 + 0.5 = 4.0 gives 4; with 0.4 it gives 3.3, which becomes 3.
        chatVolume = (int) (maxVolume * FirebaseRemoteConfig.getInstance().getDouble("chat_volume_percent") + 0.5);
        handleIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Captured on every start, before the volume is raised, so that onStop puts back the
        // volume the user has set meanwhile.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        Log.d(logTag, "Old volume " + savedVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, chatVolume, 0);
        Log.d(logTag, "volume " + chatVolume);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, savedVolume, 0);
        Log.d(logTag, "old volume " + savedVolume);
    }

    @Override
    protected void onDestroy() {
        // Not set when no user was signed in.
        if (conversationList != null) conversationList.clearOnScrollListeners();
        if (conversationAdapter != null) {
            conversationAdapter.cleanup();
        }
        if (clockSkewListener != null) {
            // Stops a pending offset callback from building the list after the activity is gone.
            serverOffsetRef.removeEventListener(clockSkewListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(logTag, "onNewIntent");
        // Without this, getIntent would keep returning the intent that first created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onConversationClick(int position) {
        String conversationKey = conversationAdapter.getRef(position).getKey();
        ConversationSummary conversationSummary = conversationAdapter.getItem(position);
        // The third argument is true only when the summary has unread messages (unread > 0).
        showConversation(conversationKey, conversationSummary.getTitle(), conversationSummary.getUnread() > 0, false);
    }

    private void handleIntent(Intent intent) {
        // A missing conversation key means a plain launch, and the intent is ignored; a missing
        // keyboard extra defaults to false.
        String convKey = intent.getStringExtra("extra_conv_key");
        if (convKey != null) {
            ChatNotificationManager notificationManager = ChatNotificationManager.getInstance(this);
            // Clears this conversation's notification before opening it.
            notificationManager.removeConversation(convKey);
            showConversation(convKey, intent.getStringExtra("extra_conv_title"),
                    true, intent.getBooleanExtra("extra_display_keyboard", false));
        }
    }

    private void showConversation(String conversationKey, String convTitle, boolean fromConversationsList, boolean promptKeyboard) {
        if (chatFragment == null) {
            // Single-pane case: any earlier chat dialog is removed in the same transaction, so at
            // most one with this tag exists.
            ChatFragment newFragment = ChatFragment.newInstance(conversationKey, convTitle, fromConversationsList, currentUserId, promptKeyboard);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("tag_chat_fragment");
            if (prev != null) {
                ft.remove(prev);
            }
            newFragment.show(ft, "tag_chat_fragment");
        } else if (!conversationKey.equals(currentConvKey)) {
            currentConvKey = conversationKey;
            chatFragment.showConversation(conversationKey, convTitle, fromConversationsList, promptKeyboard);
        }
    }

    @Override
    public void onSilentChanged(String convKey, boolean silent) {
        Map<String, Object> updateMap = new HashMap<>(2);
        updateMap.put(FirebaseRefs.conversationPath(convKey, currentUserId) + "silent", silent);
        updateMap.put(FirebaseRefs.userChatPath(currentUserId, convKey) + "silent", silent);
        // Both flags go out in one multi-path update, so the conversation entry and the user's
        // chat entry change together.
        FirebaseRefs.rootRef().updateChildren(updateMap);
    }

    @Override
    public void onCandidateCreated() {
    }

    @Override
    public void onCandidateReady() {
    }

    @Override
    public void onConversationLongClick(int position) {
        ConversationSummary conversationSummary = conversationAdapter.getItem(position);
        String conversationKey = conversationAdapter.getRef(position).getKey();
        ChatSettingsDialogFragment newFragment = ChatSettingsDialogFragment.newInstance(
                conversationKey, conversationSummary.isSilent());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Removes any settings dialog still showing before adding the new one under the same tag.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("tag_settings_fragment");
        if (prev != null) {
            ft.remove(prev);
        }
        newFragment.show(ft, "tag_settings_fragment");
    }

    private void setupConversationList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Reverse layout draws adapter position 0 at the bottom, so if the adapter keeps the
        // query's ascending unread order, the largest counts sit at the top.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        conversationList.setHasFixedSize(true);
        conversationList.setLayoutManager(layoutManager);
        Query query = FirebaseRefs.userChatsRef(currentUserId).orderByChild("unread");
        conversationAdapter = new FirebaseRecyclerAdapter<ConversationSummary, ConversationViewHolder>(
                ConversationSummary.class, R.layout.item_conversation, ConversationViewHolder.class, query, 20, true) {
            // Weak references let recycled holders be collected while cleanup can still reach the
            // ones that remain.
            private List<WeakReference<ConversationViewHolder>> holders = new ArrayList<>();
            // Makes the automatic selection in onDataChanged happen at most once per adapter.
            private boolean firstLoad = true;

            @Override
            protected ConversationSummary parseSnapshot(DataSnapshot snapshot) {
                // One-on-one conversations are parsed as PrivateConversation, so
                // populateViewHolder can tell them apart with instanceof.
                boolean isPC = PrivateConversation.isOneOnOne(snapshot);
                return isPC ? snapshot.getValue(PrivateConversation.class) : snapshot.getValue(ConversationSummary.class);
            }

            @Override
            protected void populateViewHolder(ConversationViewHolder viewHolder, ConversationSummary model, int position) {
                viewHolder.setTitle(model.getTitle());
                viewHolder.setUnreadCount(model.getUnread());
                Comment lastmsg = model.getLastmsg();
                if (lastmsg != null) {
                    StorageReference avatarThumb = lastmsg.getAvatarThumb();
                    String text = lastmsg.getText();
                    // The yesterday label and the server offset are passed in, so the date shown
                    // is based on server time.
                    String msgDate = lastmsg.getCreatedDate(ChatActivity.this.getString(R.string.date_header_yesterday), clockSkew);
                    viewHolder.setLastMessage(avatarThumb, text, msgDate);
                }
                viewHolder.setConversationVhListener(ChatActivity.this);
                if (model instanceof PrivateConversation) {
                    PrivateConversation privateConversation = (PrivateConversation) model;
                    String otherId = privateConversation.getOtherId();
                    viewHolder.setAvatar(privateConversation.getAvatarThumb(), null);
                    viewHolder.fetchPresenceStatus(otherId);
                } else {
                    // Group rows have no thumbnail; the conversation key is passed instead.
                    viewHolder.setAvatar(null, getRef(position).getKey());
                }
            }

            @Override
            public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ConversationViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
                holders.add(new WeakReference<>(viewHolder));
                return viewHolder;
            }

            @Override
            public void onViewRecycled(ConversationViewHolder holder) {
                Log.d(logTag, "onViewRecycled");
                super.onViewRecycled(holder);
                holder.onViewHolderRecycled();
            }

            @Override
            protected void onDataChanged() {
                super.onDataChanged();
                if (ChatActivity.this.chatFragment != null && firstLoad && getItemCount() > 0) {
                    firstLoad = false;
                    // In the two-pane layout, the first data that has any rows opens the item at
                    // adapter position 0.
                    ChatActivity.this.onConversationClick(0);
                }
            }

            @Override
            protected void onSyncChanged(boolean synced) {
                // The spinner stays visible until the adapter reports it is in sync.
                progressBar.setVisibility(synced ? View.GONE : View.VISIBLE);
            }

            @Override
            public void cleanup() {
                super.cleanup();
                for (WeakReference<ConversationViewHolder> holderRef : holders) {
                    ConversationViewHolder holder = holderRef.get();
                    if (holder != null) {
                        // Lets every holder still in memory release what it set up, such as the
                        // presence lookup started in populateViewHolder, before the list is
                        // dropped.
                        holder.onViewHolderRecycled();
                        Log.d(logTag, "viewholder cleaned up");
                    }
                }
                holders.clear();
            }
        };
        conversationList.addOnScrollListener(new EndlessScrollListener(layoutManager, 3, true, true) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Each scroll near the end asks the adapter for its next page.
                conversationAdapter.loadMore();
            }
        });
        conversationList.setAdapter(conversationAdapter);
    }
}
