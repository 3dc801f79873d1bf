/*
 * Robolectric tests of PresenceService writing presence/<uid>/online as the database connection
 * and the offline-mode preference change. connected and setOffline each change one input and idle,
 * so the service's listeners and writes finish before a read. The tests expect online to be true
 * while connected, with offline mode off and the service not destroyed, and false otherwise.
 */
package com.ixmelio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.FirebaseDatabase;
import com.ixmelio.Screens;
import com.ixmelio.Seed;
import com.ixmelio.model.User;
import com.ixmelio.util.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PresenceServiceTest {

    private static void connected(boolean connected) {
        if (connected)
            FirebaseDatabase.getInstance().goOnline();
        else
            FirebaseDatabase.getInstance().goOffline();
        Screens.idle();
    }

    private static void setOffline(boolean offline) {
        // commit stores the value at once, where apply would store it in the background.
        PrefsHelper.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_offline", offline).commit();
        Screens.idle();
    }

    @Test
    public void publishesPresenceWhileConnectedAndStaysOfflineInOfflineMode() {
        String me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        String online = "presence/" + me + "/online";
        // Starting the service begins presence for the signed-in user; idling lets the first
        // online write land.
        Robolectric.buildService(PresenceService.class).create().startCommand(0, 1);
        Screens.idle();
        assertEquals(true, Screens.read(online).getValue());

        connected(false);
        // Losing the connection leaves online false with a Long lastSeen.
        assertEquals(false, Screens.read(online).getValue());
        assertTrue(Screens.read("presence/" + me + "/lastSeen").getValue() instanceof Long);
        connected(true);
        assertEquals(true, Screens.read(online).getValue());

        setOffline(true);
        // Offline mode writes false at once, and reconnecting while in it does not bring online
        // back.
        assertEquals(false, Screens.read(online).getValue());
        connected(false);
        connected(true);
        assertEquals(false, Screens.read(online).getValue());

        setOffline(false);
        // Leaving offline mode while connected publishes online again.
        assertEquals(true, Screens.read(online).getValue());
    }

    @Test
    public void offlineModeBeforeTheFirstConnectionAndDestroyStopPresence() {
        String me = Seed.signedInCandidate("Ann", User.Gender.FEMALE);
        String online = "presence/" + me + "/online";
        // The database is disconnected before the service starts, so offline mode is turned on
        // before any first connection.
        connected(false);
        ServiceController<PresenceService> service = Robolectric.buildService(PresenceService.class).create().startCommand(0, 1);
        Screens.idle();
        setOffline(true);
        connected(true);
        assertEquals(false, Screens.read(online).getValue());

        setOffline(false);
        assertEquals(true, Screens.read(online).getValue());
        // After destroy the service no longer reacts to a reconnect, so online stays false.
        service.destroy();
        connected(false);
        connected(true);
        assertEquals(false, Screens.read(online).getValue());
    }
}
