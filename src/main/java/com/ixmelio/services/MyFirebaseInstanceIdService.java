package com.ixmelio.services;

import android.util.Log;

import com.ixmelio.util.FirebaseRefs;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * While this is true, refreshed tokens are only logged and never written under the current
     * user.
     */
    public static boolean loggingOut = false;

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // Get updated InstanceID token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("RankMeTag", "refreshed token: "+ refreshedToken);

        // The token is uploaded only when a user is signed in.
        final String currentUserId = FirebaseRefs.currentUid();
    // if the application is in the middle of logging out process we don't upload anything

        if (currentUserId != null && !loggingOut) {
            Log.d("RankMeTag", currentUserId + " and not in logging out process, uploading token");
            FirebaseRefs.tokensRef(currentUserId)
                    .child(refreshedToken)
                    .setValue(true);
        }
    }

}
