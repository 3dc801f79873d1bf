package com.ixmelio.audio.playback;

import android.support.v4.media.session.PlaybackStateCompat;

import java.lang.ref.WeakReference;

/**
 * Lets the music player screen free MusicService's player when the screen closes while playback
 * is paused, so that a paused stream is not held until the service stops.
 */
public class MusicPlayerHelper {

    private static WeakReference<QueueProvider> player = new WeakReference<>(null);

    static void setPlayer(QueueProvider queueProvider) {
        player = new WeakReference<>(queueProvider);
    }

    public static void release() {
        QueueProvider current = player.get();
        if (current != null && current.getState() == PlaybackStateCompat.STATE_PAUSED) {
            current.stop();
        }
    }
}
