/*
 * Stand-in for Firebase Crash Reporting's FirebaseCrash (not served): records whether this app
 * instance collects crashes (on unless turned off).
 */
package com.google.firebase.crash;

import com.google.firebase.FirebaseApp;

public class FirebaseCrash {
    private static FirebaseApp disabledIn;

    public static void setCrashCollectionEnabled(boolean enabled) {
        disabledIn = enabled ? null : FirebaseApp.getInstance();
    }

    public static boolean isCrashCollectionEnabled() {
        return disabledIn != FirebaseApp.getInstance();
    }
}
