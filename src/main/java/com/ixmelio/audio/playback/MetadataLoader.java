package com.ixmelio.audio.playback;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.ixmelio.audio.models.MusicProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The play queue, built from the tracks that MusicProvider holds, and its current item. It
 * reports to its Callback the new queue, each move of the current index, and the current item's
 * metadata (an error when there is none). Nothing is reported before the first setQueue.
 */
public class MetadataLoader {

    public interface Callback {
        void onMetadataLoaded(MediaMetadataCompat metadata);

        void onMetadataError();

        /** The index of the current item in the queue changed. */
        void onQueueIndexChanged(int index);

        void onQueueLoaded(List<MediaSessionCompat.QueueItem> queue);
    }

    private final MusicProvider musicProvider;
    private final Callback callback;
    private List<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
    private int index;

    public MetadataLoader(MusicProvider musicProvider, Callback callback) {
        this.musicProvider = musicProvider;
        this.callback = callback;
    }

    /**
     * Queues the tracks held for the user of this media id (none when MusicProvider holds another
     * user's); the one with this media id is current, the first one for "<uid>|".
     */
    void setQueue(String mediaId) {
        List<MediaSessionCompat.QueueItem> items = new ArrayList<>();
        index = 0;
        Iterable<MediaMetadataCompat> tracks = musicProvider.isForCurrentUser(mediaId)
                ? musicProvider.getMetadataList(false) : new ArrayList<MediaMetadataCompat>();
        for (MediaMetadataCompat metadata : tracks) {
            if (mediaId.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))) {
                index = items.size();
            }
            items.add(new MediaSessionCompat.QueueItem(metadata.getDescription(), items.size()));
        }
        queue = items;
        callback.onQueueLoaded(queue);
        callback.onQueueIndexChanged(index);
    }

    MediaSessionCompat.QueueItem getCurrentItem() {
        return index < queue.size() ? queue.get(index) : null;
    }

    /** Moves by amount; before the first item means the first, past the last one fails. */
    boolean skip(int amount) {
        int next = Math.max(index + amount, 0);
        if (next >= queue.size()) {
            return false;
        }
        index = next;
        callback.onQueueIndexChanged(index);
        return true;
    }

    boolean skipTo(long queueId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getQueueId() == queueId) {
                index = i;
                callback.onQueueIndexChanged(index);
                return true;
            }
        }
        return false;
    }

    void updateMetadata() {
        MediaSessionCompat.QueueItem item = getCurrentItem();
        MediaMetadataCompat metadata = item == null ? null
                : musicProvider.getMetadata(MusicProvider.getMusicId(item.getDescription().getMediaId()));
        if (metadata == null) {
            callback.onMetadataError();
        } else {
            callback.onMetadataLoaded(metadata);
        }
    }
}
