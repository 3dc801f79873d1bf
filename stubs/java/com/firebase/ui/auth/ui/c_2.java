/*
 * Stand-in for FirebaseUI's sign-in flow helper (not served; decompiled names as the providers use
 * them): c() gives the flow parameters (the sign-in screen's extras: providers, logo, theme), and
 * a(activity, resultCode, data) ends the flow by finishing that screen with the result.
 */
package com.firebase.ui.auth.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class c_2 {
    private final Bundle params;

    public c_2(Bundle params) {
        this.params = params;
    }

    public Bundle c() {
        return params;
    }

    public void a(Activity activity, int resultCode, Intent data) {
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
