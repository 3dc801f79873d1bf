/*
 * Plays one media id at a time through a new MediaPlayer per track, streaming from the
 * "__SOURCE__" value of the metadata MusicProvider holds for it. play resumes the same paused
 * track, or else releases the old player and prepares a new one asynchronously, staying in
 * STATE_BUFFERING until onPrepared starts it. State changes go through setState so the Callback
 * hears them, while setup and MediaPlayer errors go through fail, which releases the player and
 * reports a message instead. The noisy receiver is registered by play and unregistered by pause,
 * stop and fail.
 */
package com.ixmelio.audio.playback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.ixmelio.audio.models.MusicProvider;
import com.ixmelio.audio.services.MusicService;

/**
 * The player of MusicService: streams one track at a time through MediaPlayer from the
 * "__SOURCE__" URL that MusicProvider holds for its media id. While playing it watches for audio
 * becoming noisy (headphones unplugged) and then asks MusicService to pause with the
 * "com.ixmelio.ACTION_CMD" command.
 */
public class QueueProvider implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    interface Callback {
        void onPlaybackStatusChanged();

        void onCompletion();

        void onError(String error);
    }

    private final Context context;
    private final MusicProvider musicProvider;
    private Callback callback;
    private MediaPlayer player;
    private String mediaId;
    /**
     * Starts as STATE_NONE, the one state for which PlaybackManager.setError publishes no
     * notification update.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    /**
     * Keeps registering and unregistering to once each, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean noisyRegistered;

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.startService(new Intent(context, MusicService.class)
                    .setAction("com.ixmelio.ACTION_CMD").putExtra("CMD_NAME", "CMD_PAUSE"));
        }
    };

    public QueueProvider(Context context, MusicProvider musicProvider) {
        this.context = context.getApplicationContext();
        this.musicProvider = musicProvider;
        // Lets the player screen reach this instance through a weak reference and stop it when it
        // is paused.
        MusicPlayerHelper.setPlayer(this);
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** True while a track plays or is being prepared to play. */
    public boolean isPlaying() {
        return state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING;
    }

    int getState() {
        return state;
    }

    long getPosition() {
        // While the track is still preparing, the position is reported as 0 without asking
        // MediaPlayer.
        return player != null && !isPreparing() ? player.getCurrentPosition() : 0;
    }

    /** Resumes the paused track with this id, or starts streaming the track from its beginning. */
    void play(String mediaId) {
        setNoisyReceiver(true);
        // A track paused during preparation has no player left, so it falls through here and is
        // prepared again from its start.
        if (player != null && mediaId.equals(this.mediaId) && state == PlaybackStateCompat.STATE_PAUSED) {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
            return;
        }
        // Releasing first means an earlier track's stream never keeps playing beside the new one.
        releasePlayer();
        this.mediaId = mediaId;
        MediaMetadataCompat metadata = musicProvider.getMetadata(MusicProvider.getMusicId(mediaId));
        String source = metadata == null ? null : metadata.getString("__SOURCE__");
        try {
            // Thrown into the catch so a missing source takes the same fail path as a
            // setDataSource error.
            if (source == null) {
                throw new IllegalStateException("no source for " + mediaId);
            }
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Holds the CPU awake while streaming with the screen off.
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setDataSource(source);
            player.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    /** A track still being prepared is let go, and played again from its beginning on resume. */
    void pause() {
        setNoisyReceiver(false);
        if (isPreparing()) {
            // MediaPlayer does not accept pause while preparing, so the player is dropped and the
            // next play rebuilds it.
            releasePlayer();
        } else if (player != null) {
            player.pause();
        }
        setState(PlaybackStateCompat.STATE_PAUSED);
    }

    public void stop() {
        setNoisyReceiver(false);
        releasePlayer();
        setState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The state is left as it is; PlaybackManager reacts by skipping to the next item or
        // stopping.
        if (callback != null) {
            callback.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private boolean isPreparing() {
        return state == PlaybackStateCompat.STATE_BUFFERING;
    }

    private void fail(String error) {
        setNoisyReceiver(false);
        releasePlayer();
        // Set directly rather than through setState, so the callback hears only onError, which
        // publishes STATE_ERROR with its message.
        state = PlaybackStateCompat.STATE_ERROR;
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void setState(int state) {
        this.state = state;
        if (callback != null) {
            callback.onPlaybackStatusChanged();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNoisyReceiver(boolean register) {
        if (register && !noisyRegistered) {
            context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } else if (!register && noisyRegistered) {
            context.unregisterReceiver(noisyReceiver);
        }
        noisyRegistered = register;
    }
}
