/*
 * Stand-in for FirebaseUI's sign-in flow helper (not served), with the members the providers use:
 * getFlowParams() gives the flow parameters (the sign-in screen's extras: providers, logo, theme),
 * and finishActivity(activity, resultCode, data) ends the flow by finishing that screen with the
 * result.
 */
package com.firebase.ui.auth.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BaseHelper {
    private final Bundle params;

    public BaseHelper(Bundle params) {
        this.params = params;
    }

    public Bundle getFlowParams() {
        return params;
    }

    public void finishActivity(Activity activity, int resultCode, Intent data) {
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
