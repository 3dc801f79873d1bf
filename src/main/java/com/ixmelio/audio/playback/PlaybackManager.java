package com.ixmelio.audio.playback;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.ixmelio.R;
import com.ixmelio.audio.models.MusicProvider;
import com.ixmelio.util.LogTags;

/**
 * Turns the media session's transport controls into moves of the queue (MetadataLoader) and of the
 * player (QueueProvider), and publishes the playback state through PlaybackCallback. A media id
 * "<uid>|<key>" plays that user's tracks from that one, "<uid>|" from the first; the queue goes on
 * to the next track when one ends and stops after the last.
 */
public class PlaybackManager implements QueueProvider.Callback {

    private static final String TAG = LogTags.tag("PlaybackManager");

    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
            | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;

    public interface PlaybackCallback {
        void onPlaybackStart();

        void onPlaybackStop();

        void updateNotification();

        /** Publishes a new playback state. */
        void setPlaybackState(PlaybackStateCompat state);
    }

    private PlaybackCallback callback;
    private final Resources resources;
    private final MusicProvider musicProvider;
    private final MetadataLoader metadataLoader;
    private final QueueProvider player;

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPlayFromMediaId(final String mediaId, Bundle extras) {
            musicProvider.loadPlaylist(MusicProvider.getUserId(mediaId), new MusicProvider.LoadCallback() {
                @Override
                public void onResult(boolean result) {
                    metadataLoader.setQueue(mediaId);
                    play();
                }
            });
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (metadataLoader.skipTo(id)) {
                play();
            }
        }
    };

    public PlaybackManager(PlaybackCallback callback, Resources resources, MusicProvider musicProvider,
                           MetadataLoader metadataLoader, QueueProvider queueProvider) {
        this.callback = callback;
        this.resources = resources;
        this.musicProvider = musicProvider;
        this.metadataLoader = metadataLoader;
        this.player = queueProvider;
        player.setCallback(this);
    }

    public MediaSessionCompat.Callback getMediaSessionCallback() {
        return sessionCallback;
    }

    /** The player; it holds no track until the first play. */
    public QueueProvider getPlayer() {
        return player;
    }

    /** A null callback (the service is going away) also stops and releases the player. */
    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
        if (callback == null) {
            player.stop();
        }
    }

    public void pause() {
        if (player.isPlaying()) {
            // Stopped first: leaving the foreground would otherwise take the paused notification away.
            if (callback != null) {
                callback.onPlaybackStop();
            }
            player.pause();
        }
    }

    /** Publishes the player's state, or STATE_ERROR with this message when it is not null. */
    public void setError(String error) {
        if (callback == null) {
            return;
        }
        int state = error != null ? PlaybackStateCompat.STATE_ERROR : player.getState();
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(state, player.getPosition(), 1.0f);
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, error);
        }
        MediaSessionCompat.QueueItem item = metadataLoader.getCurrentItem();
        if (item != null) {
            builder.setActiveQueueItemId(item.getQueueId());
        }
        callback.setPlaybackState(builder.build());
        // No notification exists for the state the service starts in.
        if (state != PlaybackStateCompat.STATE_NONE) {
            callback.updateNotification();
        }
    }

    public void updatePlaybackState() {
        setError(null);
    }

    @Override
    public void onPlaybackStatusChanged() {
        updatePlaybackState();
    }

    @Override
    public void onCompletion() {
        skip(1);
    }

    @Override
    public void onError(String error) {
        Log.e(TAG, "playback failed: " + error);
        if (callback != null) {
            callback.onPlaybackStop();
        }
        setError(resources.getString(R.string.playback_error));
    }

    /** Plays the current item once MusicProvider holds its user's tracks; an empty queue stops. */
    private void play() {
        MediaSessionCompat.QueueItem item = metadataLoader.getCurrentItem();
        if (item == null) {
            stop();
            metadataLoader.updateMetadata();
            return;
        }
        final String mediaId = item.getDescription().getMediaId();
        if (musicProvider.isForCurrentUser(mediaId)) {
            start(mediaId);
        } else {
            musicProvider.loadPlaylist(MusicProvider.getUserId(mediaId), new MusicProvider.LoadCallback() {
                @Override
                public void onResult(boolean result) {
                    start(mediaId);
                }
            });
        }
    }

    private void start(String mediaId) {
        metadataLoader.updateMetadata();
        if (callback != null) {
            callback.onPlaybackStart();
        }
        player.play(mediaId);
    }

    private void skip(int amount) {
        if (metadataLoader.skip(amount)) {
            play();
        } else {
            stop();
        }
    }

    private void stop() {
        if (callback != null) {
            callback.onPlaybackStop();
        }
        player.stop();
    }
}
