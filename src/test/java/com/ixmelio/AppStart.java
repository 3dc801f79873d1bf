package com.ixmelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see the README): launches the app from its launcher intent and prints the
 * screen. With -Dphone=<number> it signs in as that user first and prints the database entries
 * that the sign-in wrote and the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = Screens.start(launch);
        String phone = System.getProperty("phone", "");
        if (!phone.isEmpty()) {
            screen = Screens.signIn((SignInActivity) screen, phone);
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            System.out.println("users/" + uid + " = " + Screens.read("users/" + uid).getValue());
            System.out.println("tokens/" + uid + " = " + Screens.read("tokens/" + uid).getValue());
        }
        System.out.println(Screens.describe(screen));
    }
}
