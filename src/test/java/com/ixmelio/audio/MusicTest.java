/*
 * Tests the music player screen, MusicService and MusicProvider under Robolectric. seed() signs in
 * "Me" with two tracks and adds Bob with two. Tests open MusicPlayerActivity, tap rows and read
 * playback through a MediaControllerCompat. HostSession, HostController and HostControls are
 * shadows for MediaSession and MediaController. They route controller commands to the session's
 * own dispatch methods and its metadata back to controllers, so HostSession.current must be set by
 * the service's setCallback before any control is used. runStartCommands hands queued service
 * start intents to that service.
 */
package com.ixmelio.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TwoLineListItem;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.ixmelio.MainActivity;
import com.ixmelio.ProfileActivity;
import com.ixmelio.R;
import com.ixmelio.Screens;
import com.ixmelio.Seed;
import com.ixmelio.audio.models.MusicProvider;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.audio.models.Track;
import com.ixmelio.audio.services.MusicService;
import com.ixmelio.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private Context context;
    private String me;

    @Before
    public void seed() {
        context = RuntimeEnvironment.getApplication();
        // Each test starts with "Me" signed in, so player(me) shows the owner's page.
        me = Seed.signedInCandidate("Me", User.Gender.MALE);
        Seed.set("tracks/" + me + "/t1", new Track("One", "Ann", "file:///one.mp3"));
        // A null artist, which the list shows as "Unknown artist".
        Seed.set("tracks/" + me + "/t2", new Track("Two", null, "file:///two.mp3"));
        Seed.candidate("bob", "Bob", User.Gender.MALE);
        Seed.set("tracks/bob/b1", new Track("Bee", "Bob", "file:///bee.mp3"));
        // An empty title, which the list shows as "Untitled track".
        Seed.set("tracks/bob/b2", new Track("", "Bob", "file:///bee2.mp3"));
    }

    private MusicPlayerActivity player(String uid) {
        // The intent names the user whose tracks the player lists.
        return Screens.start(MusicPlayerActivity.newIntent(context, uid));
    }

    /** The rows' titles and artists, sorted (the list keeps no order). */
    private static List<String> rows(Activity player) {
        List<String> rows = new ArrayList<>();
        for (TwoLineListItem row : Screens.views(player, TwoLineListItem.class))
            rows.add(row.getText1().getText() + "/" + row.getText2().getText());
        // Sorting makes the comparison independent of row order.
        Collections.sort(rows);
        return rows;
    }

    /** The titles in list order. */
    private static List<String> titles(Activity player) {
        List<String> titles = new ArrayList<>();
        for (TwoLineListItem row : Screens.views(player, TwoLineListItem.class))
            titles.add(row.getText1().getText().toString());
        return titles;
    }

    private static MediaControllerCompat tap(MusicPlayerActivity player, int row) {
        // The screen's first ListView holds the tracks.
        ListView list = Screens.views(player, ListView.class).get(0);
        list.performItemClick(list.getChildAt(row), row, row);
        // Lets the service start and the session report state before the controller is read.
        Screens.idle();
        // The controller the activity attached for the session, used to read state and send
        // commands.
        return MediaControllerCompat.getMediaController(player);
    }

    private static String playing(MediaControllerCompat controller) {
        // State number and title, e.g. "3 One" while One plays, since STATE_PLAYING is 3.
        return controller.getPlaybackState().getState() + " " + controller.getMetadata().getDescription().getTitle();
    }

    /** Runs the service's start commands that the app and the media button receiver asked for, as the system does. */
    private void runStartCommands() {
        // Robolectric records startService calls without running them, so each queued intent is
        // passed to the session's service, always with start id 1, until the queue is empty.
        for (Intent start; (start = shadowOf((Application) context).getNextStartedService()) != null; )
            HostSession.service().onStartCommand(start, 0, 1);
        Screens.idle();
    }

    private Notification notification() {
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The first posted notification, or null when none is shown.
        return shown.isEmpty() ? null : shown.get(0);
    }

    @Test
    public void playerListsTheUsersTracksAndOffersUploadOnTheOwnPageOnly() {
        MusicPlayerActivity own = player(me);
        assertEquals(Arrays.asList("One/Ann", "Two/Unknown artist"), rows(own));
        assertEquals("Me", own.getSupportActionBar().getTitle());
        // Upload is offered on the user's own page only.
        assertEquals(View.VISIBLE, own.findViewById(R.id.upload_track).getVisibility());

        MusicPlayerActivity bobs = player("bob");
        assertEquals(Arrays.asList("Bee/Bob", "Untitled track/Bob"), rows(bobs));
        assertEquals("Bob", bobs.getSupportActionBar().getTitle());
        assertNotEquals(View.VISIBLE, bobs.findViewById(R.id.upload_track).getVisibility());
    }

    @Test
    public void tapPlaysAndTheControllerPausesResumesSkipsAndStops() {
        MusicPlayerActivity player = player(me);
        // Titles are taken in list order because the queue follows it: row 0 is queue item 0.
        List<String> rows = titles(player);
        MediaControllerCompat controller = tap(player, 0);
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " " + rows.get(0), playing(controller));
        assertEquals(0, controller.getPlaybackState().getActiveQueueItemId());
        // The playing notification carries three actions.
        assertEquals(3, notification().actions.length);

        // Next moves to row 1, pause and play keep it, previous returns to row 0, and
        // skipToQueueItem picks by queue id.
        controller.getTransportControls().skipToNext();
        Screens.idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " " + rows.get(1), playing(controller));
        controller.getTransportControls().pause();
        Screens.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED + " " + rows.get(1), playing(controller));
        controller.getTransportControls().play();
        Screens.idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        controller.getTransportControls().skipToPrevious();
        Screens.idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING + " " + rows.get(0), playing(controller));
        controller.getTransportControls().skipToQueueItem(1);
        Screens.idle();
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());
        controller.getTransportControls().stop();
        Screens.idle();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
        // Stopping also removes the notification.
        assertNull(notification());
    }

    @Test
    public void notificationButtonsAndUnpluggedHeadphonesPauseAndItsTapOpensThePlayer() throws Exception {
        MusicPlayerActivity player = player(me);
        MediaControllerCompat controller = tap(player, 0);
        // Runs the start commands the tap queued, so the service is running when the notification
        // is used.
        runStartCommands();
        // the middle button (pause, then play) goes through MediaButtonReceiver to the service
        notification().actions[1].actionIntent.send();
        Screens.idle();
        runStartCommands();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        // The same middle button now resumes playback.
        notification().actions[1].actionIntent.send();
        Screens.idle();
        runStartCommands();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        // unplugged headphones: the player sends the service its pause command
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Screens.idle();
        runStartCommands();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());

        // Tapping the notification opens the player with the user's uid in the "__ROOT_USER_"
        // extra, and that screen lists the same tracks.
        notification().contentIntent.send();
        Intent open = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(me, open.getStringExtra("__ROOT_USER_"));
        assertEquals(rows(player), rows(Screens.start(open)));

        // Destroying the service clears its notification.
        HostSession.service().onDestroy();
        assertNull(notification());
    }

    @Test
    public void serviceStopsItself30sAfterPlaybackEnds() {
        MusicPlayerActivity player = player("bob");
        // Every media source reports a 60000 ms duration, so playback ends on its own within the
        // idled time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaControllerCompat controller = tap(player, 0);
        runStartCommands();
        MusicService service = HostSession.service();
        // Looper time adds up to 30, 125, 149 and 151 seconds after the tap: playing at 30,
        // stopped by 125, still not stopped by itself at 149, stopped by itself at 151.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(95, TimeUnit.SECONDS);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        assertFalse(shadowOf(service).isStoppedBySelf());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void profileAndCardSoundPlayTheUsersListFromItsStart() {
        // The profile must be loaded before ProfileActivity opens.
        CurrentUserProfile.fetchProfile(null);
        ProfileActivity profile = Screens.start(new Intent(context, ProfileActivity.class).putExtra("extra_user_id", "bob"));
        // The soundtrack button on Bob's profile plays Bob's list from queue item 0, with media
        // ids starting "bob|".
        profile.findViewById(R.id.action_soundtrack).performClick();
        Screens.idle();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(profile);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals(0, controller.getPlaybackState().getActiveQueueItemId());
        assertTrue(controller.getMetadata().getDescription().getMediaId().startsWith("bob|"));

        MainActivity main = Screens.start(new Intent(context, MainActivity.class));
        // Finds the card whose candidate name reads "Me", then climbs parents until the view holds
        // a soundtrack button.
        View card = Screens.views(main, TextView.class).stream()
                .filter(name -> name.getId() == R.id.pic_candidate_name && "Me".contentEquals(name.getText())).findFirst().get();
        while (card.findViewById(R.id.action_soundtrack) == null)
            card = (View) card.getParent();
        card.findViewById(R.id.action_soundtrack).performClick();
        Screens.idle();
        controller = MediaControllerCompat.getMediaController(main);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals(0, controller.getPlaybackState().getActiveQueueItemId());
        assertTrue(controller.getMetadata().getDescription().getMediaId().startsWith(me + "|"));
    }

    @Test
    public void uploadReadsTheTitleAsksForTheArtistAndAddsTheTrack() throws Exception {
        File file = new File(context.getCacheDir(), "three.mp3");
        // The file's bytes, "sound", are checked later in the stored copy.
        Files.write(file.toPath(), "sound".getBytes());
        Uri uri = Uri.fromFile(file);
        // Registers a title for this uri's data source so the metadata retriever reads "Three"
        // from it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Three");
        MusicPlayerActivity player = player(me);
        player.findViewById(R.id.upload_track).performClick();
        Screens.idle();
        // The first tap only asks for storage permission.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Grants the permission and delivers the result, which opens the chooser.
        player.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = Screens.started(player);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser returns the file's uri as if the user had picked it.
        shadowOf(player).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        Screens.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title field is prefilled from the file's metadata, and the artist is filled in by
        // hand.
        assertEquals("Three", ((EditText) dialog.findViewById(R.id.track_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.track_artist)).setText("Dee");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();

        // After the track is added the player starts itself again, and the new screen lists the
        // new track.
        MusicPlayerActivity reloaded = Screens.start(Screens.started(player));
        assertTrue(rows(reloaded).contains("Three/Dee"));
        Map<String, String> sources = new HashMap<>();
        for (DataSnapshot track : Screens.read("tracks/" + me).getChildren())
            sources.put(track.child("title").getValue() + "/" + track.child("artist").getValue(), (String) track.child("source").getValue());
        // The stored source is a file uri whose file holds the copied bytes.
        File stored = new File(Uri.parse(sources.get("Three/Dee")).getPath());
        assertEquals("sound", new String(Files.readAllBytes(stored.toPath())));
    }

    @Test
    public void trackLimitShowsItsMessageInsteadOfThePicker() {
        // Adds t3 to t10, so "Me" has ten tracks in all.
        for (int i = 3; i <= 10; i++)
            Seed.set("tracks/" + me + "/t" + i, new Track("T" + i, "A", "file:///t.mp3"));
        MusicPlayerActivity player = player(me);
        player.findViewById(R.id.upload_track).performClick();
        Screens.idle();
        List<String> texts = new ArrayList<>();
        for (TextView view : Screens.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class))
            texts.add(view.getText().toString());
        // At ten tracks the upload shows the limit message for 10 instead of asking for permission
        // or opening the picker.
        assertTrue(texts.contains(player.getString(R.string.add_track_max_msg, 10L)));
        assertNull(shadowOf(player).getNextStartedActivity());
        assertNull(shadowOf(player).getLastRequestedPermission());
    }

    @Test
    public void rootIsEmptyForAnUnknownCallerOrWithoutAUser() {
        MainActivity main = Screens.start(new Intent(context, MainActivity.class));
        // The main screen's session root is the empty root.
        assertEquals("__EMPTY_ROOT__", main.getMediaSession().getRoot());
        Bundle hints = new Bundle();
        hints.putString("__ROOT_USER_", me);
        // This app's package and uid with a user hint get the root "<me>|"; another package with
        // another uid gets the empty root, even with the same hint.
        assertEquals(me + "|", HostSession.service().onGetRoot("com.ixmelio", Process.myUid(), hints).getRootId());
        assertEquals("__EMPTY_ROOT__", HostSession.service().onGetRoot("other.app", Process.myUid() + 1, hints).getRootId());
    }

    @Test
    public void aLoadStartedWhileAnotherIsPendingAnswersBoth() {
        MusicProvider provider = new MusicProvider(context.getResources());
        List<String> answers = new ArrayList<>();
        // Two loads for "Me" are issued before either finishes; both callbacks run, in issue
        // order.
        provider.loadPlaylist(me, found -> answers.add("first " + found));
        provider.loadPlaylist(me, found -> answers.add("again " + found));
        Screens.idle();
        provider.loadPlaylist("bob", found -> answers.add("bob " + found));
        provider.loadPlaylist(me, found -> answers.add("me " + found));
        Screens.idle();
        // Answers arrive in call order: "first true", "again true", then "bob false" and "me
        // true", and afterwards ids under "Me" count as the current user's.
        assertEquals(Arrays.asList("first true", "again true", "bob false", "me true"), answers);
        assertTrue(provider.isForCurrentUser(me + "|t1"));
    }

    @Test
    public void mediaIdIsUserBarTrack() {
        // Media ids join user and track with a bar, e.g. "u1|t7"; splitting at the first bar gives
        // "t7|x" for "u1|t7|x", an empty track for "u1|", and a null user when there is no bar.
        assertEquals("u1|t7", MusicProvider.buildMediaId("u1", "t7"));
        assertEquals("u1", MusicProvider.getUserId("u1|t7"));
        assertEquals("t7|x", MusicProvider.getMusicId("u1|t7|x"));
        assertEquals("", MusicProvider.getMusicId("u1|"));
        assertNull(MusicProvider.getUserId("u1"));
    }

    /**
     * Plays the system's media session service, which Robolectric leaves out: there a session's
     * token holds a do-nothing proxy, so a controller's commands never reach the session. Here they
     * reach the app's one session (MusicService's) as the system sends them, through the session's
     * dispatch methods onto its handler, and the session's metadata and activity reach its controllers.
     */
    @Implements(MediaSession.class)
    public static class HostSession {
        /**
         * The session whose callback was set last; the controller and controls shadows all route
         * through it.
         */
        static HostSession current;
        @RealObject MediaSession session;
        /**
         * Metadata and session activity last set on the session, read back by HostController.
         */
        MediaMetadata metadata;
        PendingIntent activity;
        /**
         * Each registered controller callback with the handler it is posted on.
         */
        final Map<MediaController.Callback, Handler> listeners = new HashMap<>();

        /** The service that owns the session, as the system knows it. */
        static MusicService service() {
            // The session's mContext is the service that built it.
            return (MusicService) dispatch().getContext();
        }

        static SessionReflector dispatch() {
            // Needs current to be set, so it fails if no session has set a callback yet.
            return reflector(SessionReflector.class, current.session);
        }

        static MediaSessionManager.RemoteUserInfo caller() {
            // Commands appear to come from this app's own package, pid and uid.
            return new MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(),
                    Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            current = this;
            dispatch().setCallback(callback, handler);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            // Each registered callback gets onMetadataChanged posted on its own handler, as the
            // system delivers it.
            for (Map.Entry<MediaController.Callback, Handler> listener : listeners.entrySet())
                listener.getValue().post(() -> listener.getKey().onMetadataChanged(metadata));
        }

        @Implementation
        protected void setSessionActivity(PendingIntent activity) {
            this.activity = activity;
        }
    }

    /**
     * Controller reads and callback registration go to the current session rather than through a
     * binder.
     */
    @Implements(MediaController.class)
    public static class HostController {
        @Implementation
        protected MediaMetadata getMetadata() {
            return HostSession.current.metadata;
        }

        @Implementation
        protected PendingIntent getSessionActivity() {
            return HostSession.current.activity;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            HostSession.current.listeners.put(callback, handler);
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            HostSession.current.listeners.remove(callback);
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // Wraps the key event in an ACTION_MEDIA_BUTTON intent for the session's dispatch; it
            // always returns true.
            HostSession.dispatch().dispatchMediaButton(HostSession.caller(),
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
            return true;
        }
    }

    /**
     * Each transport command calls the matching dispatch method of the current session with this
     * app as the caller.
     */
    @Implements(MediaController.TransportControls.class)
    public static class HostControls {
        @Implementation
        protected void play() {
            HostSession.dispatch().dispatchPlay(HostSession.caller());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            HostSession.dispatch().dispatchPlayFromMediaId(HostSession.caller(), mediaId, extras);
        }

        @Implementation
        protected void skipToQueueItem(long id) {
            HostSession.dispatch().dispatchSkipToItem(HostSession.caller(), id);
        }

        @Implementation
        protected void pause() {
            HostSession.dispatch().dispatchPause(HostSession.caller());
        }

        @Implementation
        protected void stop() {
            HostSession.dispatch().dispatchStop(HostSession.caller());
        }

        @Implementation
        protected void skipToNext() {
            HostSession.dispatch().dispatchNext(HostSession.caller());
        }

        @Implementation
        protected void skipToPrevious() {
            HostSession.dispatch().dispatchPrevious(HostSession.caller());
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        /**
         * Reads the session's private mContext field.
         */
        @Accessor("mContext")
        Context getContext();

        /**
         * Direct calls the real method, bypassing HostSession.setCallback, which would otherwise
         * recurse into itself.
         */
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);

        /**
         * These call the session's own dispatch methods, which pass each command on to its
         * callback's handler.
         */
        void dispatchPlay(MediaSessionManager.RemoteUserInfo caller);

        void dispatchPlayFromMediaId(MediaSessionManager.RemoteUserInfo caller, String mediaId, Bundle extras);

        void dispatchSkipToItem(MediaSessionManager.RemoteUserInfo caller, long id);

        void dispatchPause(MediaSessionManager.RemoteUserInfo caller);

        void dispatchStop(MediaSessionManager.RemoteUserInfo caller);

        void dispatchNext(MediaSessionManager.RemoteUserInfo caller);

        void dispatchPrevious(MediaSessionManager.RemoteUserInfo caller);

        void dispatchMediaButton(MediaSessionManager.RemoteUserInfo caller, Intent intent);
    }
}
