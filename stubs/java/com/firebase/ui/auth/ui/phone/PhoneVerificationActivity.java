/* Stand-in for FirebaseUI's phone sign-in screen (not served): the account screen asking for a phone number. */
package com.firebase.ui.auth.ui.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.firebase.ui.auth.ui.AccountActivity;

public class PhoneVerificationActivity extends AccountActivity {
    /** phone: a number to start with, or null. */
    public static Intent createIntent(Context context, Bundle flowParams, String phone) {
        return createIntent(context, PhoneVerificationActivity.class, flowParams, "phone", phone);
    }
}
