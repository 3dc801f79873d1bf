/*
 * Runs the media browser service. onCreate wires the track provider, metadata loader, queue
 * provider and playback manager to one media session, and browser clients connect through that
 * session's token. Clients get a root id naming a user, and onLoadChildren fetches that user's
 * tracks through MusicProvider. The playback manager reports back through the PlaybackCallback
 * methods, which activate the session, update the notification, and start the service or schedule
 * its stop. A handler stops the service 30 seconds after a start command or a playback stop,
 * unless the player is playing when it fires.
 */
package com.ixmelio.audio.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.ixmelio.R;
import com.ixmelio.audio.ClientValidator;
import com.ixmelio.audio.MediaNotificationManager;
import com.ixmelio.audio.MusicPlayerActivity;
import com.ixmelio.audio.playback.MetadataLoader;
import com.ixmelio.audio.playback.PlaybackManager;
import com.ixmelio.audio.playback.QueueProvider;
import com.ixmelio.audio.models.MusicProvider;
import com.ixmelio.util.LogTags;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MusicService extends MediaBrowserServiceCompat implements PlaybackManager.PlaybackCallback {

    private static final String TAG = LogTags.tag("MusicService");

    private MusicProvider musicProvider;
    private PlaybackManager playbackManager;
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager notificationManager;
    /**
     * Shared by start commands and playback callbacks, each of which cancels its pending stop
     * before scheduling again.
     */
    private final MusicService.DelayedStopHandler delayedStopHandler = new MusicService.DelayedStopHandler(this);

    @Override
    public void onCreate() {
        super.onCreate();

        musicProvider = new MusicProvider(getResources());
        // The loader's callbacks push metadata and the queue into the session and have the
        // playback manager refresh its state.
        MetadataLoader metadataLoader = new MetadataLoader(musicProvider, new MetadataLoader.Callback() {
                @Override
                public void onMetadataLoaded(MediaMetadataCompat metadata) {
                    mediaSession.setMetadata(metadata);
                    // Gives the session activity (the same PendingIntent) the playing user's id.
                    PendingIntent.getActivity(getApplicationContext(), 99, MusicPlayerActivity.newIntent(getApplicationContext(),
                            MusicProvider.getUserId(metadata.getDescription().getMediaId())), PendingIntent.FLAG_UPDATE_CURRENT);
                }

                @Override
                public void onMetadataError() {
                    Log.e(TAG, "unable to retrieved metadata");
                    // A metadata failure is passed to the playback manager as an error carrying
                    // the empty-playlist message.
                    playbackManager.setError(getString(R.string.empty_playlist));
                }

                @Override
                public void onQueueIndexChanged(int index) {
                    playbackManager.updatePlaybackState();
                }

                @Override
                public void onQueueLoaded(List<MediaSessionCompat.QueueItem> queue) {
                    mediaSession.setQueue(queue);
                    playbackManager.updatePlaybackState();
                }

        });

        QueueProvider queueProvider = new QueueProvider(this, musicProvider);
        playbackManager = new PlaybackManager(this, getResources(),
                musicProvider, metadataLoader, queueProvider);

        mediaSession = new MediaSessionCompat(this, "MusicService");
        // The session must exist before its token can be set, and clients can only connect once
        // the token is set.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(playbackManager.getMediaSessionCallback());
        // The playback manager's callback receives the transport controls and, with these flags,
        // the media button events.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Context appContext = getApplicationContext();
        Intent activityIntent = new Intent(appContext, MusicPlayerActivity.class);
        // Starts with no user id; onMetadataLoaded later rewrites this intent's extras through
        // FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getActivity(appContext, 99, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mediaSession.setSessionActivity(pi);

        playbackManager.setError(null);

        try {
            notificationManager = new MediaNotificationManager(this);
        } catch (RemoteException e) {
            // If the notification manager cannot be built, service creation fails.
            throw new IllegalStateException("Could not create a MediaNotificationManager", e);
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service, and in that case the
        // method only reschedules the stop.
        if (startIntent != null) {
            String action = startIntent.getAction();
            String cmd = startIntent.getStringExtra("CMD_NAME");
            // For the app's own action only the pause command is handled; any other action is
            // passed to the session as a media button intent.
            if ("com.ixmelio.ACTION_CMD".equals(action)) {
                if ("CMD_PAUSE".equals(cmd)) {
                    playbackManager.pause();
                }
            } else {
                MediaButtonReceiver.handleIntent(mediaSession, startIntent);
            }
        }

        // Each start command pushes the self-stop back to 30 seconds from now. START_STICKY has
        // the system recreate the service if it is killed.
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(30));
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The callback is cleared first and the session released last, after the notification, the
        // database listener and the pending stop are torn down.
        playbackManager.setCallback(null);
        notificationManager.stop();
        musicProvider.removeListener();
        delayedStopHandler.removeCallbacksAndMessages(null);
        mediaSession.release();
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        MediaBrowserServiceCompat.BrowserRoot result;
        // Unknown callers still get a root so they can connect a MediaController, but that root
        // lists no children.
        if (!ClientValidator.isKnownCaller(clientUid)) {
            Log.w(TAG, "OnGetRoot: Browsing NOT ALLOWED for unknown caller. "
                    + "Returning empty browser root so all apps can use MediaController."
                    + clientPackageName);
            result = new MediaBrowserServiceCompat.BrowserRoot("__EMPTY_ROOT__", null);
        } else {
            String rootId = "__EMPTY_ROOT__";
            if (rootHints != null) {
                String userId = rootHints.getString("__ROOT_USER_");
                if (userId != null) {
                    // A known caller that names a user gets a root id such as "u1|", whose user
                    // part onLoadChildren reads back.
                    rootId = MusicProvider.buildMediaId(userId, "");
                }
            }
            result = new MediaBrowserServiceCompat.BrowserRoot(rootId, null);
        }
        return result;
    }

    @Override
    public void onLoadChildren(String parentMediaId, final MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "OnLoadChildren: parentMediaId=" + parentMediaId);

        // The empty root, given to unknown callers or when no user was named, lists nothing.
        if ("__EMPTY_ROOT__".equals(parentMediaId)) {
            result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
        } else {
            final String userId = MusicProvider.getUserId(parentMediaId);
            // Cached tracks answer at once. Otherwise detach lets the result be sent later from
            // the load callback, and a failed or empty load sends an empty list.
            if (musicProvider.isInitializedForUser(userId)) {
                result.sendResult(musicProvider.getMediaItems());
            } else {
                result.detach();
                musicProvider.loadPlaylist(userId, new MusicProvider.LoadCallback() {
                    @Override
                    public void onResult(boolean trackFound) {
                        result.sendResult(trackFound ? musicProvider.getMediaItems() : new ArrayList<MediaBrowserCompat.MediaItem>());
                    }
                });
            }
        }
    }

    @Override
    public void onPlaybackStart() {
        // Starting the service keeps it alive while playing even after browser clients unbind. The
        // pending self-stop is cancelled.
        mediaSession.setActive(true);
        delayedStopHandler.removeCallbacksAndMessages(null);
        startService(new Intent(getApplicationContext(), MusicService.class));
    }

    @Override
    public void updateNotification() {
        notificationManager.update();
    }

    @Override
    public void onPlaybackStop() {
        // Deactivates the session and leaves the foreground, removing the notification, then
        // schedules the self-stop 30 seconds out.
        mediaSession.setActive(false);
        delayedStopHandler.removeCallbacksAndMessages(null);
        delayedStopHandler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(30));
        stopForeground(true);
    }

    @Override
    public void setPlaybackState(PlaybackStateCompat state) {
        mediaSession.setPlaybackState(state);
    }

    private static class DelayedStopHandler extends Handler {
        /**
         * Weak, so a queued message does not keep a destroyed service from being collected.
         */
        private final WeakReference<MusicService> serviceRef;

        private DelayedStopHandler(MusicService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicService service = serviceRef.get();
            // Does not stop when the service is gone or its player is playing.
            if (service != null) {
                // The check happens when the message fires, not when it was sent. A later start
                // command or playback stop schedules a fresh message.
                if (service.playbackManager.getPlayer() != null && service.playbackManager.getPlayer().isPlaying()) {
                    Log.d(TAG, "Ignoring delayed stop since the media player is in use.");
                    return;
                }
                Log.d(TAG, "Stopping service with delay handler");
                service.stopSelf();
            }
        }

    }
}
