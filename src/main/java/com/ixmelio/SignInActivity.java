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

import com.ixmelio.model.Member;
import com.ixmelio.services.PresenceService;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.util.PrefsHelper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.n;
import com.google.firebase.database.b_2;
import com.google.firebase.database.c_2;
import com.google.firebase.database.e_2;
import com.google.firebase.database.g_2;
import com.google.firebase.database.p;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;

/**
 * This activity serves as a minimal entry point to the app. It ensures user is authenticated
 * before launching {@link MainActivity}.
 */
public class SignInActivity extends BaseActivity {
    private static final String TAG = LogTags.create("SignInActivity");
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

        // On layouts flagged land_only the sign-in screen is locked to landscape.
        if (getResources().getBoolean(R.bool.land_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_sign_in);
        disclaimerView = (TextView) findViewById(R.id.disclaimer);
        disclaimerView.setMovementMethod(LinkMovementMethod.getInstance());
        tryAgainButton = (Button) findViewById(R.id.button_try_again);
        tryAgainButton.setOnClickListener(signInClickListener);
    }

    private View.OnClickListener signInClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = com.firebase.ui.auth.a_2.a().c()
                    .a(Arrays.asList(
                            new com.firebase.ui.auth.a_2.b_2.a_3("phone")
                                    .a(),
                            new com.firebase.ui.auth.a_2.b_2.a_3("facebook.com")
                                    .a(),
                            new com.firebase.ui.auth.a_2.b_2.a_3("twitter.com")
                                    .a(),
                            new com.firebase.ui.auth.a_2.b_2.a_3("google.com")
                                    .a()))
                    .a(true, true)
                    .a(false)
                    .b(R.drawable.my_logo)
                    .a(R.style.AppTheme_FullScreen)
                    .a();
            // This request code must match the check in onActivityResult, or the result is
            // ignored.
            startActivityForResult(intent, 123);
            // Disabled so a second tap cannot launch another sign-in flow. Every failure path
            // below re-enables it.
            v.setEnabled(false);
        }
    };

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 123) {
            com.firebase.ui.auth.b_2 response = com.firebase.ui.auth.b_2.a(data);

            if (resultCode == RESULT_OK) {
                // Successfully signed in
                n user = FirebaseAuth.getInstance()
                        .a();

                checkUserProfile(user);
            } else {
                int messangeId;
                if (response == null) {
                    // User pressed back button
                    messangeId = R.string.sign_in_cancelled;
                } else if (response.f() == 10){
                    messangeId = R.string.no_internet_connection;
                } else if (response.f() == 20) {
                    messangeId = R.string.unknown_error;
                } else {
                    messangeId = R.string.unknown_sign_in_response;
                }

                Snackbar.a(tryAgainButton, messangeId, Snackbar.LENGTH_SHORT)
                        .b();
                tryAgainButton.setEnabled(true);
            }
        }
    }

    /**
     * Reads the user's database node once: one outcome proceeds straight on, the other creates the
     * profile first.
     */
    private void checkUserProfile(final n user) {
        g_2.a().c();

        // A missing display name becomes an empty string, so Member is always built with a
        // non-null name.
        final String displayName = user.a() != null ? user.a() : "";

        final Member profile = new Member(displayName);

        final e_2 userRef =
                FirebaseRefs.databaseRoot().a(user.h());

        Log.d(TAG, "before listener: " + user.h());
        userRef.b(new p() {
            @Override
            public void onDataChange(b_2 dataSnapshot) {
                Log.d(TAG, "ONdATACHANGE");
                if (dataSnapshot.b()) {
                    onUserCreated();
                } else {
                    createUserProfile(userRef, profile);
                }
            }

            @Override
            public void onCancelled(c_2 databaseError) {
                Log.e(TAG, "createUserProfile cancelled:" + databaseError.b());
                // If the read is cancelled, the activity closes rather than leaving the user on a
                // disabled button.
                finish();
            }
        });
    }

    private void createUserProfile(e_2 userRef, Member user) {
        // Both the success and failure callbacks hide this loading state.
        showLoadingState(true, getString(R.string.create_user_account), 0);

        userRef.a(user)
                .a(this, new OnSuccessListener<Void>() {
                    @Override
                    public void a(Void aVoid) {
                        onUserCreated();
                    }
                }).a(this, new OnFailureListener() {
                    @Override
                    public void a(Exception e) {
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
        String iid = FirebaseInstanceId.a().c();
        // Without an instance id the online entry is not written, but sign-in still completes.
        if (iid != null) {
            String uid = FirebaseRefs.currentUid();
            FirebaseRefs.onlineRef(uid)
                    .a(iid)
                    .a(true);
        }

        SharedPreferences prefs = PrefsHelper.get(this);
        // Saved before MainActivity starts so the flag is already set when it opens.
        prefs.edit().putBoolean("key_full_login", true).apply();

        startActivity(new Intent(this, MainActivity.class));
        startService(new Intent(this, PresenceService.class));
        finish();
    }
}
