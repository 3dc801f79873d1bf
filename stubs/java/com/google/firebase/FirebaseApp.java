/*
 * Stand-in for Firebase's FirebaseApp (not served): the app instance of the running process. The
 * other Firebase stand-ins keep their state per FirebaseApp, so a new process (a new Application
 * object, as each Robolectric test has) starts with a new in-process backend.
 */
package com.google.firebase;

import android.app.Application;
import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Application application;

    private FirebaseApp(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseApp getInstance() {
        Application current = currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseApp(current);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return application;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application", e);
        }
    }
}
