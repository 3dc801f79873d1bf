/*
 * Shows a competition's details in a dialog with a comments panel inherited from
 * AbstractCommentsDialogFragment, plus a paged grid of the competition's challengers ordered by
 * votes. The competition either comes in the arguments or, when absent, is read once from the
 * database in onViewCreated. Either way, showCompetition then fills the header views. onCreate
 * hands the comment and counter paths to the base class, onActivityCreated builds the challenger
 * adapter, and tapping a challenger opens that user's profile dialog. The pending fetch listener
 * and the adapter are released in onDestroy.
 */
package com.ixmelio.fragments;

import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.model.Competition;
import com.ixmelio.model.VoteCount;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.NumberFormatter;
import com.ixmelio.util.PrefsHelper;
import com.ixmelio.viewholders.ChallengerListViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class CompetitionInfoDialogFragment extends AbstractCommentsDialogFragment
    implements ChallengerListViewHolder.ChallengerListener {
  private static final String TAG = LogTags.tag("CompetitionInfoDialogFragment");
  @BindView(R.id.creator_winner_picture)
  ImageView mBigPicture;
  @BindView(R.id.recycler_challengers_grid)
  RecyclerView mRecyclerView;
  @BindView(R.id.num_competitors)
  TextView mNumCompetitors;
  @BindView(R.id.end_date)
  TextView mEndDate;
  @BindView(R.id.competition_name)
  TextView mCompName;
  @BindView(R.id.competition_desc)
  TextView mCompDesc;
  @BindView(R.id.progress_bar)
  ProgressBar mProgressBar;
  @BindView(R.id.show_comments_btn)
  View showCommentsButton;
  @BindView(R.id.num_comments)
  TextView numComments;
  private String compId;
  private Competition competition;
  /**
   * A time offset from the caller, passed to isDue and getRelativeTime when the end date is shown.
   */
  private double timeOffset;
  private FirebaseRecyclerAdapter<VoteCount, ChallengerListViewHolder>
      challengersAdapter;
  private Query competitionQuery;
  /**
   * Non-null only while the competition fetch is pending; onDestroy checks it before removing the
   * listener.
   */
  private ValueEventListener competitionListener;
  private int spanCount;
  /**
   * Holds this class's own binding, which onDestroyView unbinds after the base class's
   * onDestroyView has run.
   */
  private Unbinder unbinder2;

  public static CompetitionInfoDialogFragment newInstance(String compId,
      Competition competition, double timeOffset) {
    CompetitionInfoDialogFragment fragment = new CompetitionInfoDialogFragment();
    Bundle args = new Bundle();
    args.putString("argument_comp_id", compId);
    // A null competition is not stored, so onCreate reads null and onViewCreated fetches the
    // competition instead.
    if (competition != null) {
      args.putSerializable("argument_competition", competition);
    }
    args.putDouble("argument_time_offset", timeOffset);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);
    setCancelable(true);

    compId = getArguments().getString("argument_comp_id");
    competition = (Competition) getArguments().getSerializable("argument_competition");
    timeOffset = getArguments().getDouble("argument_time_offset");
    // The comments base class receives string forms of the comment query and of the competition's
    // numComments location.
    setCommentsPath(FirebaseRefs.compCommentsQuery(compId).toString());
    setCounterPath(FirebaseRefs.competitionsRef().child(compId + "/numComments").toString());
    String uid = FirebaseRefs.currentUid();
    // The per-user counter path is set only when currentUid returns an id.
    if (uid != null) {
      setSecondCounterPath(FirebaseRefs.userCompetitionsRef(uid).child(compId + "/numComments").toString());
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_competition_info, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    unbinder2 = ButterKnife.bind(this, view);

    // showCompetition needs both the competition and bound views, so it runs either right away or
    // after the fetch.
    if (competition == null) {
      // We fetch the competition first
      competitionQuery = FirebaseRefs.competitionsRef().child(compId);
      competitionListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
          // Removing the listener on the first value makes the fetch a single read, and clearing
          // the field tells onDestroy nothing is left to remove.
          competitionQuery.removeEventListener(this);
          competitionListener = null;

          competition = dataSnapshot.getValue(Competition.class);
          // Load competition's content; a competition that no longer exists leaves the views
          // unfilled.
          if (competition != null) {
            showCompetition();
          }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
          Log.e(TAG, databaseError.getMessage());
        }
      };
      competitionQuery.addValueEventListener(competitionListener);
    } else {
      showCompetition();
    }
  }

  @Override
  public void onDestroyView() {
    // Scroll listeners are cleared while mRecyclerView is still bound, before unbinder2 nulls it.
    mRecyclerView.clearOnScrollListeners();
    super.onDestroyView();
    unbinder2.unbind();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Set up the RecyclerView
    spanCount = getResources().getInteger(R.integer.span_count);
    GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
        spanCount);

    mRecyclerView.setLayoutManager(layoutManager);
    // The adapter is built as a raw type, so its overrides receive RecyclerView.ViewHolder and
    // Object; they cast and forward to the typed methods below.
    challengersAdapter = new FirebaseRecyclerAdapter(
        VoteCount.class, R.layout.item_candidate_pic, ChallengerListViewHolder.class,
        FirebaseRefs.challengersRef(compId).orderByChild("votes"), getPageSize(), true) {
      @Override
      protected void populateViewHolder(RecyclerView.ViewHolder viewHolder, Object model,
          int position) {
        // Delegates to the typed binding method
        bindChallengerHolder((ChallengerListViewHolder) viewHolder, (VoteCount) model, position);
      }

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChallengerHolder(parent, viewType);
      }

      // The listener is attached once, when a holder is created, so reused holders keep it without
      // being set again on every bind.
      public ChallengerListViewHolder createChallengerHolder(ViewGroup parent, int viewType) {
        ChallengerListViewHolder viewHolder =
            ((ChallengerListViewHolder) super.onCreateViewHolder(parent, viewType));
        viewHolder.setChallengerListener(CompetitionInfoDialogFragment.this);

        return viewHolder;
      }

      protected void bindChallengerHolder(ChallengerListViewHolder viewHolder, VoteCount model,
          int position) {
        // The row's database key is the challenger's user id, which selects their thumbnail.
        String uid = getRef(position).getKey();
        viewHolder.setThumbnail(FirebaseRefs.defaultThumbRef(uid));
        viewHolder.setNumVotes(model.getVotes());
      }

      @Override
      protected void onSyncChanged(boolean isSynced) {
        // The progress bar shows while the adapter reports it is not in sync with the database.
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
          }
        });

    mRecyclerView.setAdapter(challengersAdapter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Remove competitionListener
    if (competitionListener != null) {
      competitionQuery.removeEventListener(competitionListener);
    }
    // The adapter exists only after onActivityCreated has run.
    if (challengersAdapter != null) {
      challengersAdapter.cleanup();
    }
  }

  @Override
  public void onChallengerClick(int position) {
    // Show the challenger's profile
    String candidateId = challengersAdapter.getRef(position).getKey();
    ProfileFragment profileFragment = ProfileFragment.newInstance(candidateId);

    FragmentTransaction transaction =
        getActivity().getSupportFragmentManager().beginTransaction();
    Fragment previousProfile =
        getActivity().getSupportFragmentManager().findFragmentByTag("tag_profile_fragment");
    // Any earlier profile dialog with the same tag is removed in the same transaction that shows
    // the new one, so a tap replaces the profile already shown instead of stacking a second one.
    if (previousProfile != null) {
      transaction.remove(previousProfile);
    }
    profileFragment.show(transaction, "tag_profile_fragment");
  }

  private int getPageSize() {
    // Example: with 3 columns, each page loads 30 challengers.
    return spanCount * 10;
  }

  private void showCompetition() {
    // Load Image
    ImageLoader.load(FirebaseRefs.defaultFullPicRef(competition.getUid()),
        mBigPicture, null, DiskCacheStrategy.NONE);

    // Set comp name
    mCompName.setText(competition.getName());
    // Set comp desc
    mCompDesc.setText(competition.getDescription());
    //End Date
    boolean isDue = competition.isDue(timeOffset);
    // Both the text color and the prefix string come from whether the competition is due at the
    // given offset.
    mEndDate.setTextColor(PrefsHelper.getStateColor(getActivity(), isDue));
    int endDatePrefix = isDue ? R.string.competition_over_prefix :
        R.string.competition_on_prefix;
    mEndDate.setText(getString(endDatePrefix, PrefsHelper.getRelativeTime(
        competition.getEndDate(), timeOffset)));

    // Set number of competitors
    mNumCompetitors.setText(getString(R.string.champs, competition.getNumCompetitors()));

    // Set showCommentsButton
    showCommentsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggle the comments panel state
        int state;
        // Expanded and hidden go to collapsed, and every other state goes to hidden.
        switch (getState()) {
          case BottomSheetBehavior.STATE_EXPANDED:
          case BottomSheetBehavior.STATE_HIDDEN:
            state = BottomSheetBehavior.STATE_COLLAPSED;
            break;
          default:
            state = BottomSheetBehavior.STATE_HIDDEN;
            break;
        }
        // getState and setState are inherited from the comments base class.
        CompetitionInfoDialogFragment.this.setState(state);
      }
    });
    showCommentsButton.setVisibility(View.VISIBLE);

    // Set numComments
    numComments.setText(competition.getNumComments() == 1L ?
        getString(R.string.one_comment, "1") :
        getString(R.string.num_comment, NumberFormatter.format(competition.getNumComments())));
    numComments.setVisibility(View.VISIBLE);
  }
}
