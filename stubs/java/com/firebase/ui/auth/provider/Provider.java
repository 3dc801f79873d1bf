/* Stand-in for FirebaseUI's sign-in provider interface (not served), with the members the providers use. */
package com.firebase.ui.auth.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface Provider {
    /** The provider's name, shown on its button. */
    String getName(Context context);

    /** The button's layout (a Button), or 0 for a plain button. */
    int getButtonLayout();

    /** Starts the provider's sign-in screen for a result. */
    void startLogin(Activity activity);

    /** Takes the result of that screen. */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
