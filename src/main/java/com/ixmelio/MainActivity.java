/*
 * Builds the main screen and routes user actions from it. onCreate makes one CandidatesFragment
 * page and one tab-bar model per entry of TAB_TYPES, in the same order, then starts
 * PresenceService and handles the launch intent through showRequested, which onNewIntent also
 * calls for later intents. Candidate callbacks (onSelected, onAction) lead to ProfileActivity,
 * MessageSender calls or dialog fragments. Friend callbacks open a profile or a private chat; the
 * chat path first queries for an existing conversation and creates one only when the query returns
 * none. The tab models set in onCreate are read again by index in showRequested and setBadgeCount,
 * so both need onCreate to have run first.
 */
package com.ixmelio;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;

import com.ixmelio.adapters.FragmentListAdapter;
import com.ixmelio.audio.BaseActivity;
import com.ixmelio.audio.MusicPlayerActivity;
import com.ixmelio.audio.models.MusicProvider;
import com.ixmelio.data.conversation.PrivateConversation;
import com.ixmelio.fragments.CandidatesFragment;
import com.ixmelio.fragments.ChatFragment;
import com.ixmelio.fragments.FriendRequestsDialogFragment;
import com.ixmelio.fragments.FriendsDialogFragment;
import com.ixmelio.fragments.NewCompetitionDialogFragment;
import com.ixmelio.fragments.NewFriendRequestDialogFragment;
import com.ixmelio.fragments.ProfileFragment;
import com.ixmelio.model.User;
import com.ixmelio.services.MyFirebaseMessagingService;
import com.ixmelio.services.PresenceService;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.MessageSender;
import com.ixmelio.viewholders.CandidateViewHolder;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import devlight.io.library.ntb.NavigationTabBar;

/**
 * The main screen: the candidate tabs (men, women, popular, followed) under the tab bar, the
 * drawer with a way to every other screen, and the button that starts a competition, or adds a
 * picture for a profile that is not full yet. While it is in front the application holds it, so
 * that push messages badge the followed tab instead of notifying. Chats and profiles opened from
 * here show over it.
 */
