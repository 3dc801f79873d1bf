package com.ixmelio.audio;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import com.ixmelio.audio.models.MusicProvider;
import com.ixmelio.audio.services.MusicService;
import com.ixmelio.util.LogTags;

/**
 * Base of the screens that play music. While started it keeps a MediaBrowserCompat connected to
 * MusicService and, once connected, sets the activity's MediaControllerCompat, so that
 * MediaControllerCompat.getMediaController(activity) reaches the service's session. The intent
 * extra "__ROOT_USER_" is passed as root hint and chooses whose tracks the browser lists.
 */
public class BaseActivity extends com.ixmelio.BaseActivity implements MediaSessionProvider {

    private static final String TAG = LogTags.tag("AudioBaseActivity");

    private MediaBrowserCompat mediaBrowser;
    private boolean setUp;
    private String playingUserId;

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            notePlayingUser(metadata, true);
        }
    };

    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            try {
                MediaControllerCompat controller = new MediaControllerCompat(BaseActivity.this, mediaBrowser.getSessionToken());
                MediaControllerCompat.setMediaController(BaseActivity.this, controller);
                controller.registerCallback(controllerCallback);
                notePlayingUser(controller.getMetadata(), false);
            } catch (RemoteException e) {
                Log.e(TAG, "could not create the media controller", e);
                return;
            }
            if (!setUp) {
                setUp = true;
                onSetup();
            }
            refreshBrowser();
        }

        @Override
        public void onConnectionFailed() {
            Log.e(TAG, "could not connect to MusicService");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle rootHints = new Bundle();
        rootHints.putString("__ROOT_USER_", getIntent().getStringExtra("__ROOT_USER_"));
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class),
                connectionCallback, rootHints);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mediaBrowser.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(this);
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
        mediaBrowser.disconnect();
    }

    /** The browser connected to MusicService (connected only while the activity is started). */
    @Override
    public MediaBrowserCompat getMediaSession() {
        return mediaBrowser;
    }

    /** Called once, the first time the media controller is set. */
    protected void onSetup() {
    }

    /** Called on every connection to MusicService, after the controller is set: reload what is browsed. */
    protected void refreshBrowser() {
    }

    /** Called when the session starts playing a track of another user than the one before. */
    public void onUserChanged(String userId) {
    }

    private void notePlayingUser(MediaMetadataCompat metadata, boolean report) {
        String mediaId = metadata == null ? null : metadata.getDescription().getMediaId();
        String userId = mediaId == null ? null : MusicProvider.getUserId(mediaId);
        if (report && userId != null && !userId.equals(playingUserId)) {
            onUserChanged(userId);
        }
        playingUserId = userId;
    }
}
