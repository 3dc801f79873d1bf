/*
 * Checks the sign-in screen: a new phone user gets a profile and a push token and lands on the
 * main screen, a user already signed in is forwarded straight away, and backing out of the sign-in
 * picker shows a cancelled message and re-enables retry.
 */
package com.ixmelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.ixmelio.util.PrefsHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private SignInActivity launch() {
        return Screens.start(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
    }

    @Test
    public void newUserIsCreatedAndReachesMainScreen() {
        SignInActivity signIn = launch();
        // Drives the sign-in flow with a phone number and returns the screen it leads to, here the
        // main one.
        MainActivity main = (MainActivity) Screens.signIn(signIn, "+15550101");

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A new user starts with an empty display name.
        assertEquals("", Screens.read("users/" + uid + "/displayName").getValue());
        DataSnapshot tokens = Screens.read("tokens/" + uid);
        // Exactly one token is stored for the device, with the value true.
        assertEquals(1, tokens.getChildrenCount());
        assertEquals(true, tokens.getChildren().iterator().next().getValue());
        assertTrue(signIn.isFinishing());
        // The full-login flag is set once sign-in completes.
        assertTrue(PrefsHelper.getPrefs(main).getBoolean("key_full_login", false));

        // back on the main screen leaves the app through DummyActivity
        main.onBackPressed();
        assertEquals(DummyActivity.class.getName(), Screens.started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void signedInUserGoesStraightToMainScreen() {
        // The user is signed in before launch, so the screen must forward to the main screen
        // without showing anything.
        FirebaseAuth.getInstance().signIn("phone", "+15550102", null);
        SignInActivity signIn = launch();
        assertEquals(MainActivity.class.getName(), Screens.started(signIn).getComponent().getClassName());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void backingOutOfSignInSaysCancelledAndAllowsRetry() {
        SignInActivity signIn = launch();
        Screens.click(signIn, signIn.getString(R.string.try_again));
        // Retry is disabled while the picker runs, which stops a second picker from being started.
        assertFalse(signIn.findViewById(R.id.button_try_again).isEnabled());

        Intent pickerRequest = Screens.started(signIn);
        Activity picker = Screens.start(pickerRequest);
        picker.onBackPressed();
        // The picker's backed-out result is delivered back to the sign-in screen.
        Screens.answer(signIn, pickerRequest, picker);

        assertTrue(signIn.findViewById(R.id.button_try_again).isEnabled());
        boolean shown = false;
        for (TextView view : Screens.views(signIn, TextView.class))
            shown |= signIn.getString(R.string.sign_in_cancelled).contentEquals(view.getText());
        assertTrue(shown);
        // After a cancel nothing else is started; the user stays on the retry screen.
        assertEquals(null, shadowOf(signIn).getNextStartedActivity());
    }
}
