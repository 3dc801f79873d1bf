/*
 * Builds and posts the playback notification of MusicService's media session from a controller
 * bound to the session token. update reads the controller's current metadata and playback state
 * and either posts the notification or calls stop to remove it; it registers no callback, so it
 * reflects a change only when update is called. Each control is a PendingIntent built by
 * MediaButtonReceiver that delivers a media button action back to the session. startForeground,
 * stopForeground and cancel all use one notification id, so each call replaces or removes the same
 * notification.
 */
package com.ixmelio.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.ixmelio.R;
import com.ixmelio.audio.services.MusicService;

/**
 * The notification of MusicService's session: the current track with previous, play or pause and
 * next controls, sent as media buttons through MediaButtonReceiver; removing it stops playback.
 * While a track plays it keeps the service in the foreground; when paused it stays without that.
 */
public class MediaNotificationManager {

    /**
     * One fixed id, so each update replaces the previous notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 4120;

    private final MusicService service;
    private final MediaControllerCompat controller;

    public MediaNotificationManager(MusicService service) throws RemoteException {
        this.service = service;
        // The session token must already exist when this is constructed; creating the controller
        // can throw RemoteException, which the constructor passes on.
        this.controller = new MediaControllerCompat(service, service.getSessionToken());
    }

    /** Shows the session's current track and state; removes the notification unless playing or paused. */
    public void update() {
        MediaMetadataCompat metadata = controller.getMetadata();
        PlaybackStateCompat state = controller.getPlaybackState();
        // A missing state is treated as STATE_NONE, which leads to stop below.
        int playbackState = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
        // Buffering counts as playing, so it keeps the foreground and shows a pause button.
        boolean playing = playbackState == PlaybackStateCompat.STATE_PLAYING
                || playbackState == PlaybackStateCompat.STATE_BUFFERING;
        // && binds tighter than ||: the notification goes away when metadata is null, or when the
        // state is neither playing nor paused; for example STATE_STOPPED removes it, while
        // STATE_PAUSED with metadata keeps it.
        if (metadata == null || !playing && playbackState != PlaybackStateCompat.STATE_PAUSED) {
            stop();
            return;
        }
        MediaDescriptionCompat description = metadata.getDescription();
        // The small icon shows the current state while the middle action offers the opposite
        // command; the compact view indices 0, 1 and 2 are the three actions in the order they are
        // added.
        Notification notification = new NotificationCompat.Builder(service)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(button(PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, service.getString(R.string.label_previous),
                        button(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        service.getString(playing ? R.string.label_pause : R.string.label_play),
                        button(playing ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, service.getString(R.string.label_next),
                        button(PlaybackStateCompat.ACTION_SKIP_TO_NEXT))
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
        if (playing) {
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            // With false the foreground ends but the notification is not removed, and notify then
            // reposts it as a normal notification that the user can swipe away, which sends
            // ACTION_STOP.
            service.stopForeground(false);
            NotificationManagerCompat.from(service).notify(NOTIFICATION_ID, notification);
        }
    }

    public void stop() {
        // stopForeground(true) removes a notification tied to the foreground; cancel also covers
        // the paused case, where it was posted without the foreground.
        service.stopForeground(true);
        NotificationManagerCompat.from(service).cancel(NOTIFICATION_ID);
    }

    private PendingIntent button(long action) {
        return MediaButtonReceiver.buildMediaButtonPendingIntent(service, action);
    }
}
