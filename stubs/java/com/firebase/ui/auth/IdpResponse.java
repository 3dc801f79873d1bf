/*
 * Stand-in for FirebaseUI's IdpResponse (not served): the response a sign-in screen returns.
 * fromResultIntent(Intent) reads it back (null when there is none, as after back); getErrorCode()
 * is its error code, 0 for a signed-in account.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    private static final String EXTRA_ERROR = "com.firebase.ui.auth.error_code";
    private final int errorCode;

    public IdpResponse(int errorCode) {
        this.errorCode = errorCode;
    }

    public static IdpResponse fromResultIntent(Intent data) {
        return data == null || !data.hasExtra(EXTRA_ERROR) ? null : new IdpResponse(data.getIntExtra(EXTRA_ERROR, 0));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Intent toIntent() {
        return new Intent().putExtra(EXTRA_ERROR, errorCode);
    }
}
