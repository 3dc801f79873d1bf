/*
 * Shows a full-screen dialog where the current user picks challengers among users whose vote
 * counts lie near their own. When the activity is created, it reads the user's vote count once
 * from the stats node, then builds a paged adapter over users within the configured vote range.
 * That adapter hides the user's own entry and marks users already picked. Taps toggle user ids in
 * a list that survives recreation through the saved state. On destroy, that list, or null after a
 * load failure, goes to the target fragment, which must implement SelectionCallback.
 */
package com.ixmelio.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.ixmelio.R;
import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.model.ProfileStats;
import com.ixmelio.model.User;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.SpacingItemDecoration;
import com.ixmelio.viewholders.ChallengerPickViewHolder;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

public class ChooseChallengerDialogFragment extends DialogFragment
    implements ChallengerPickViewHolder.ChallengerPickVhListener {
  @BindView(R.id.recycler_challengers)
  RecyclerView mRecyclerView;
  @BindView(R.id.challenge_pick_title)
  TextView mLabel;
  @BindView(R.id.progress_bar)
  ProgressBar mProgressBar;
  private int spanCount;
  private String userId;
  /**
   * Ids of picked users. It stays null until the vote count loads or the saved state restores it,
   * and it is set back to null when the count fails to load, so onDestroy can pass either a list
   * or null.
   */
  private List<String> selectedChallengers;
  private Query votesQuery;
  /**
   * Non-null only while the single vote-count read is still pending; onDestroy uses this to decide
   * whether a listener is left to remove.
   */
  private ValueEventListener votesListener;
  private StaggeredGridLayoutManager layoutManager;
  private FirebaseRecyclerAdapter<ProfileStats, ChallengerPickViewHolder> challengersAdapter;
  private User candidate;
  private Unbinder unbinder;

  /**
   * The candidate's display name later fills the header label in onViewCreated.
   */
  public static ChooseChallengerDialogFragment newInstance(String userId, User candidate) {
    ChooseChallengerDialogFragment fragment = new ChooseChallengerDialogFragment();
    Bundle args = new Bundle();
    args.putString("argument_user_id", userId);
    args.putSerializable("argument_candidate", candidate);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    setCancelable(true);

    userId = getArguments().getString("argument_user_id");
    candidate = (User) getArguments().getSerializable("argument_candidate");
    // Only a restored instance has a saved list; a fresh one leaves selectedChallengers null until
    // loadChallengers creates it.
    if (savedInstanceState != null) {
      selectedChallengers = savedInstanceState.getStringArrayList("key_selected");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (selectedChallengers != null) {
      // The list is copied because the bundle method takes an ArrayList rather than any List.
      outState.putStringArrayList("key_selected", new ArrayList<>(selectedChallengers));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_challenger_pick, container);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    unbinder = ButterKnife.bind(this, view);

    // Set the description label
    mLabel.setText(getString(R.string.challenger_pick_label, candidate.getDisplayName()));
  }

  @Override
  public void onDestroyView() {
    // The adapter and scroll listeners are detached before unbind clears the view fields.
    mRecyclerView.setAdapter(null);
    mRecyclerView.clearOnScrollListeners();

    unbinder.unbind();
    super.onDestroyView();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // span_count sets both the grid's column count and, through getPageSize, how many items each
    // page loads.
    spanCount = getResources().getInteger(R.integer.span_count);

    // Setup runs for every new instance, a restored one included; the selection comes back from
    // the saved state.
    layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(layoutManager);

    // Set RecycleView spacing
    int spacingPx = dpToPx(1);

    // Add item decorator
    mRecyclerView.addItemDecoration(
        new SpacingItemDecoration(spanCount, spacingPx, false));

    // First query the number of votes the user has
    votesQuery = FirebaseRefs.userStatsRef(userId).child("numVotes");
    votesListener = new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        // Removing itself on the first value turns this into a single read. Clearing votesListener
        // tells onDestroy there is nothing left to remove.
        votesQuery.removeEventListener(this); // We stop listening
        votesListener = null;

        Log.d("RankMeTag", "current user number of votes Fetched");
        // Start loading other users to challenge
        long numVotes = (long) dataSnapshot.getValue();
        loadChallengers(numVotes);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        Log.e("RankMeTag", databaseError.getMessage());
        // Report the failure and close the dialog
        loadChallengers(-1);
      }
    };
    votesQuery.addValueEventListener(votesListener);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The adapter is still null when the vote count never arrived or failed to load.
    if (challengersAdapter != null) {
      challengersAdapter.cleanup();
    }
    // Remove votesListener in case it has not returned any value
    if (votesListener != null) {
      votesQuery.removeEventListener(votesListener);
    }

    // Call challengers selected
    SelectionCallback callback = (SelectionCallback) getTargetFragment();
    callback.onChallengersSelected(selectedChallengers);
  }

  @Override
  public void onChallengerSelected(int position) {
    // The key of the row's database reference is the tapped user's id.
    String userId = challengersAdapter.getRef(position).getKey();

    // A tap on the current user's own entry leaves the list unchanged, and so does any tap once
    // 100 ids are held. Otherwise the tap adds the id if it is absent or removes it if it is
    // present.
    if (userId.equals(this.userId) || selectedChallengers.size() >= 100) {
      // skip
    } else {
      if (selectedChallengers.contains(userId)) {
        selectedChallengers.remove(userId);
      } else {
        selectedChallengers.add(userId);
      }
    }
  }

  private void loadChallengers(long currentUserNumVotes) {
    // A negative count is the error signal from onCancelled. The dialog closes, and onDestroy
    // reports null to the target.
    if (currentUserNumVotes < 0) {
      //Error
      selectedChallengers = null;
      dismissAllowingStateLoss();
    } else {
      // Create new selected challengers list, unless the saved state kept one
      if (selectedChallengers == null) {
        selectedChallengers = new ArrayList<>();
      }

      // Calculate range for selecting challengers
      long range = FirebaseRemoteConfig.getInstance().getLong("vote_range");
      Log.d("RankMeTag", "VOTE_RANGE " + range);
      // Example: with a range of 10, a user at 25 votes is matched with users at 15 to 35 votes. A
      // user at 4 votes gets a lower bound clamped to 0, giving 0 to 14.
      long minVotes = currentUserNumVotes > range ? currentUserNumVotes - range : 0;
      long maxVotes = currentUserNumVotes + range;
      Log.d("RankMeTag", "minVotes: " + minVotes);

      challengersAdapter =
          new FirebaseRecyclerAdapter<ProfileStats, ChallengerPickViewHolder>(
              ProfileStats.class, R.layout.item_challenger,
              ChallengerPickViewHolder.class,
              FirebaseRefs.userStatsRootRef().orderByChild("numVotes").startAt(minVotes).endAt(maxVotes), getPageSize(), true) {

            @Override
            protected void populateViewHolder(ChallengerPickViewHolder viewHolder,
                ProfileStats model, int position) {
              // The current user's row is collapsed with GONE instead of being removed from the
              // adapter.
              if (getRef(position).getKey().equals(userId)) {
                // This is the current user, don't show
                viewHolder.itemView.setVisibility(View.GONE);
              } else {
                // Holders are reused across positions, so a holder hidden for the current user
                // must be made visible again here.
                if (viewHolder.itemView.getVisibility() != View.VISIBLE) {
                  viewHolder.itemView.setVisibility(View.VISIBLE);
                }

                String uid = getRef(position).getKey();
                // The second argument tells the holder whether this user is already in the picked
                // list.
                viewHolder.setThumbnail(FirebaseRefs.defaultThumbRef(uid),
                    selectedChallengers.contains(uid));
                viewHolder.setNumVotes(model.getNumVotes());
                viewHolder.setNumWins(model.getNumWins());

                // Set click listener
                viewHolder.setChallengerPickVhListener(ChooseChallengerDialogFragment.this);
              }
            }

            @Override
            protected void onSyncChanged(boolean isSynced) {
              // The progress bar shows while the adapter reports it is not in sync with the
              // database.
              mProgressBar.setVisibility(isSynced ? View.GONE : View.VISIBLE);
            }
          };

      // Add on scroll listener to request more items
      mRecyclerView.addOnScrollListener(
          new EndlessScrollListener(layoutManager, 2, true, false) {
            @Override
            public void onLoadMore(int page, int itemsCount, RecyclerView view) {
              // Each trigger asks the adapter to fetch its next page.
              challengersAdapter.loadMore();
              Log.d("RankMeTag", "loading more challengers");
            }
          });

      mRecyclerView.setAdapter(challengersAdapter);

      // Set ShowCaseView
      SharedPreferences prefs = getActivity().getSharedPreferences(
          getClass().getSimpleName(), Context.MODE_PRIVATE);
      boolean showCase = prefs.getBoolean("pref_showcase_choose_challengers", true);
      if (showCase) {
        TapTargetView.showFor(getDialog(),
            TapTarget.forView(getView(),
                getString(R.string.choose_challengers_title),
                getString(R.string.choose_challengers_description)).transparentTarget(true));
        prefs.edit().putBoolean("pref_showcase_choose_challengers", false).apply();
      }
    }
  }

  private int getPageSize() {
    // Example: with 3 columns, each page loads 36 users.
    return spanCount * 12;
  }

  private int dpToPx(int dp) {
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // Example: at a density of 2.0, 1dp becomes 2px, rounded to the nearest whole pixel.
    int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        displayMetrics));
    return px;
  }

  /**
   * Implemented by the target fragment. It receives the picked ids, or null when the vote count
   * could not be loaded.
   */
  public interface SelectionCallback {
    void onChallengersSelected(List<String> challengers);
  }
}
