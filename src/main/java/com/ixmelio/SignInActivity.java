/*
 * Gates the app on Firebase sign-in: a user who is already signed in is sent to MainActivity,
 * otherwise the try-again button opens the FirebaseUI sign-in flow. After a successful sign-in,
 * the user's database node is read once and, when absent, written with a Member built from the
 * display name. Then the instance token is registered, a full-login flag is saved, MainActivity
 * and PresenceService are started and the screen finishes; a cancelled or failed sign-in shows a
 * message and re-enables the button.
 */
package com.ixmelio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.ixmelio.model.Member;
import com.ixmelio.services.PresenceService;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.PrefsHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;

/**
 * This activity serves as a minimal entry point to the app. It ensures user is authenticated
 * before launching {@link MainActivity}.
 */
public class SignInActivity extends BaseActivity {
    private static final String TAG = LogTags.tag("SignInActivity");
    private Button tryAgainButton;
    private TextView disclaimerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (FirebaseRefs.currentUid() != null) {
            // The user has already logged in, then simply go to the home screen.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // Devices whose land_only resource is true are locked to landscape.
        if (getResources().getBoolean(R.bool.land_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_sign_in);
        disclaimerView = (TextView) findViewById(R.id.disclaimer);
        // LinkMovementMethod makes links in the disclaimer text clickable.
        disclaimerView.setMovementMethod(LinkMovementMethod.getInstance());
        tryAgainButton = (Button) findViewById(R.id.button_try_again);
        tryAgainButton.setOnClickListener(signInClickListener);
    }

    private View.OnClickListener signInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Offers phone, Facebook, Twitter and Google sign-in, with Smart Lock enabled and new
            // email accounts disallowed.
            Intent intent = AuthUI.getInstance().createSignInIntentBuilder()
                    .setAvailableProviders(Arrays.asList(
                            new AuthUI.IdpConfig.Builder("phone")
                                    .build(),
                            new AuthUI.IdpConfig.Builder("facebook.com")
                                    .build(),
                            new AuthUI.IdpConfig.Builder("twitter.com")
                                    .build(),
                            new AuthUI.IdpConfig.Builder("google.com")
                                    .build()))
                    .setIsSmartLockEnabled(true, true)
                    .setAllowNewEmailAccounts(false)
                    .setLogo(R.drawable.my_logo)
                    .setTheme(R.style.AppTheme_FullScreen)
                    .build();
            startActivityForResult(intent, 123);
            // Re-enabled only after a failed sign-in or a failed profile write, so the flow cannot
            // be started twice while one is running.
            v.setEnabled(false);
        }
    };

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 123 is the request code passed to startActivityForResult in the click listener.
        if (requestCode == 123) {
            IdpResponse response = IdpResponse.fromResultIntent(data);

            if (resultCode == RESULT_OK) {
                // Successfully signed in
                FirebaseUser user = FirebaseAuth.getInstance()
                        .getCurrentUser();

                checkUserProfile(user);
            } else {
                // Error codes 10 and 20 get their own messages, a null response gets the cancel
                // message, and any other code a generic one.
                int messangeId;
                if (response == null) {
                    // User pressed back button
                    messangeId = R.string.sign_in_cancelled;
                } else if (response.getErrorCode() == 10){
                    messangeId = R.string.no_internet_connection;
                } else if (response.getErrorCode() == 20) {
                    messangeId = R.string.unknown_error;
                } else {
                    messangeId = R.string.unknown_sign_in_response;
                }

                Snackbar.make(tryAgainButton, messangeId, Snackbar.LENGTH_SHORT)
                        .show();
                tryAgainButton.setEnabled(true);
            }
        }
    }

    /**
     * goOnline reconnects the database client in case it was put offline, so the read below can
     * reach the server. A single read decides the path: an existing node goes straight to
     * onUserCreated, a missing one is written first.
     */
    private void checkUserProfile(final FirebaseUser user) {
        FirebaseDatabase.getInstance().goOnline();

        // A missing display name becomes an empty string, so Member always receives a non-null
        // name.
        final String displayName = user.getDisplayName() != null ? user.getDisplayName() : "";

        final Member profile = new Member(displayName);

        final DatabaseReference userRef =
                FirebaseRefs.usersRef().child(user.getUid());

        Log.d(TAG, "before listener: " + user.getUid());
        userRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "ONdATACHANGE");
                if (dataSnapshot.exists()) {
                    onUserCreated();
                } else {
                    createUserProfile(userRef, profile);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "createUserProfile cancelled:" + databaseError.getMessage());
                // A failed read closes the screen without signing out, so the next start of this
                // activity sees a signed-in user and goes straight to MainActivity.
                finish();
            }
        });
    }

    /**
     * Shows a loading state while the Member is written; success continues to onUserCreated, while
     * failure hides it and re-enables the button for another attempt.
     */
    private void createUserProfile(DatabaseReference userRef, Member user) {
        showLoadingState(true, getString(R.string.create_user_account), 0);

        userRef.setValue(user)
                .addOnSuccessListener(this, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onUserCreated();
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        hideLoading();
                        Log.d(TAG, "__createUserProfile:" + e);
                        Toast.makeText(SignInActivity.this,
                                "Unable to create user profile", Toast.LENGTH_SHORT).show();
                        tryAgainButton.setEnabled(true);
                    }
        });
    }

    private void onUserCreated() {
        hideLoading();
        Log.d(TAG, "onUserCreated");
        // The token is stored as a key under the user's tokens node; a null token is simply
        // skipped.
        String iid = FirebaseInstanceId.getInstance().getToken();
        if (iid != null) {
            String uid = FirebaseRefs.currentUid();
            FirebaseRefs.tokensRef(uid)
                    .child(iid)
                    .setValue(true);
        }

        SharedPreferences prefs = PrefsHelper.getPrefs(this);
        // Saved only after the profile node exists, so a true key_full_login means the whole
        // sign-in sequence ran.
        prefs.edit().putBoolean("key_full_login", true).apply();

        startActivity(new Intent(this, MainActivity.class));
        startService(new Intent(this, PresenceService.class));
        finish();
    }
}
