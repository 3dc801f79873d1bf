/*
 * Binds one candidate row in a RecyclerView: name, thumbnail, new-picture badge, live presence
 * bubble and an expandable action menu. The adapter fills it through the setters, attaches a
 * CandidateVhListener for clicks, and calls onRecycleViewHolder before reuse and destroyViewHolder
 * at teardown. Opening the menu lazily subscribes to the friend and follow records in the realtime
 * database, whose callbacks choose each button's icon and ACTION tag. Clicks are turned into
 * adapter positions and ACTION values and passed to the listener, so the holder never performs
 * actions itself.
 */
package com.ixmelio.viewholders;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixmelio.R;
import com.ixmelio.data.presence.LastSeenPresence;
import com.ixmelio.data.presence.Presence;
import com.ixmelio.data.request.FriendRequest;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.ImageLoader;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class CandidateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    private static final String TAG = "RankMeTag";
    /**
     * Shared by every instance and loaded once from the first holder's context, then reused for
     * all later rows.
     */
    private static Drawable sManPlaceholder,
            sWomanPlaceholder;

    /**
     * Localized word for yesterday, handed to the last-seen formatter so relative dates read in
     * the app's language.
     */
    private String yesterday;
    @BindView(R.id.pic_candidate_name)
    TextView mCandidateName;
    @BindView(R.id.pic_candidate_photo)
    ImageView mCandidatePic;
    /**
     * This view is bound as optional, so it may be null in layouts that lack it; onClick checks
     * for that.
     */
    @BindView(R.id.candidate_num_pics)
    TextView mFollowingNewPicNotify;
    @BindView(R.id.onlineIndicator)
    View onlineView;
    @BindView(R.id.onlineText)
    TextView onlineText;
    @BindView(R.id.action_menu)
    ImageView mActionMenu;
    @BindView(R.id.action_layout)
    LinearLayout actionLayout;
    @BindView(R.id.action_befriend)
    ImageView befriend;
    @BindView(R.id.action_follow)
    ImageView follow;
    @BindView(R.id.action_soundtrack)
    ImageView soundTrack;
    private CandidateVhListener mListener;
    /**
     * Each listener is paired with the reference it is attached to; a non-null listener marks a
     * live subscription that must be removed through that same reference.
     */
    private ValueEventListener friendListener,
            followListener,
            presenceListener;
    private DatabaseReference friendRef,
            followRef,
            presenceRef;
    /**
     * Set by setActions and used as the other party's key when the menu opens; isCandidate decides
     * whether the friendship status is fetched at all.
     */
    private String uid;
    private boolean isCandidate;
    private Unbinder mUnbinder;

    public CandidateViewHolder(View itemView)
    {
        super(itemView);
        mUnbinder = ButterKnife.bind(this, itemView);
        soundTrack.setOnClickListener(this);
        // The sound button's action is fixed here, while the befriend and follow tags are assigned
        // later by the database callbacks.
        soundTrack.setTag(ACTION.SOUND);
        befriend.setOnClickListener(this);
        follow.setOnClickListener(this);
        itemView.setOnClickListener(this);
        if (sManPlaceholder == null || sWomanPlaceholder == null)
        {
            sManPlaceholder = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_male_user);
            sWomanPlaceholder = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_female_user);
        }
        Resources res = itemView.getResources();
        yesterday = res.getString(R.string.date_header_yesterday);
    }

    @Override
    public void onClick(View v)
    {
        int pos = getAdapterPosition();
        // A click can arrive after the row was removed or while the layout is pending; NO_POSITION
        // is dropped so the listener never receives -1.
        if (mListener == null || pos == RecyclerView.NO_POSITION) return;
        if (v == itemView)
        {
            // Opening the row hides the new-picture badge at once, without waiting for the data to
            // change.
            if (mFollowingNewPicNotify != null && mFollowingNewPicNotify.getVisibility() == View.VISIBLE)
                mFollowingNewPicNotify.setVisibility(View.GONE);
            mListener.onCandidateSelected(pos);
        }
        else if (v == mActionMenu)
        {
            // The tag is set to CLOSED in setActions and onRecycleViewHolder, so the cast always
            // sees one of the two menu states.
            ACTION_MENU_STATE state = (ACTION_MENU_STATE) v.getTag();
            if (state == ACTION_MENU_STATE.CLOSED)
            {
                mActionMenu.setImageResource(R.drawable.ic_close_24dp);
                mActionMenu.setTag(ACTION_MENU_STATE.OPEN);
                actionLayout.setVisibility(View.VISIBLE);
                String userUid = FirebaseRefs.currentUid();
                // Subscribes only for candidates and only once per binding; closing the menu keeps
                // the listener, so reopening reuses the live result instead of querying again.
                if (isCandidate && friendListener == null)
                {
                    Log.d(TAG, "fetching friendship status");
                    friendRef = FirebaseRefs.friendRef(userUid, uid);
                    friendListener = friendRef.addValueEventListener(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            if (dataSnapshot.exists())
                            {
                                int status = dataSnapshot.getValue(FriendRequest.class).getType();
                                // Maps the stored type: 1001 shows the unfriend icon, 1002 the
                                // accept icon, 1003 the cancel-request icon; any other value
                                // leaves the previous icon and tag in place.
                                switch (status)
                                {
                                    case 1001:
                                        befriend.setImageResource(R.drawable.ic_unfriend_24dp);
                                        befriend.setTag(ACTION.UNFRIEND);
                                        break;
                                    case 1002:
                                        befriend.setImageResource(R.drawable.ic_befriend_24dp);
                                        befriend.setTag(ACTION.ACCEPT_FRIEND);
                                        break;
                                    case 1003:
                                        befriend.setImageResource(R.drawable.ic_cancel_request);
                                        befriend.setTag(ACTION.CANCEL_FRIEND_REQ);
                                        break;
                                }
                            }
                            else
                            {
                                // No friend record at all means no relation yet, so the plain
                                // befriend action is offered.
                                befriend.setImageResource(R.drawable.ic_befriend_24dp);
                                befriend.setTag(ACTION.BEFRIEND);
                            }
                            // The button becomes visible only after the first answer, so it is
                            // never shown without a valid ACTION tag.
                            befriend.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                            // Clearing both fields lets the next menu opening try to subscribe
                            // again.
                            friendListener = null;
                            friendRef = null;
                            Log.e(TAG, "unable to fetch befriend status:"+databaseError.getMessage());
                        }
                    });
                }
                if (followListener == null)
                {
                    Log.d(TAG, "fetching follow status");
                    // The follow state is read for every row, candidate or not, as the child keyed
                    // by this row's uid under the current user's following list.
                    followRef = FirebaseRefs.followingListRef(userUid).child(uid);
                    followListener = followRef.addValueEventListener(new ValueEventListener()
                    {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot)
                        {
                            // Presence of the child alone means following; its value is not read.
                            boolean isFollowing = dataSnapshot.exists();
                            if (isFollowing)
                            {
                                follow.setImageResource(R.drawable.ic_done_white_24dp);
                                follow.setTag(ACTION.UNFOLLOW);
                            }
                            else
                            {
                                follow.setImageResource(R.drawable.ic_directions_run_white_24dp);
                                follow.setTag(ACTION.FOLLOW);
                            }
                            follow.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError)
                        {
                            followListener = null;
                            followRef = null;
                            Log.e(TAG, "unable to fetch following status:"+databaseError.getMessage());
                        }
                    });
                }
            }
            else // state == ACTION_MENU_STATE.OPEN
            {
                // Closing only hides the buttons and restores the menu icon; the subscriptions
                // stay active until recycle or destroy.
                actionLayout.setVisibility(View.GONE);
                mActionMenu.setTag(ACTION_MENU_STATE.CLOSED);
                mActionMenu.setImageResource(R.drawable.ic_dashboard_white_24dp);
            }
        }
        else // belongs to action buttons
        {
            // Remaining clicks come from the three action buttons, whose tags hold the ACTION last
            // chosen by a callback or fixed in the constructor.
            ACTION action = (ACTION) v.getTag();
            mListener.onCandidateAction(pos, action);
        }
    }

    /**
     * Must be called on bind before the menu can be used: it stores the target uid and enables the
     * menu button, which onRecycleViewHolder disables again.
     */
    public void setActions(String uid, boolean isCandidate)
    {
        this.uid = uid;
        this.isCandidate = isCandidate;
        mActionMenu.setTag(ACTION_MENU_STATE.CLOSED);
        mActionMenu.setOnClickListener(this);
        mActionMenu.setVisibility(View.VISIBLE);
    }

    public void setCandidateName(String name)
    {
        mCandidateName.setText(name);
    }

    /**
     * The placeholder follows the gender flag; isCrop uses the loader's default caching, otherwise
     * disk caching is turned off for this image.
     */
    public void setThumbnail(StorageReference thumbnail, boolean isFemale, boolean isCrop)
    {
        Drawable placeholder = (isFemale) ? sWomanPlaceholder : sManPlaceholder;
        if (isCrop)
            ImageLoader.load(thumbnail, mCandidatePic, placeholder);
        else ImageLoader.load(thumbnail, mCandidatePic, placeholder, DiskCacheStrategy.NONE);
    }

    /**
     * Subscribes to the given user's presence node for as long as the holder is bound; the offset
     * is passed to the last-seen formatter to shift the stored time.
     */
    public void fetchPresenceStatus(String uid, final double timeOffset)
    {
        presenceRef = FirebaseRefs.presenceRef(uid);
        presenceListener = presenceRef.addValueEventListener(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // A missing node leaves the bubble and text as they were, which after a recycle
                // means hidden.
                if(dataSnapshot.exists())
                {
                    // The same snapshot is read twice: as Presence for the online flag and, when
                    // offline, as LastSeenPresence for the last-seen text.
                    Presence presence = dataSnapshot.getValue(Presence.class);
                    if(presence.isOnline())
                    {
                        onlineView.setBackgroundResource(R.drawable.ic_candidate_bubble_online);
                        onlineText.setText("");
                    }
                    else
                    {
                        onlineView.setBackgroundResource(R.drawable.ic_candidate_bubble_offline);
                        LastSeenPresence trulyLastSeen = dataSnapshot.getValue(LastSeenPresence.class);
                        String lastSeen = trulyLastSeen.getLastSeen(yesterday, timeOffset);
                        onlineText.setText(lastSeen);
                    }
                    onlineView.setVisibility(View.VISIBLE);
                    onlineText.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                Log.e(TAG, "unable to fetch presence status: "+databaseError.getMessage());
            }
        });
    }

    public void setNumPics(String numPics)
    {
        // A null count hides the badge; any other string, even empty, shows it as given.
        if (numPics != null)
        {
            mFollowingNewPicNotify.setVisibility(View.VISIBLE);
            mFollowingNewPicNotify.setText(numPics);
        }
        else
        {
            mFollowingNewPicNotify.setVisibility(View.GONE);
        }
    }

    public void setCandidateVhListener(CandidateVhListener listener)
    {
        mListener = listener;
    }

    /**
     * Returns the row to its unbound state before reuse: menu closed and disabled, action buttons
     * hidden and every subscription removed, so late callbacks for the previous user cannot change
     * the new row.
     */
    public void onRecycleViewHolder()
    {
        uid = null;
        isCandidate = false;
        mActionMenu.setOnClickListener(null);
        mActionMenu.setVisibility(View.GONE);
        mActionMenu.setTag(ACTION_MENU_STATE.CLOSED);
        mActionMenu.setImageResource(R.drawable.ic_dashboard_white_24dp);
        actionLayout.setVisibility(View.GONE);
        befriend.setVisibility(View.GONE);
        follow.setVisibility(View.GONE);
        if (friendListener != null)
        {
            friendRef.removeEventListener(friendListener);
            friendListener = null;
        }
        if (followListener != null)
        {
            followRef.removeEventListener(followListener);
            followListener = null;
        }
        if (presenceListener != null)
        {
            presenceRef.removeEventListener(presenceListener);
            presenceListener = null;
            // The presence views are hidden only when a subscription existed, since only then
            // could they have been shown.
            onlineText.setVisibility(View.GONE);
            onlineView.setVisibility(View.GONE);
        }
    }

    private enum ACTION_MENU_STATE
    {
        OPEN,
        CLOSED
    }

    /**
     * Values passed to onCandidateAction; the adapter decides what each one does.
     */
    public enum ACTION
    {
        BEFRIEND,
        CANCEL_FRIEND_REQ,
        UNFRIEND,
        ACCEPT_FRIEND,
        FOLLOW,
        UNFOLLOW,
        SOUND
    }

    /**
     * Final teardown: drops the listener, detaches all click handlers and database subscriptions,
     * then unbinds the views. After this the bound view fields are null, so no other method of the
     * holder may be called, and the unbinder refuses a second unbind.
     */
    public void destroyViewHolder()
    {
        setCandidateVhListener(null);
        itemView.setOnClickListener(null);
        mActionMenu.setOnClickListener(null);
        follow.setOnClickListener(null);
        befriend.setOnClickListener(null);
        soundTrack.setOnClickListener(null);
        if (friendListener != null)
            friendRef.removeEventListener(friendListener);
        if (followListener != null)
            followRef.removeEventListener(followListener);
        if (presenceListener != null)
        {
            presenceRef.removeEventListener(presenceListener);
            onlineText.setVisibility(View.GONE);
            onlineView.setVisibility(View.GONE);
        }
        mUnbinder.unbind();
    }

    /**
     * Callbacks receive adapter positions, already checked against NO_POSITION.
     */
    public interface CandidateVhListener
    {
        void onCandidateSelected(int pos);

        void onCandidateAction(int pos, ACTION action);
    }
}
