/*
 * Stand-in for Firebase Authentication (a sign-in service, not served): holds the signed-in user
 * of this app instance. The FirebaseUI sign-in stand-in signs an account in through signIn.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseApp;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final FirebaseApp app;
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseAuth getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseAuth(app);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs the account of a provider in: the same provider and account always get the same uid.
     * A phone number is kept as the user's phone number.
     */
    public FirebaseUser signIn(String providerId, String account, String displayName) {
        String uid = Integer.toHexString((providerId + ":" + account).hashCode())
                + Integer.toHexString(account.hashCode());
        String phone = "phone".equals(providerId) ? account : null;
        currentUser = new FirebaseUser(uid, displayName, phone);
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