public class MainActivity extends BaseActivity implements CandidatesFragment.CandidateListener,
        FriendsDialogFragment.FriendsListener, ProfileFragment.ProfileCallbacks,
        NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = LogTags.tag("MainActivity");
    /**
     * Pager order of the candidate tabs; each value goes to CandidatesFragment.newInstance, and
     * the resource array candidate_tabs is read at the same index, so it needs at least four
     * entries.
     */
    private static final int[] TAB_TYPES = {1001, 1002, 1004, 1003};
    /**
     * An index into the pager and the tab models, not a tab type; index 3 holds the page made from
     * TAB_TYPES[3], which is 1003.
     */
    private static final int FOLLOWED_TAB = 3;

    DrawerLayout mDrawer;
    NavigationView mNavView;
    NavigationTabBar mNtbTabs;
    ViewPager mPager;
    FloatingActionButton mAddPicStartCompetitionFab;
    /**
     * Held so the bindings made in onCreate can be released in onDestroy.
     */
    private Unbinder unbinder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        unbinder = ButterKnife.bind(this);

        // Page i and tab model i come from the same loop index, so tab i always selects page i; a
        // titles array shorter than TAB_TYPES makes titles[i] throw
        // ArrayIndexOutOfBoundsException.
        FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager());
        String[] titles = getResources().getStringArray(R.array.candidate_tabs);
        List<NavigationTabBar.Model> models = new ArrayList<>();
        for (int i = 0; i < TAB_TYPES.length; i++) {
            adapter.addFragment(CandidatesFragment.newInstance(TAB_TYPES[i]));
            models.add(new NavigationTabBar.Model(null, titles[i]));
        }
        mPager.setAdapter(adapter);
        mNtbTabs.setModels(models);
        // The models must be in place before showRequested and setBadgeCount, which look up the
        // model at FOLLOWED_TAB.
        mNtbTabs.setViewPager(mPager);
        mNavView.setNavigationItemSelectedListener(this);

        // Runs on every creation of this activity; starting a service that is already running only
        // delivers another start request to it.
        startService(new Intent(this, PresenceService.class));
        // Only the launch intent is handled here; intents sent to a running instance arrive
        // through onNewIntent.
        showRequested(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() is not replaced here, since setIntent is not called, so the new intent is
        // passed on directly.
        showRequested(intent);
    }

    /** Opens what a notification asks for: the followed tab, the friends or the friend requests. */
    private void showRequested(Intent intent) {
        // Each extra is checked on its own, so one intent can switch the tab and open both
        // dialogs; an absent extra counts as false.
        String uid = FirebaseRefs.currentUid();
        if (intent.getBooleanExtra("extra_show_following", false))
            mNtbTabs.setModelIndex(FOLLOWED_TAB);
        if (intent.getBooleanExtra("extra_show_friends", false))
            FriendsDialogFragment.newInstance(uid).show(getSupportFragmentManager(), "tag_friends");
        if (intent.getBooleanExtra("extra_show_friend_reqs", false))
            FriendRequestsDialogFragment.newInstance(uid).show(getSupportFragmentManager(), "tag_friend_requests");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((LeakCatcher) getApplication()).setMainActivity(this);
        // Brings the badge up to date with the total held by the messaging service, since pushes
        // only update it directly while this activity is registered with the application.
        setBadgeCount(MyFirebaseMessagingService.getUnreadTotal());
    }

    @Override
    protected void onPause() {
        ((LeakCatcher) getApplication()).setMainActivity(null);
        // Cleared before super.onPause so the application stops handing updates to a screen that
        // is leaving the front.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The bindings are released before the activity is torn down.
        unbinder.unbind();
        super.onDestroy();
    }

    /** Shows the count of new pictures from followed users on the followed tab. */
    public void setBadgeCount(int count) {
        // A count of 0 or less clears the badge text; for example 5 shows "5", and 0 shows no
        // badge.
        mNtbTabs.getModels().get(FOLLOWED_TAB).setBadgeTitle(count > 0 ? String.valueOf(count) : null);
    }

    void addPicStartCompetition() {
        // A null profile is treated as not full, so the user is sent to add a picture instead of
        // seeing the competition dialog.
        CurrentUserProfile profile = CurrentUserProfile.getInstance(null);
        if (profile != null && profile.isFullProfile()) {
            NewCompetitionDialogFragment.newInstance(FirebaseRefs.currentUid(), (User) profile.getProfile())
                    .show(getSupportFragmentManager(), "tag_new_competition");
        } else {
            // Opens the profile screen in add-picture mode with request code 1.
            startActivityForResult(new Intent(this, ProfileActivity.class).putExtra("extra_add_picture", true), 1);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        String uid = FirebaseRefs.currentUid();
        // Item ids not matched here fall through: the drawer still closes and true still marks the
        // item as handled.
        switch (item.getItemId()) {
            case R.id.nav_competitions:
                // The three competition entries open the same activity and differ only in the
                // value given to createIntent.
                startActivity(CompetitionsActivity.createIntent(this, 1001));
                break;
            case R.id.nav_my_competitions:
                startActivity(CompetitionsActivity.createIntent(this, 1002));
                break;
            case R.id.nav_invites:
                startActivity(CompetitionsActivity.createIntent(this, 1003));
                break;
            case R.id.nav_friends:
                FriendsDialogFragment.newInstance(uid).show(getSupportFragmentManager(), "tag_friends");
                break;
            case R.id.nav_friend_requests:
                FriendRequestsDialogFragment.newInstance(uid).show(getSupportFragmentManager(), "tag_friend_requests");
                break;
            case R.id.nav_chats:
                startActivity(new Intent(this, ChatActivity.class));
                break;
            case R.id.nav_profile:
                startActivity(new Intent(this, ProfileActivity.class).putExtra("extra_user_id", uid));
                break;
            case R.id.nav_tracks:
                startActivity(MusicPlayerActivity.newIntent(this, uid));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
        }
        // Runs after every choice, including dialogs, so the drawer never stays open over what was
        // opened.
        mDrawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onSelected(String pushId, User user) {
        // A tap on a candidate and an accepted friend both open the same profile screen.
        openProfile(pushId, user);
    }

    private void openProfile(String uid, User user) {
        // The User is put into a Bundle under extra_candidate, and that Bundle is added to the
        // intent under the same key, so the profile screen reads a Bundle first and the User from
        // inside it.
        Bundle candidate = new Bundle();
        candidate.putSerializable("extra_candidate", user);
        startActivity(new Intent(this, ProfileActivity.class)
                .putExtra("extra_user_id", uid)
                .putExtra("extra_candidate", candidate));
    }

    /** Acts as the profile's own buttons do for the same action. */
    @Override
    public void onAction(String pushId, User user, CandidateViewHolder.ACTION action) {
        // Every action, including follow and sound, is ignored while no current profile exists.
        String uid = FirebaseRefs.currentUid();
        CurrentUserProfile profile = CurrentUserProfile.getInstance(null);
        if (profile == null)
            return;
        switch (action) {
            case FOLLOW:
            case UNFOLLOW:
                // Follow and unfollow share one call; the boolean tells which one is meant.
                MessageSender.follow(pushId, user, action == CandidateViewHolder.ACTION.FOLLOW, null);
                break;
            case BEFRIEND:
                NewFriendRequestDialogFragment.newInstance(pushId, user, uid, (User) profile.getProfile())
                        .show(getSupportFragmentManager(), "tag_new_request_fragment");
                break;
            case CANCEL_FRIEND_REQ:
            case UNFRIEND:
                // Cancelling a pending request and unfriending use the same call; note it takes
                // the current uid first, while acceptFriendship below takes the other user first.
                MessageSender.unfriend(uid, pushId);
                break;
            case ACCEPT_FRIEND:
                MessageSender.acceptFriendship(pushId, uid);
                break;
            case SOUND:
                // Plays the candidate's track root, buildMediaId(pushId, ""); this needs the media
                // controller that the base activity sets only after its media browser has
                // connected.
                MediaControllerCompat.getMediaController(this).getTransportControls()
                        .playFromMediaId(MusicProvider.buildMediaId(pushId, ""), null);
                break;
        }
    }

    /** Opens the private chat with the friend, creating it when there is none yet. */
    @Override
    public void onUserSelected(final String userId, final User user) {
        final String uid = FirebaseRefs.currentUid();
        // A single read of the query result, so later changes to the conversations do not reopen
        // the chat.
        FirebaseRefs.otherIdQuery(uid, userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The loop returns on its first pass, so only the first matching conversation
                // opens; an existing chat opens with resetUnread true.
                for (DataSnapshot chat : snapshot.getChildren()) {
                    showChat(chat.getKey(), chat.getValue(PrivateConversation.class).getTitle(), true);
                    return;
                }
                // No conversation exists yet: the key is generated locally, the conversation is
                // written, and the chat opens only after the write succeeds, with the friend's
                // display name as title.
                final String key = FirebaseRefs.conversationInfoRootRef().push().getKey();
                User me = (User) CurrentUserProfile.getInstance(null).getProfile();
                MessageSender.createConversation(me, uid, user, userId, key)
                        .addOnSuccessListener(MainActivity.this, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // A new conversation has nothing unread, so resetUnread is false.
                                showChat(key, user.getDisplayName(), false);
                            }
                        });
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A failed read is only logged; no chat opens.
                Log.e(TAG, "Unable to fetch user chat: " + error.getMessage());
            }
        });
    }

    private void showChat(String key, String title, boolean resetUnread) {
        // Every chat is shown as a dialog fragment under one tag over the main screen.
        ChatFragment.newInstance(key, title, resetUnread, FirebaseRefs.currentUid())
                .show(getSupportFragmentManager(), "tag_chat_fragment");
    }

    @Override
    public void onFriendAccepted(String friendId, User friend) {
        openProfile(friendId, friend);
    }

    /** A profile shown over a chat opened here needs nothing from the main screen. */
    @Override
    public void onCandidateReady() {
    }

    /**
     * Nothing to do here either, for the same reason as onCandidateReady.
     */
    @Override
    public void onCandidateCreated() {
    }
}
