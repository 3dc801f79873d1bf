/* Stand-in for FirebaseUI's email sign-in screen (not served): the account screen asking for an email. */
package com.firebase.ui.auth.ui.email;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.firebase.ui.auth.ui.AccountActivity;

public class RegisterEmailActivity extends AccountActivity {
    public static Intent createIntent(Context context, Bundle flowParams) {
        return createIntent(context, RegisterEmailActivity.class, flowParams, "password", null);
    }
}
