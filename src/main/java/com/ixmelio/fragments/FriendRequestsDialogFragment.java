/*
 * Lists the current user's incoming friend requests as a paged list in a dialog. Swiping right
 * sends an acceptance, swiping left unfriends the sender, and a tap reports the sender to the host
 * through FriendsListener. onCreateView finds the list and progress bar, then onActivityCreated
 * builds the layout manager, the Firebase adapter, the endless scroll listener and the swipe
 * helper, in that order. The adapter's sync state drives the progress bar, and its first load
 * shows an indefinite snackbar when nothing is pending. onDestroy removes the scroll listeners and
 * releases the adapter and its view holders.
 */
package com.ixmelio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import co.dift.ui.SwipeToAction;
import com.ixmelio.R;
import com.ixmelio.firebase.FirebaseRecyclerAdapter;
import com.ixmelio.model.User;
import com.ixmelio.data.request.FriendMessageRequest;
import com.ixmelio.util.EndlessScrollListener;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.MessageSender;
import com.ixmelio.viewholders.FriendRequestViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FriendRequestsDialogFragment extends DialogFragment {

    private RecyclerView recyclerView;
    private SwipeToAction swipeHelper;
    private EndlessScrollListener scrollListener;
    private FirebaseRecyclerAdapter<FriendMessageRequest, FriendRequestViewHolder> adapter;
    private ProgressBar progressBar;
    /**
     * Key of the signed-in user, read from the arguments. It selects the request list and is
     * passed to both swipe actions.
     */
    private String currentUserId;
    /**
     * The host must implement FriendsDialogFragment.FriendsListener, or onAttach throws on the cast.
     */
    private FriendsDialogFragment.FriendsListener listener;

    public static FriendRequestsDialogFragment newInstance(String currentUserId) {
        FriendRequestsDialogFragment fragment = new FriendRequestsDialogFragment();
        Bundle args = new Bundle();
        args.putString("argument_current_userid", currentUserId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which happens after onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme);

        setCancelable(true);

        Bundle args = getArguments();
        currentUserId = args.getString("argument_current_userid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_friend_requests, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.requestList);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // recyclerView is set in onCreateView, and adapter in onActivityCreated.
        recyclerView.clearOnScrollListeners();
        // The adapter is created only in onActivityCreated, so it can still be null if the
        // fragment is destroyed before that.
        if (adapter != null) adapter.cleanup();
        swipeHelper = null;
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (FriendsDialogFragment.FriendsListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            // Dismisses the notification with id 5000 once the list is first shown.
            NotificationManagerCompat.from(getActivity()).cancel(5000);
        }
        // The list is set up for every new instance, a restored one included.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // Loads pages of 20 requests from friendRequestsQuery for this user. Each row's database
        // key is used as the sender's friend id.
        adapter = new FirebaseRecyclerAdapter<FriendMessageRequest, FriendRequestViewHolder>(
                FriendMessageRequest.class,
                R.layout.item_friend_request,
                FriendRequestViewHolder.class,
                FirebaseRefs.friendRequestsQuery(currentUserId),
                20,
                true) {
            private List<WeakReference<FriendRequestViewHolder>> viewHolders = new ArrayList<>();
            // Only the first data delivery decides whether to show the empty-list snackbar. Later
            // changes, such as the last request being handled, never show it.
            private boolean firstLoad = true;

            @Override
            protected void onSyncChanged(boolean synced) {
                progressBar.setVisibility(synced ? View.GONE : View.VISIBLE);
            }

            @Override
            protected void onDataChanged() {
                super.onDataChanged();
                if (firstLoad) {
                    firstLoad = false;
                    // A count below 1 means the first delivery came back empty.
                    if (getItemCount() < 1) {
                        View view = getView();
                        Snackbar.make(view, getString(R.string.no_requests), Snackbar.LENGTH_INDEFINITE)
                                .show();
                    }
                }
            }

            @Override
            public FriendRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                FriendRequestViewHolder holder = super.onCreateViewHolder(parent, viewType);
                viewHolders.add(new WeakReference<>(holder));

                return holder;
            }

            @Override
            protected void populateViewHolder(FriendRequestViewHolder holder, FriendMessageRequest request, int pos) {
                String pushId = getRef(pos).getKey();
                holder.setAvatar(FirebaseRefs.defaultThumbRef(pushId));
                // The key is copied into the request because the swipe and click callbacks receive
                // only the request object, through holder.data.
                request.setFriendId(pushId);
                holder.data = request;
                holder.setReqMsg(request.getName(), request.getMsg());
            }

            @Override
            public void cleanup() {
                super.cleanup();

                for (WeakReference<FriendRequestViewHolder> wrVH : viewHolders) {
                    FriendRequestViewHolder holder = wrVH.get();
                    if (holder != null) holder.onDestroyViewHolder();
                }
            }
        };

        // Whenever the scroll listener reports that more is needed, the adapter fetches its next
        // page of 20.
        scrollListener  = new EndlessScrollListener(layoutManager, 2,
                true, false) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                adapter.loadMore();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        recyclerView.setAdapter(adapter);

        // Both swipe handlers send their message right away and return false to the helper.
        swipeHelper = new SwipeToAction(recyclerView,
                new SwipeToAction.SwipeListener<FriendMessageRequest>() {
                    @Override
                    public boolean swipeLeft(FriendMessageRequest item) {
                        MessageSender.unfriend(currentUserId, item.getFriendId());
                        return false;
                    }

                    @Override
                    public boolean swipeRight(FriendMessageRequest item) {
                        MessageSender.acceptFriendship(item.getFriendId(), currentUserId);
                        return false;
                    }

                    @Override
                    public void onClick(FriendMessageRequest item) {
                        // This callback only notifies the host. The accept message itself is
                        // sent from swipeRight().
                        acceptRequest(item);
                    }

                    @Override
                    public void onLongClick(FriendMessageRequest item) {

                    }
                });
    }


    /**
     * Builds a User from the request's name alone and hands it to the host with the sender's id.
     * No database write happens here.
     */
    private void acceptRequest(FriendMessageRequest item) {
        User friend = new User(item.getName(), User.Gender.MALE);
        listener.onFriendAccepted(item.getFriendId(), friend);
    }
}
