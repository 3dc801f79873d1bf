/*
 * Shows a paged, staggered grid of user records from the Firebase database and passes taps and
 * actions on a candidate up to the host activity, together with the record's key. The type
 * argument picks both the query in getQuery and the adapter: 1001, 1002 and 1004 share
 * createAdapter's item_candidate rows, while 1003 lists followed users with its own row layout and
 * unread-picture badges. A one-shot read of the server clock offset, started in onCreate, fills
 * serverTimeOffset and timeOffsetReady, which rows need before they fetch presence status.
 * Scrolling pages in more data through the adapter, and the adapter's sync state drives the
 * progress bar.
 */
package com.ixmelio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ixmelio.R;
import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.model.User;
import com.ixmelio.services.MyFirebaseMessagingService;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.viewholders.CandidateViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CandidatesFragment extends Fragment implements CandidateViewHolder.CandidateVhListener {

    private final static String logTag = LogTags.tag("CandidatesFragment");

    /**
     * Callbacks the host activity must implement, or onAttach throws. Both receive the database
     * key of the tapped row and its User value.
     */
    public interface CandidateListener {
        void onSelected(String pushId, User user);
        void onAction(String pushId, User user, CandidateViewHolder.ACTION action);
    }

    private String currentUserId;
    private RecyclerView recyclerView;
    private FirebaseRecyclerAdapter<User, CandidateViewHolder> adapter;
    private StaggeredGridLayoutManager layoutManager;
    private CandidateListener listener;
    private EndlessScrollListener scrollListener;
    /**
     * Number of grid columns. The default 2 is replaced in onAttach by the span_count resource,
     * and getPageSize scales with it.
     */
    private int spanCount = 2;
    private ProgressBar progressBar;
    private Query timeOffsetRef;
    /**
     * Non-null only while the first offset read is pending. The callback nulls it after removing
     * itself, so onDestroy removes it only if no value ever arrived.
     */
    private ValueEventListener timeOffsetListener;
    private double serverTimeOffset;
    /**
     * Stays false until the offset arrives; until then rows are bound without presence status.
     */
    private boolean timeOffsetReady = false;
    /**
     * Read from the arguments in onActivityCreated. Only 1001 to 1004 are accepted, and any other
     * value throws there.
     */
    private int type;

    private static final String ARG_TYPE = "argument_type";

    public static CandidatesFragment newInstance(int type) {
        CandidatesFragment fragment = new CandidatesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUserId = FirebaseRefs.currentUid();

        // read the server clock offset once; presence status needs it
        timeOffsetRef = FirebaseDatabase.getInstance().getReference("/.info/serverTimeOffset");
        timeOffsetListener = timeOffsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Detaching inside the first callback makes this a single read, so later offset
                // updates are ignored.
                timeOffsetRef.removeEventListener(this);
                timeOffsetListener = null;
                serverTimeOffset = dataSnapshot.getValue(Double.class);
                timeOffsetReady = true;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure timeOffsetReady stays false, so no row ever fetches presence status.
                Log.e(logTag, "Unable to get time offset. " + databaseError.getMessage());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_candidates, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_candidates);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onActivityCreated, so the span count read here is the
        // one the layout manager and page size use.
        if (context instanceof CandidateListener) {
            listener = (CandidateListener) context;
            spanCount = context.getResources().getInteger(R.integer.span_count);
        } else {
            throw new RuntimeException(context.toString() + " must implement EventListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        type = args.getInt(ARG_TYPE);

        // load the current user's profile
        CurrentUserProfile.fetchProfile(null);

        // Built here, after onAttach has set spanCount, so the grid columns and the page size
        // agree.
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // If this fragment instance already holds an adapter from an earlier view, its Firebase
        // listeners and holders are released before the new one replaces it.
        if (adapter != null) {
            adapter.cleanup();
        }

        switch (type) {
            case 1001:
            case 1002:
            case 1004:
                adapter = createAdapter(getQuery(type));
                break;

            // Followed users use their own row layout and, unlike createAdapter's rows, show and
            // consume unread-picture counts.
            case 1003:
                adapter = new FirebaseRecyclerAdapter<User, CandidateViewHolder>(
                        User.class,
                        R.layout.item_followed_candidate,
                        CandidateViewHolder.class,
                        getQuery(type),
                        getPageSize(),
                        true
                ) {
                    // Holders are held weakly so this list does not keep discarded views alive;
                    // cleanup destroys only those still reachable.
                    private List<WeakReference<CandidateViewHolder>> viewHolders = new ArrayList<>();

                    @Override
                    protected void onSyncChanged(boolean synced) {
                        progressBar.setVisibility(synced ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public CandidateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                        CandidateViewHolder holder = super.onCreateViewHolder(parent, viewType);
                        viewHolders.add(new WeakReference<>(holder));

                        return holder;
                    }

                    @Override
                    protected void populateViewHolder(CandidateViewHolder holder, User user, int pos) {
                        String pushId = getRef(pos).getKey();
                        holder.setThumbnail(FirebaseRefs.defaultThumbRef(pushId),
                                user.isFemale(), true);
                        // Rows bound before the offset arrives skip presence until they are bound
                        // again.
                        if (timeOffsetReady) {
                            holder.fetchPresenceStatus(pushId, serverTimeOffset);
                        }
                        holder.setCandidateName(user.getDisplayName());
                        holder.setCandidateVhListener(CandidatesFragment.this);
                        CurrentUserProfile profile = CurrentUserProfile.getInstance(null);
                        // Actions are offered only once the current user's profile has loaded, and
                        // never on the user's own row.
                        if (profile != null && !pushId.equals(currentUserId)) {
                            holder.setActions(pushId, profile.isFullProfile());
                        }

                        // The count for this followed user is shown, then its entry is cleared and
                        // the count passed to subtractUnread, so a later bind of the same row
                        // finds no entry and shows no badge.
                        if (MyFirebaseMessagingService.getUnreadTotal() > 0) {
                            Integer numPics = MyFirebaseMessagingService.getUnreadCounts().get(pushId);
                            if (numPics != null) {
                                Log.d(logTag, pushId + " has new pictures to notify about");
                                holder.setNumPics(numPics.toString());
                                MyFirebaseMessagingService.clearUnread(pushId);
                                MyFirebaseMessagingService.subtractUnread(numPics);
                            }
                        }
                    }

                    @Override
                    public void onViewRecycled(CandidateViewHolder holder) {
                        super.onViewRecycled(holder);
                        holder.onRecycleViewHolder();
                        // A recycled holder may next show another user, so its badge is cleared
                        // here.
                        holder.setNumPics(null);
                    }

                    @Override
                    public void cleanup() {
                        super.cleanup();

                        for (WeakReference<CandidateViewHolder> wrVH : viewHolders) {
                            CandidateViewHolder holder = wrVH.get();
                            if (holder != null) holder.destroyViewHolder();
                        }
                    }
                };
                break;

            default:
                throw new RuntimeException("Illegal candidate fragment type specified.");
        }

        // Each time the listener asks for more, the adapter fetches its next page of getPageSize
        // items.
        scrollListener  = new EndlessScrollListener(layoutManager, 2,
                true, false) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                Log.i(logTag, "load more page " + page + ", itemsCount " + totalItemsCount);
                adapter.loadMore();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        // Removing the scroll listeners together with the view keeps onLoadMore from reaching the
        // adapter after the view is gone.
        recyclerView.clearOnScrollListeners();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The adapter outlives the view and is released only here, together with any offset
        // listener still waiting for its first value.
        if (adapter != null) adapter.cleanup();

        if (timeOffsetListener != null) {
            timeOffsetRef.removeEventListener(timeOffsetListener);
        }
        super.onDestroy();
    }

    @Override
    public void onCandidateSelected(int position) {
        // The position comes from the holder, and both the ref key and the item are looked up from
        // the same adapter at that position.
        String pushId = adapter.getRef(position).getKey();
        listener.onSelected(pushId, adapter.getItem(position));
    }

    @Override
    public void onCandidateAction(int position, CandidateViewHolder.ACTION action) {
        String pushId = adapter.getRef(position).getKey();
        listener.onAction(pushId, adapter.getItem(position), action);
    }

    /**
     * Items per page: two columns give 20, three give 30.
     */
    private int getPageSize() {
        return spanCount * 10;
    }

    /**
     * Adapter for types 1001, 1002 and 1004 with item_candidate rows. It matches the 1003 adapter
     * except for the layout, the false thumbnail flag and the lack of unread badges.
     */
    private FirebaseRecyclerAdapter<User, CandidateViewHolder> createAdapter(Query query) {
        return new FirebaseRecyclerAdapter<User, CandidateViewHolder>(
                User.class,
                R.layout.item_candidate,
                CandidateViewHolder.class,
                query,
                getPageSize(),
                true
        ) {
            private List<WeakReference<CandidateViewHolder>> viewHolders = new ArrayList<>();

            @Override
            protected void onSyncChanged(boolean synced) {
                progressBar.setVisibility(synced ? View.GONE : View.VISIBLE);
            }

            @Override
            public CandidateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                CandidateViewHolder holder = super.onCreateViewHolder(parent, viewType);
                viewHolders.add(new WeakReference<>(holder));

                return holder;
            }

            @Override
            protected void populateViewHolder(CandidateViewHolder holder, User user, int pos) {
                String pushId = getRef(pos).getKey();
                holder.setThumbnail(FirebaseRefs.defaultThumbRef(pushId),
                        user.isFemale(), false);
                if (timeOffsetReady) {
                    holder.fetchPresenceStatus(pushId, serverTimeOffset);
                }
                holder.setCandidateName(user.getDisplayName());
                holder.setCandidateVhListener(CandidatesFragment.this);
                CurrentUserProfile profile = CurrentUserProfile.getInstance(null);
                if (profile != null && !pushId.equals(currentUserId)) {
                    holder.setActions(pushId, profile.isFullProfile());
                }
            }

            @Override
            public void onViewRecycled(CandidateViewHolder holder) {
                super.onViewRecycled(holder);
                holder.onRecycleViewHolder();
            }

            @Override
            public void cleanup() {
                super.cleanup();

                for (WeakReference<CandidateViewHolder> wrVH : viewHolders) {
                    CandidateViewHolder holder = wrVH.get();
                    if (holder != null) holder.destroyViewHolder();
                }
            }
        };
    }

    /**
     * Builds the query for a type: 1001 and 1002 filter users by the ordinal of MALE or FEMALE in
     * their gender child, 1004 keeps users whose code child is at least 1000.0, in ascending
     * order, and 1003 reads the current user's following list instead of all users.
     */
    private Query getQuery(int type) {
        DatabaseReference ref = FirebaseRefs.usersRef();
        Query query;
        switch (type) {
            case 1002:
                query = ref.orderByChild("gender").equalTo(User.Gender.FEMALE.ordinal());
                break;

            case 1001:
                query = ref.orderByChild("gender").equalTo(User.Gender.MALE.ordinal());
                break;

            case 1004:
                final double MinPopularity = 1000.0;
                query = ref.orderByChild("code").startAt(MinPopularity);
                break;

            case 1003:
                query = FirebaseRefs.followingRef(FirebaseRefs.currentUid());
                break;

            default:
                throw new RuntimeException("getQuery: type specified isn't allowed");
        }

        return query;
    }

}
