/*
 * Shows a paged grid of competitions or invites, chosen by an int type from the launching intent,
 * and handles taps, sharing and fight votes on them. onCreate first reads the server clock offset
 * once from the database. Only when the offset arrives does setupRecyclerView build the layout,
 * the query and the adapter, because the query and the due-date checks both use it. Item view
 * holders and dialogs call back into the activity, which reads items and keys from the shared
 * adapter by position. Fight votes raise a counter that drives interstitial ad loading; for type
 * 1001 that counter is kept in preferences across sessions.
 */
package com.ixmelio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.fragments.CompetitionInfoDialogFragment;
import com.ixmelio.fragments.FightDialogFragment;
import com.ixmelio.fragments.ProfileFragment;
import com.ixmelio.model.Challenge;
import com.ixmelio.model.Competition;
import com.ixmelio.util.AdUtils;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.PrefsHelper;
import com.ixmelio.util.SpacingItemDecoration;
import com.ixmelio.viewholders.CompetitionViewHolder;
import com.ixmelio.viewholders.InviteInfoViewHolder;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Random;

/**
 * Implements the listener interfaces of the fight dialog, the profile dialog and both view
 * holders, so those components report taps and votes back here.
 */
public class CompetitionsActivity extends BaseActivity implements FightDialogFragment.FightListener,
        ProfileFragment.ProfileCallbacks, CompetitionViewHolder.CompetitionVhListener,
        InviteInfoViewHolder.InviteInfoVhListener {

    @BindView(R.id.recycler_competitions)
    RecyclerView mRecyclerView;

    @BindView(R.id.progress_bar)
    ProgressBar mProgressBar;

    private static final String RANKME_TAG = "RankMeTag";
    private static final String EXTRA_SHOW_COMPETITION_INFO = "extra_show_competition_info";
    private static final String EXTRA_COMPETITION = "extra_comp";
    private static final String EXTRA_COMPETITION_ID = "extra_comp_id";
    private static final String EXTRA_TYPE = "extra_type";
    private static final String TAG_FIGHT_FRAGMENT = "tag_fight_fragment";
    private static final String TAG_INVITER_PROFILE = "tag_inviter_profile";
    private static final String TAG_COMPETITION_FRAGMENT = "tag_competition_fragment";
    private static final String CLOCK_SKEW_OFFSET = "/.info/serverTimeOffset";

    /**
     * Holds a FirebaseRecyclerAdapter whose item type depends on type; it stays null until the
     * clock offset arrives, and every callback casts it back to FirebaseRecyclerAdapter.
     */
    private RecyclerView.Adapter adapter;
    private EndlessScrollListener endlessScrollListener;
    private String currentUserId;
    /**
     * Column count read from resources; it also sets the page size of the non-invite lists.
     */
    private int spanCount;
    /**
     * One of 1001, 1002 or 1003 from the intent; it selects the layout, the query, the adapter and
     * whether the vote count is persisted.
     */
    private int type;
    /**
     * Server time offset in milliseconds; it stays zero until the offset listener fires.
     */
    private double clockSkew;
    private Query serverOffsetRef;
    /**
     * Non-null only while the one-shot offset read is pending, so onDestroy can remove a listener
     * that never fired.
     */
    private ValueEventListener serverOffsetListener;

    // used for interstitial ad
    private InterstitialAd interstitialAd;
    /**
     * Votes since the last shown ad, compared against the remote config values show_ad_init and
     * show_ad_interval.
     */
    private int fightsVoted;
    /**
     * True once an ad load has been requested in the current cycle; it is reset when an ad is
     * shown.
     */
    private boolean adShown = false;

    /**
     * The type must be 1001, 1002 or 1003, because buildQuery throws for any other value.
     */
    public static Intent createIntent(Context context, int type) {
        Intent i = new Intent(context, CompetitionsActivity.class);
        i.putExtra(EXTRA_TYPE, type);
        return i;
    }

    /**
     * Carries no type, so the screen opens the default 1001 list and shows the info dialog once
     * setup is done.
     */
    public static Intent createInfoIntent(Context context, String competitionId,
                                          Competition competition) {

        Intent i = new Intent(context, CompetitionsActivity.class);
        i.putExtra(EXTRA_SHOW_COMPETITION_INFO, true);
        i.putExtra(EXTRA_COMPETITION_ID, competitionId);
        i.putExtra(EXTRA_COMPETITION, competition);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentUserId = FirebaseRefs.currentUid();
        // finish() does not stop onCreate, so the later setup is guarded by the same null check.
        if (currentUserId == null) finish();
        // The profile decides who may comment; it is not loaded yet when a notification opens
        // this screen first.
        else CurrentUserProfile.fetchProfile(null);

        // A recreated screen gets its info dialog back from the fragment manager.
        if (savedInstanceState != null) getIntent().removeExtra(EXTRA_SHOW_COMPETITION_INFO);

        // Setup runs only for a signed-in user, on a first creation and a recreation alike.
        if (currentUserId != null) {

            if (getResources().getBoolean(R.bool.land_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            setContentView(R.layout.activity_competitions);
            ButterKnife.bind(this);

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // A missing extra falls back to 1001.
            type = getIntent().getIntExtra(EXTRA_TYPE, 1001);

            // /.info/serverTimeOffset is a Firebase special location holding the estimated
            // server-minus-device offset in milliseconds.
            serverOffsetRef = FirebaseDatabase.getInstance().getReference(CLOCK_SKEW_OFFSET);
            serverOffsetListener = serverOffsetRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot snapshot) {

                    // we only need a one time skew between device and firebase server
                    serverOffsetRef.removeEventListener(this);
                    // Cleared so that onDestroy knows there is no listener left to remove.
                    serverOffsetListener = null;

                    // Example: an offset of 1500 means the server clock is 1.5 seconds ahead of
                    // the device clock.
                    clockSkew = snapshot.getValue(Double.class).doubleValue();
                    Log.d(RANKME_TAG, "got clock skew: " + clockSkew);

                    // The list is built only after the offset is known, because the 1001 query
                    // start date and every due-date check depend on it. The listener has already
                    // removed itself, so this runs once.
                    setupRecyclerView();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e(RANKME_TAG, error.getMessage());
                    Toast.makeText(CompetitionsActivity.this,
                            "Unable to get time difference, try later",
                            Toast.LENGTH_SHORT)
                            .show();

                    // Without an offset the screen cannot judge due dates, so it closes.
                    finish();
                }
            });

            // retrieve how many fights user voted
            if (type == 1001) {
                // Restores the count kept across sessions, so the ad cadence continues where it
                // stopped.
                fightsVoted = PrefsHelper.getPrefs(this)
                        .getInt("key_fights_voted", 0);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Null when the offset never arrived, because setupRecyclerView never ran.
        if (adapter != null) {
            ((FirebaseRecyclerAdapter) adapter).cleanup();
        }

        // Not bound when no user was signed in.
        if (mRecyclerView != null) mRecyclerView.clearOnScrollListeners();

        // store vote fight count so interstitial ads can be shown when values are right
        if(type == 1001) {
            PrefsHelper.getPrefs(this).edit()
                    .putInt("key_fights_voted", fightsVoted)
                    .apply();
        }

        // Still set only if the offset read never completed; removing it keeps a late callback
        // from setting up a destroyed screen.
        if(serverOffsetListener != null) {
            serverOffsetRef.removeEventListener(serverOffsetListener);
        }

        super.onDestroy();
    }

    @Override
    public void onCompetitionSelected(int position) {

        Competition competition = (Competition) ((FirebaseRecyclerAdapter) adapter).getItem(position);
        String competitionId = ((FirebaseRecyclerAdapter) adapter).getRef(position).getKey();

        // Three cases open the read-only info dialog: the competition has ended by server time,
        // the list is invites (1003), or the current user created it. Any other tap opens the
        // voting dialog.
        if (competition.isDue(clockSkew) || type == 1003 ||
                currentUserId.equals(competition.getUid())) {

            showCompetitionInfo(competitionId, competition);

        } else {

            FightDialogFragment fightDialogFragment =
                    FightDialogFragment.newInstance(competitionId);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // Removing a dialog with the same tag in the same transaction keeps two fight dialogs
            // from being shown at once.
            Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_FIGHT_FRAGMENT);
            if (prev != null) {
                ft.remove(prev);
            }

            fightDialogFragment.show(ft, TAG_FIGHT_FRAGMENT);
        }
    }

    @Override
    public void shareCompetition(int position) {

        Competition competition = (Competition) ((FirebaseRecyclerAdapter) adapter).getItem(position);
        String competitionId = ((FirebaseRecyclerAdapter) adapter).getRef(position).getKey();

        // launch competition ranking share activity
        Intent i = new Intent(this, ShareActivity.class);
        // The custom action and these two extras are what this activity hands to ShareActivity.
        i.setAction("com.ixmelio.action_share_comp");
        i.putExtra("extra_comp_id", competitionId);
        i.putExtra("extra_comp_title", competition.getName());

        // launch share activity
        startActivity(i);
    }

    @Override
    public void onInviteSelected(int position) {
        String competitionId = ((FirebaseRecyclerAdapter) adapter).getRef(position).getKey();
        // Invite rows hold Challenge items, not Competition items, so only the key is passed and
        // the dialog gets a null competition.
        showCompetitionInfo(competitionId, null);
    }

    @Override
    public void onInviteCreatorSelected(int position) {
        Challenge challenge = (Challenge) ((FirebaseRecyclerAdapter) adapter).getItem(position);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_INVITER_PROFILE);
        if (prev != null) {
            ft.remove(prev);
        }

        // The creator's uid comes from the Challenge item at the tapped position.
        ProfileFragment profileFragment = ProfileFragment.newInstance(challenge.getCreatorUid());
        profileFragment.show(ft, TAG_INVITER_PROFILE);
    }

    @Override
    public void onFightChosen(final String competitionId, final String competitorId) {

        // number of votes by the user
        ++fightsVoted;

        // The count has already risen, even for a cancelled vote with a null competitor, so
        // cancelling still advances the ad cadence.
        if (competitorId == null) {
            Log.d(RANKME_TAG, "competition vote was cancelled");
        } else {
            // upvote this competitor
            FirebaseRefs
                    .challengersRef(competitionId)
                    .child(competitorId)
                    .child("votes")
                    .runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {

                            // Firebase may run this handler more than once, first with the cached
                            // value and then with the server value.
                            Long currentUpvotes = mutableData.getValue(Long.class);

                            // A null value leaves the node unchanged and still reports success, so
                            // a missing votes count is not created.
                            if (currentUpvotes == null) {
                                return Transaction.success(mutableData);
                            }

                            // Example: a stored 7 becomes 8; if another client changed the value
                            // meanwhile, the transaction reruns on the new value.
                            mutableData.setValue(currentUpvotes + 1);

                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean b,
                                               DataSnapshot dataSnapshot) {
                            // A failure is only logged; the local vote count has already risen.
                            if (databaseError != null) {
                                Log.e(RANKME_TAG, "unable to upvote challenger:" + competitorId);
                            }
                        }
                    });
        }

        // retrieve values for loading an interstitial ad
        final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Reads remote config values, either fetched at application start or taken from the
        // bundled defaults.
        final long adInterval = config.getLong("show_ad_interval");
        final long adInit = config.getLong("show_ad_init");

        Log.d(RANKME_TAG, "num fights " + fightsVoted + ", adInterval " +
                adInterval + ", adInit " + adInit);

        // Example with show_ad_init 3 and show_ad_interval 5: vote 3 creates the ad and requests a
        // load, and vote 4 does nothing because a load is pending. Vote 5 shows the loaded ad and
        // resets the count to 0, and the next vote 3 requests a fresh load. If the ad is not
        // loaded by the interval, later votes simply wait.
        if(interstitialAd != null) {

            if (fightsVoted >= adInterval && interstitialAd.isLoaded()) {
                interstitialAd.show();

                // reset ad chain when ad is shown
                fightsVoted = 0;
                // Clearing the flag lets the next cycle request a new load once show_ad_init is
                // reached.
                adShown = false;

            } else if(fightsVoted >= adInit && !adShown) {
                showInterstitialAd();
            }

        } else if(fightsVoted >= adInit) {

            // The ad object is created the first time show_ad_init is reached and reused
            // afterwards.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_after_n_fight_votes));

            showInterstitialAd();
        }
    }

    @Override
    public void onCandidateCreated() {}

    @Override
    public void onCandidateReady() {}

    /**
     * Only requests a load; the ad is displayed later in onFightChosen, once the interval is
     * reached and the load has finished.
     */
    private void showInterstitialAd() {
        // load the interstitial so it can be shown later
        interstitialAd.loadAd(AdUtils.createAdRequest());

        // used to know if an ad load was requested
        adShown = true;
    }

    private void setupRecyclerView() {

        spanCount = getResources().getInteger(R.integer.competition_span_count);

        // used type 1003 for invites, because it uses a special layout
        if (type == 1003) {

            // Invites always use three columns, which matches the page size of 30 in getPageSize.
            GridLayoutManager manager = new GridLayoutManager(this, 3);
            // Both lists ask the adapter for its next page from this scroll listener.
            endlessScrollListener = new EndlessScrollListener(manager, 2, true, false) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // triggered only when new data needs to be appended to the list
                    ((FirebaseRecyclerAdapter) adapter).loadMore();
                }
            };

            // 8dp of spacing, converted to pixels for the current density.
            mRecyclerView.addItemDecoration(new SpacingItemDecoration(3, dpToPx(8), false));
            mRecyclerView.setLayoutManager(manager);

        } else {

            StaggeredGridLayoutManager manager =
                    new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            endlessScrollListener = new EndlessScrollListener(manager, 2, true, false) {
                @Override
                public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                    // triggered only when new data needs to be appended to the list
                    ((FirebaseRecyclerAdapter) adapter).loadMore();
                }
            };

            // The spacing in dp comes from resources and is converted to pixels.
            int space = getResources().getInteger(R.integer.competition_item_spaces);
            mRecyclerView.addItemDecoration(
                    new SpacingItemDecoration(spanCount, dpToPx(space), true));
            mRecyclerView.setLayoutManager(manager);
        }

        // Item changes never alter the RecyclerView's own size, so layout can skip remeasuring it.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.addOnScrollListener(endlessScrollListener);

        switch (type) {
            case 1001:

                // 1001 and 1002 share one Competition adapter and differ only in their query.
                adapter = createCompetitionAdapter(buildQuery(1001));
                break;
            case 1002:

                adapter = createCompetitionAdapter(buildQuery(1002));
                break;
            case 1003:

                // Invites bind Challenge items to InviteInfoViewHolder, showing the creator's
                // thumbnail and the challenge title.
                adapter = new FirebaseRecyclerAdapter<Challenge, InviteInfoViewHolder>(
                        Challenge.class,
                        R.layout.item_invite_info,
                        InviteInfoViewHolder.class,
                        buildQuery(1003),
                        getPageSize(),
                        true) {

                    @Override
                    protected void populateViewHolder(InviteInfoViewHolder viewHolder,
                                                      Challenge model,
                                                      int position) {

                        viewHolder.setPicture(FirebaseRefs.defaultThumbRef(model.getCreatorUid()));
                        viewHolder.setTitle(model.getTitle());

                        viewHolder.setInviteInfoVhListener(CompetitionsActivity.this);
                    }

                    @Override
                    protected void onSyncChanged(boolean synced) {
                        mProgressBar.setVisibility(synced ? View.GONE : View.VISIBLE);
                    }
                };
                break;
            default:
                // Unreachable in practice, because buildQuery above already throws for
                // the same unknown types.
                throw new RuntimeException("Illegal Competition type specified.");
        }

        mRecyclerView.setAdapter(adapter);

        // show competition info if the intent asks for it
        Intent intent = getIntent();

        // Checked only after the adapter is set, so the dialog opens over the list. On recreation
        // onCreate already removed this extra, so the dialog is not opened a second time.
        if (intent.getBooleanExtra(EXTRA_SHOW_COMPETITION_INFO, false)) {
            // extra is present, send its values to dialog creation routine
            String competitionId = intent.getStringExtra(EXTRA_COMPETITION_ID);
            // May be null, since showCompetitionInfo also receives a null competition for invites.
            Competition competition = (Competition) intent.getSerializableExtra(EXTRA_COMPETITION);

            // start the dialog with given values
            showCompetitionInfo(competitionId, competition);
        }
    }

    private FirebaseRecyclerAdapter<Competition, CompetitionViewHolder>
    createCompetitionAdapter(Query query) {

        return new FirebaseRecyclerAdapter<Competition, CompetitionViewHolder>(
                Competition.class,
                R.layout.item_competition,
                CompetitionViewHolder.class,
                query,
                getPageSize(),
                true) {

            @Override
            protected void populateViewHolder(CompetitionViewHolder viewHolder,
                                              Competition model,
                                              int position) {

                viewHolder.setThumbnail(FirebaseRefs.defaultThumbRef(model.getUid()));
                viewHolder.setTitleDescNumChamps(
                        model.getName(),
                        model.getDescription(),
                        model.getNumCompetitors());
                viewHolder.setCompetitionVhListener(CompetitionsActivity.this);

                // Zero means no overlay. An ended competition gets a crown when the user owns it,
                // or the poop icon in the 1002 list otherwise; a running one gets none.
                int overlayRes = 0;
                // The relative end time is adjusted by the server offset.
                String dateString = PrefsHelper.getRelativeTime(model.getEndDate(), clockSkew);
                if (model.isDue(clockSkew)) {

                    viewHolder.setEndDate(dateString, true);

                    if (model.getUid().equals(currentUserId)) {
                        overlayRes = R.drawable.ic_crown;
                    } else if (type == 1002) {
                        overlayRes = R.drawable.ic_poop;
                    }
                } else {
                    viewHolder.setEndDate(dateString, false);
                }
                viewHolder.setOverlay(overlayRes);
            }

            @Override
            protected void onSyncChanged(boolean synced) {
                // The progress bar stays visible until the adapter reports that its data is
                // synced.
                mProgressBar.setVisibility(synced ? View.GONE : View.VISIBLE);
            }
        };
    }

    /**
     * The parameter shadows the type field; every caller passes the same value.
     */
    private Query buildQuery(int type) {

        Query query;
        switch (type) {
            case 1001:

                // randomly decide whether to filter competitions by start date
                int randomDays = new Random().nextInt(10);

                // randomDays is 0 to 9, so only a 0, a one-in-ten chance, skips the start-date
                // filter and loads all competitions.
                if (randomDays > 0) {

                    // go back either one day or the randomly chosen number of days
                    int daysBack = new Random().nextBoolean() ? 1 : randomDays;

                    // Example: daysBack = 4 subtracts 4 × 86,400,000 = 345,600,000 ms from the
                    // server-adjusted time.
                    long oldDate = PrefsHelper.getTimestamp(clockSkew) - (daysBack * DateUtils.DAY_IN_MILLIS);

                    Log.d(RANKME_TAG, PrefsHelper.getRelativeTime(oldDate, clockSkew));

                    // orderByChild with startAt keeps only competitions whose startDate is at or
                    // after oldDate, in startDate order.
                    query = FirebaseRefs.competitionsRef().orderByChild("startDate").startAt(oldDate);

                } else {
                    query = FirebaseRefs.competitionsRef();
                }

                break;
            case 1002:

                // The 1002 and 1003 lists read per-user locations keyed by the signed-in uid.
                query = FirebaseRefs.userCompetitionsRef(currentUserId);

                break;
            case 1003:

                query = FirebaseRefs.userInvitesRef(currentUserId);

                break;
            default:

                throw new RuntimeException("CompetitionsActivity invalid query type");
        }

        return query;
    }

    private int getPageSize() {
        // Ten rows per page: spanCount 2 gives 20 items, and invites always get 30.
        return (type == 1003) ? 3 * 10 : spanCount * 10;
    }

    private int dpToPx(int dp) {
        // Example: 8dp at a density of 2.0 gives 16.0, which rounds to 16 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()));
    }

    /**
     * competition may be null. The clock offset is passed so the dialog judges due dates by server
     * time.
     */
    private void showCompetitionInfo(String competitionId, Competition competition) {

        CompetitionInfoDialogFragment competitionInfoFragment = CompetitionInfoDialogFragment
                .newInstance(competitionId, competition, clockSkew);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Any dialog already shown under this tag is removed in the same transaction, so only one
        // info dialog is visible.
        Fragment prev = getSupportFragmentManager().findFragmentByTag(TAG_COMPETITION_FRAGMENT);
        if (prev != null) {
            ft.remove(prev);
        }

        competitionInfoFragment.show(ft, TAG_COMPETITION_FRAGMENT);
    }
}
