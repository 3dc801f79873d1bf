/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (not served). Developer mode
 * only lifts the fetch throttle, and the stand-in's fetch has no server behind it, so no setting
 * changes anything.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
