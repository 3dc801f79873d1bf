package com.ixmelio.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.ixmelio.data.presence.LastSeenPresence;
import com.ixmelio.data.presence.Presence;
import com.ixmelio.util.CurrentUserProfile;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.PrefsHelper;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.OnDisconnect;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

/**
 * This class manages presence in our app.
 *
 * It sets two main listeners on the current user's presence reference which are onDisconnect and
 * firebase .info/connected for presence
 *
 * onDisconnect listener writes the offline status, while .info listener will write the online
 * status as soon as datalayer established its connection to the server
 */
public class PresenceService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String logTag = LogTags.tag("PresenceService");

    private static final Presence onlineStatus = new Presence(true);
    private static final LastSeenPresence offlineStatus = new LastSeenPresence(false, ServerValue.TIMESTAMP);

    private DatabaseReference presenceRef;
    private DatabaseReference connectedRef;
    private ValueEventListener connectedListener;
    private OnDisconnect onDisconnectRef;

    private boolean connected = false;

    /**
     * A null error message is the only result that attaches the listener. An error leaves
     * presence off.
     */
    private CurrentUserProfile.ProfileListener candidateListener =
        new CurrentUserProfile.ProfileListener() {
            @Override
            public void onResult(String errorMessage) {
                // starts presence only if the profile is full and we don't already have connectedListener
                // else do nothing
                if (errorMessage == null) {
                    attachConnectionListener();
                }
            }
        };


    @Override
    public void onCreate() {
        super.onCreate();


        PrefsHelper.getPrefs(this)
                .registerOnSharedPreferenceChangeListener(this);
    }


    /**
     * START_STICKY lets the system restart the service. Presence starts only while offline mode is
     * off.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check offline mode
        if (!PrefsHelper.getPrefs(this).getBoolean("pref_offline", false))
            startPresence();

        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");

        super.onDestroy();

        // if connetedListener is null which means we are not connected
        if (connectedListener != null)
            connectedRef.removeEventListener(connectedListener);

        CurrentUserProfile.removeListener(candidateListener);

        PrefsHelper.getPrefs(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_offline")) {
            if (PrefsHelper.getPrefs(this).getBoolean("pref_offline", false)) {
                // Clearing connectedListener and connected lets a later startPresence attach again
                // once offline mode is turned off.
                if (connectedListener != null) {
                    connectedRef.removeEventListener(connectedListener);
                    connectedListener = null;
                    presenceRef.setValue(offlineStatus);
                    // No disconnect write is queued before the first connected snapshot.
                    if (onDisconnectRef != null)
                        onDisconnectRef.cancel();
                    connected = false;
                }
            }
            else {
                startPresence();
            }
        }
    }


    /**
     * connected turns true only after the first connected snapshot. Until then the
     * connectedListener check in attachConnectionListener is what prevents a second attach.
     */
    private void startPresence() {
        // check client state
        if (connected ||
                FirebaseRefs.currentUid() == null ||
                !CurrentUserProfile.fetchProfile(candidateListener)) {
            Log.e(logTag, "registerConnectionStatus: not authenticated,candidate status is yet to be fetched" +
                    " or listener already attached");
            return;
        }

        attachConnectionListener();
    }


    private void attachConnectionListener() {
        // check stored profile state
        CurrentUserProfile profile = CurrentUserProfile.getInstance(null);
        // Only full profiles publish presence.
        if (profile == null || !profile.isFullProfile() || connectedListener != null) {
            Log.e(logTag, "registerConnectionStatus: profile singleton is null or user is voter");
            return;
        }

        // the profile is full, so we start presence
        presenceRef = FirebaseRefs.presenceRef(FirebaseRefs.currentUid());

        connectedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // This local variable shadows the field, so the field is written through
                // PresenceService.this.
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    Log.d(logTag, "We are connected!!!!");

                    // This runs on every reconnection, not only the first, so online status is
                    // rewritten each time the connection comes back.
                    presenceRef.setValue(onlineStatus); // online
                    onDisconnectRef = presenceRef.onDisconnect();

                    onDisconnectRef.setValue(offlineStatus);
                    PresenceService.this.connected = true;
                }
                else {
                    Log.d(logTag, "we are DISCONNECTED");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Log.e(logTag, "Listener was cancelled at .info/connected");
            }
        };

        connectedRef = FirebaseDatabase.getInstance()
            .getReference(".info/connected");
        connectedRef.addValueEventListener(connectedListener);
    }

}
