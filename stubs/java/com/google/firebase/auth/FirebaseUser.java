/* Stand-in for Firebase Authentication's signed-in user (not served). */
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String phoneNumber;

    FirebaseUser(String uid, String displayName, String phoneNumber) {
        this.uid = uid;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** Accounts signed in through the stand-in carry no photo. */
    public Uri getPhotoUrl() {
        return null;
    }
}
