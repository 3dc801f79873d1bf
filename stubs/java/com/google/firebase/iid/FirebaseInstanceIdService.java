/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceIdService (not served): the base of the
 * app's service. The host calls onTokenRefresh itself.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
