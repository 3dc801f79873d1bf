/*
 * Shows the children of one media id, browsed from MusicService, in a ListView built in code.
 * setUserId or setMediaId stores the id and calls refresh, which does nothing until the id is set
 * and the host's browser is connected; otherwise it re-registers the controller callback and
 * subscribes again. The subscription callback replaces the adapter's contents, and the controller
 * callback only repaints the rows, each row working out in getView whether its track is playing.
 * The host activity is cast to MediaSessionProvider and MediaBrowserListener whenever they are
 * needed, so a host that lacks either makes the cast throw ClassCastException.
 */
package com.ixmelio.audio.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.ixmelio.audio.MediaSessionProvider;
import com.ixmelio.audio.models.MusicProvider;
import com.ixmelio.model.Member;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;

import java.util.List;

/**
 * Lists one user's tracks, browsed from MusicService through the host's MediaBrowserCompat; the
 * host implements MediaSessionProvider and MediaBrowserListener. The playing track is shown in
 * bold; a tap chooses a track, a long press shows its owner's profile. The toolbar title is the
 * owner's display name.
 */
public class MediaBrowserFragment extends Fragment {

    private static final String TAG = LogTags.tag("MediaBrowserFragment");

    /**
     * Implemented by the host activity; every call goes through listener(), which casts
     * getActivity().
     */
    public interface MediaBrowserListener {
        /** A track of the list was chosen. */
        void onMediaItemSelected(MediaBrowserCompat.MediaItem item);

        void setToolbarTitle(CharSequence title);

        void showProfile(String uid);
    }

    /**
     * The browse parent id that is subscribed; while null, refresh does nothing.
     */
    private String mediaId;
    private ArrayAdapter<MediaBrowserCompat.MediaItem> adapter;

    /**
     * Uses the adapter, so onCreateView must have run before children can be delivered.
     */
    private final MediaBrowserCompat.SubscriptionCallback subscription = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            // Each delivery replaces the whole list rather than merging it with what was shown.
            adapter.clear();
            adapter.addAll(children);
        }

        @Override
        public void onError(String parentId) {
            // On error the list keeps the items it already had.
            Log.e(TAG, "could not browse " + parentId);
        }
    };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Only repaints; which row is bold is worked out again in getView for the new
            // metadata.
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Given android.R.id.text1, super.getView fills text1 with the item's toString, which the
        // override then replaces with the title.
        adapter = new ArrayAdapter<MediaBrowserCompat.MediaItem>(getActivity(),
                android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                MediaBrowserCompat.MediaItem item = getItem(position);
                TextView title = (TextView) row.findViewById(android.R.id.text1);
                title.setText(item.getDescription().getTitle());
                // Checked for every row each time it is drawn, so the bold row follows playback
                // after notifyDataSetChanged.
                title.setTypeface(null, MusicProvider.isMediaPlaying(getActivity(), item) ? Typeface.BOLD : Typeface.NORMAL);
                ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription().getSubtitle());
                return row;
            }
        };
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener().onMediaItemSelected(adapter.getItem(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The owner is read from the item's media id; returning true consumes the press so
                // no click follows it.
                listener().showProfile(MusicProvider.getUserId(adapter.getItem(position).getMediaId()));
                return true;
            }
        });
        return list;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The controller is null if the host never connected, hence the check; refresh registers
        // the callback again.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
    }

    /** Lists this user's tracks (the browse root "<uid>|") and shows the user's name as title. */
    public void setUserId(String userId) {
        // buildMediaId(userId, "") gives the user's root id; it is stored before the asynchronous
        // read so refresh can use it at once.
        mediaId = MusicProvider.buildMediaId(userId, "");
        FirebaseRefs.usersRef().child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Member member = snapshot.getValue(Member.class);
                // The fragment may no longer be attached when the read returns, and then the title
                // is skipped; a missing user sets a null title.
                if (getActivity() != null) {
                    listener().setToolbarTitle(member == null ? null : member.getDisplayName());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(TAG, "could not read the user: " + error.getMessage());
            }
        });
        // The list is requested now; the title arrives later, when the read completes.
        refresh();
    }

    public int getTrackCount() {
        // Needs onCreateView to have run, since the adapter is created there.
        return adapter.getCount();
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
        refresh();
    }

    /** Loads the list again once the host's browser is connected; the host calls this on connecting. */
    public void refresh() {
        MediaBrowserCompat browser = ((MediaSessionProvider) getActivity()).getMediaSession();
        // Returns early before the id is set or while the browser is absent or disconnected.
        if (mediaId == null || browser == null || !browser.isConnected()) {
            return;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        // Unregistering first keeps repeated refresh calls from leaving the callback registered
        // more than once.
        controller.unregisterCallback(controllerCallback);
        controller.registerCallback(controllerCallback);
        // Unsubscribing first replaces any earlier subscription on the same id, so the children
        // are loaded again through the current callback.
        browser.unsubscribe(mediaId);
        browser.subscribe(mediaId, subscription);
    }

    private MediaBrowserListener listener() {
        return (MediaBrowserListener) getActivity();
    }
}
