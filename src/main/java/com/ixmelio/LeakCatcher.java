/*
 * Application subclass that sets up process-wide services once at start: LeakCanary, Firebase
 * crash collection, remote config with bundled defaults and an asynchronous fetch, and the Mobile
 * Ads SDK. It also holds a MainActivity reference that other code sets and reads.
 */
package com.ixmelio;

import android.app.Application;
import android.util.Log;

import com.ixmelio.util.LogTags;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.squareup.leakcanary.LeakCanary;

public class LeakCatcher extends Application {

    private static final String TAG = LogTags.tag("LeakCatcher");

    // keep a reference to firebase remote config
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Held by the application object, so it lives as long as the process unless
     * setMainActivity(null) clears it.
     */
    private MainActivity mainActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // LeakCanary runs its heap analysis in a separate process; returning here skips all app
        // setup in that process.
        if(LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        LeakCanary.install(this);

        // enable crash collection
        FirebaseCrash.setCrashCollectionEnabled(true);

        // get remote config references
        remoteConfig = FirebaseRemoteConfig.getInstance();

        // set developer options
        FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(settings);

        // set default values
        remoteConfig.setDefaults(R.xml.remote_config_defaults);

        Task<Void> remoteConfigFetchTask = remoteConfig.fetch();
        remoteConfigFetchTask
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {

                        if (task.isSuccessful()) {
                            Log.d(TAG, "remote config variables has been fetched");
                            // Fetched values take effect only after activation, so earlier reads
                            // still see the defaults or previously activated values.
                            remoteConfig.activateFetched();
                        } else {
                            Log.e(TAG, "FirebaseRemoteConfig: " + task.getException().getMessage());
                        }
                    }
                });

        // initialize mobile ads sdk
        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }
}
