/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId (not served): one token per install,
 * i.e. per app instance.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final FirebaseApp app;
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseInstanceId(app);
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
