/*
 * Stand-in for FirebaseUI's IdpResponse (not served; called by decompiled names): the response a
 * sign-in screen returns. a(Intent) reads it back (null when there is none, as after back);
 * f() is its error code, 0 for a signed-in account.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class b_2 {
    private static final String EXTRA_ERROR = "com.firebase.ui.auth.error_code";
    private final int errorCode;

    public b_2(int errorCode) {
        this.errorCode = errorCode;
    }

    public static b_2 a(Intent data) {
        return data == null || !data.hasExtra(EXTRA_ERROR) ? null : new b_2(data.getIntExtra(EXTRA_ERROR, 0));
    }

    public int f() {
        return errorCode;
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_ERROR, errorCode);
    }
}
