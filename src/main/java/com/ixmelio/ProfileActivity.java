/*
 * Hosts ProfileFragment to show either the signed-in user's profile or another user's, chosen by
 * intent extras, and answers the fragment's callbacks. onCreate reads an optional user id, an
 * optional serialized candidate User and an add-picture flag, then asks the fragment to show that
 * user. When the fragment reports the candidate ready, the stored flag decides whether to open the
 * add-picture flow, once at most. onUserChanged reloads the fragment only for a different id, and
 * the permission callbacks do nothing.
 */
package com.ixmelio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ixmelio.audio.BaseActivity;
import com.ixmelio.model.User;
import com.ixmelio.util.FirebaseRefs;
import com.ixmelio.util.LogTags;
import com.ixmelio.fragments.ProfileFragment;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ProfileActivity extends BaseActivity
    implements ProfileFragment.ProfileCallbacks, EasyPermissions.PermissionCallbacks {

    private static final String TAG = LogTags.tag("ProfileActivity");

    private ProfileFragment profileFragment;

    // null when the own profile is shown, otherwise the id of the shown user
    private String userId;
    /**
     * Read from the intent in onCreate and cleared after the first onCandidateReady, so the
     * add-picture prompt opens at most once per activity.
     */
    private boolean pendingAddPicture;


    @Override
    protected void onSetup() {
        // does nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_profile);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentById(R.id
                .fragment_profile);

        // Without this extra the fragment shows FirebaseRefs.currentUid() and userId stays null.
        final String potentialId = getIntent().getStringExtra("extra_user_id");

        final Bundle bundle = getIntent().getBundleExtra("extra_candidate");

        // The User sits inside a bundle stored under the same key as the bundle itself; a missing
        // bundle gives a null candidate.
        final User candidate = bundle != null ?
                (User) bundle.getSerializable("extra_candidate") : null;

        profileFragment.showUser(potentialId != null ?
                        potentialId : FirebaseRefs.currentUid(),
                candidate, null);

        userId = potentialId;
        pendingAddPicture = getIntent().getBooleanExtra("extra_add_picture", false);
    }

    @Override
    public void onCandidateReady() {
        if(pendingAddPicture) {
            // Uses the fragment's own newCandidateListener, and the dialog click listener passed
            // here closes the activity.
            profileFragment.addPicture(profileFragment.newCandidateListener, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    finish();
                }
            });
        }
        pendingAddPicture = false;

    }

    @Override
    public void onCandidateCreated() {
        // Sets RESULT_OK so the activity that started this one can tell that a candidate was
        // created.
        setResult(Activity.RESULT_OK);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // do nothing
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // do nothing
    }

    @Override
    public void onUserChanged(String potentialId) {
        // potentialId must not be null here. Because userId is null for the own profile, choosing
        // the own id from there still counts as a change and reloads.
        if (potentialId.equals(userId)) {
            Log.d(TAG, "same user profile choosed, do nothing");
        } else {
            userId = potentialId;
            profileFragment.showUser(potentialId, null, null);
        }

    }
}
