/*
 * Loads one user's tracks from the Firebase database into a map keyed by track id, and serves them
 * to the media browser and the player as browsable items or metadata. loadPlaylist registers a
 * value listener that removes itself once data arrives, which makes each load a single fetch. A
 * new load replaces any fetch still in flight and folds that fetch's waiting callback into its
 * own. The read methods share state, currentUserId and tracks with the loads. Media ids join user
 * and track as "user|track", and the static helpers split them.
 */
package com.ixmelio.audio.models;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ixmelio.R;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MusicProvider {

    private static final String TAG = LogTags.tag("MusicProvider");

    /**
     * Keyed by the track part of each media id. It is cleared and refilled only when a fetch
     * returns at least one child.
     */
    private final ConcurrentMap<String, MediaItem> tracks;
    private Resources resources;
    private DatabaseReference playlistReference;
    private ValueEventListener listener;
    // answers the callers waiting for the fetch that listener waits for
    private LoadCallback pendingCallback;
    private String currentUserId;

    /**
     * Volatile so a write from the database callbacks is seen by readers on any thread.
     */
    private volatile LoadState state = LoadState.NON_INITIALIZED;

    public MusicProvider(Resources resources) {
        this.resources = resources;
        this.tracks = new ConcurrentHashMap<>();
    }

    // true when the tracks of this user are already loaded; never true for the signed-in user
    public boolean isInitializedForUser(String userId) {
        return userId.equals(currentUserId) && state == LoadState.INITIALIZED &&
                !userId.equals(FirebaseRefs.currentUid());
    }

    /**
     * Wraps every stored track as a playable browser item whatever the state. The order follows
     * the map and is not fixed.
     */
    public List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>(tracks.size());
        for (MediaItem item : tracks.values()) {
            MediaBrowserCompat.MediaItem browserItem = new MediaBrowserCompat.MediaItem(
                    item.metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
            result.add(browserItem);
        }
        return result;
    }

    public MediaMetadataCompat getMetadata(String mediaId) {
        // Keys are bare track ids, so a full "user|track" id finds nothing and gives null.
        return tracks.containsKey(mediaId) ? tracks.get(mediaId).metadata : null;
    }

    public Iterable<MediaMetadataCompat> getMetadataList(boolean shuffled) {
        List<MediaMetadataCompat> result;
        // Returns an empty list unless the last load left state INITIALIZED; otherwise it returns
        // a fresh copy, shuffled in place when asked.
        if (state != LoadState.INITIALIZED) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<>(tracks.size());
            for (MediaItem item : tracks.values()) {
                result.add(item.metadata);
            }
            if (shuffled) {
                Collections.shuffle(result);
            }
        }
        return result;
    }

    public void loadPlaylist(final String userId, final LoadCallback callback) {
        if (isInitializedForUser(userId)) {
            Log.d(TAG, "MusicProvider is initialized and same user id; just return.");
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            // While the fetch runs, readers see INITIALIZING, so getMetadataList returns nothing
            // until the fetch ends.
            state = LoadState.INITIALIZING;

            // The old listener was registered on the old reference, so this must run before
            // playlistReference is reassigned. Its callers are answered by this fetch: with its
            // result for the same user, with no tracks for another.
            final LoadCallback replaced = listener != null ? pendingCallback : null;
            final boolean sameUser = listener != null && userId.equals(playlistReference.getKey());
            if (listener != null) {
                playlistReference.removeEventListener(listener);
                listener = null;
            }

            // Stored as pendingCallback so a later load can answer these callers too. For example,
            // with a fetch for A pending, loading A again passes A's result to both sets of
            // callers, while loading B gives the old callers false.
            final LoadCallback answer = pendingCallback = new LoadCallback() {
                @Override
                public void onResult(boolean result) {
                    if (replaced != null) replaced.onResult(result && sameUser);
                    if (callback != null) callback.onResult(result);
                }
            };
            playlistReference = FirebaseRefs.tracksRef(userId);
            listener = playlistReference.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    Log.d(TAG, "new playlist loaded. has children? " + snapshot.hasChildren());
                    // Detaching here turns the persistent value listener into a single read, so
                    // later edits in the database do not reload the tracks.
                    playlistReference.removeEventListener(this);
                    listener = null;
                    boolean result = false;
                    if (snapshot.hasChildren()) {
                        // Must be set before buildMetadata, which builds each media id from
                        // currentUserId. For example, user u1 and key t9 give "u1|t9", stored
                        // under "t9".
                        currentUserId = userId;
                        tracks.clear();
                        for (DataSnapshot trackSnapshot : snapshot.getChildren()) {
                            Track track = trackSnapshot.getValue(Track.class);
                            MediaMetadataCompat metadata = buildMetadata(track, trackSnapshot.getKey());
                            String musicId = getMusicId(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
                            tracks.put(musicId, new MediaItem(musicId, metadata));
                        }
                        result = true;
                    }
                    // An empty snapshot keeps the previous tracks and currentUserId. For example,
                    // after user A's 3 tracks, an empty fetch for B answers false but leaves state
                    // INITIALIZED, still holding A's tracks.
                    state = !result && tracks.size() <= 0 ?
                        LoadState.NON_INITIALIZED: LoadState.INITIALIZED;
                    answer.onResult(result);
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Log.e(TAG, "unable to fetch new playlist: " + error.getMessage());
                    // A failed fetch keeps whatever tracks were loaded before, and state is
                    // INITIALIZED if any remain.
                    state = tracks.size() > 0 ? LoadState.INITIALIZED : LoadState.NON_INITIALIZED;
                    answer.onResult(false);
                }
            });
        }
    }

    public interface LoadCallback {
        void onResult(boolean result);
    }

    public void removeListener() {
        // Detaches a fetch still in flight so its callbacks no longer arrive. It does nothing once
        // the fetch has answered and cleared listener.
        if (listener != null) {
            playlistReference.removeEventListener(listener);
        }
    }
    
    public boolean isForCurrentUser(String mediaId) {
        return currentUserId != null && currentUserId.equals(getUserId(mediaId));
    }

    /**
     * mediaId format: mdeiaID = <userid>|<track_id>
     */
    public static String getMusicId(String mediaId) {
        // Splits at the first "|". For example, "u1|t9" gives "t9", "u1|" gives an empty string,
        // and an id without "|" gives null.
        int pos = mediaId.indexOf("|");
        return pos >= 0 ? mediaId.substring(pos+1) : null;
    }

    public static String getUserId(String mediaId) {
        // Counterpart of getMusicId: "u1|t9" gives "u1", and an id with no "|" gives null.
        int pos = mediaId.indexOf("|");
        return pos >= 0 ? mediaId.substring(0, pos) : null;
    }

    public static boolean isMediaPlaying(Context context, MediaBrowserCompat.MediaItem mediaItem) {
        // The context must be an Activity, because it is cast to one to find its media controller.
        // The method returns false when there is no controller or no current metadata.
        MediaControllerCompat controllerCompat = MediaControllerCompat.getMediaController(((Activity) context));
        if (controllerCompat == null || controllerCompat.getMetadata() == null) {
            return false;
        }

        String currentMediaId = controllerCompat.getMetadata().getDescription().getMediaId();
        String itemMediaId = mediaItem.getDescription().getMediaId();
        return currentMediaId != null && TextUtils.equals(currentMediaId, itemMediaId);
    }

    public static String buildMediaId(String userid, String trackId) {
        return userid + "|" + trackId;
    }

    /**
     * An empty or missing title or artist falls back to a string resource. The track's source is
     * kept under the custom "__SOURCE__" key.
     */
    private MediaMetadataCompat buildMetadata(Track track, String musicId) {
        String mediaId = buildMediaId(currentUserId, musicId);
        String title = track.getTitle();
        String artist = track.getArtist();

        if (title == null || title.equals("")) {
            title = resources.getString(R.string.default_track_title);
        }
        if (artist == null || artist.equals("")) {
            artist = resources.getString(R.string.default_track_artist);
        }

        return new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
            .putString("__SOURCE__", track.getSource())
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
            .build();
    }

    /**
     * NON_INITIALIZED before any load that left tracks, INITIALIZING while a fetch is pending, and
     * INITIALIZED once tracks are held.
     */
    enum LoadState {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }

}
