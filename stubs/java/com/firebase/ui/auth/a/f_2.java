/* Stand-in for FirebaseUI's sign-in provider interface (not served; decompiled names as the providers use them). */
package com.firebase.ui.auth.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface f_2 {
    /** The provider's name, shown on its button. */
    String a(Context context);

    /** The button's layout (a Button), or 0 for a plain button. */
    int a();

    /** Starts the provider's sign-in screen for a result. */
    void a(Activity activity);

    /** Takes the result of that screen. */
    void a(int requestCode, int resultCode, Intent data);
}
