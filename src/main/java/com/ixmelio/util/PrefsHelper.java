package com.ixmelio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.b.an;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import java.util.concurrent.ExecutionException;

public class PrefsHelper {
    private static final String TAG = LogTags.tag("Utils");

    /**
     * offset is in milliseconds and is added to the local clock before truncating to long.
     */
    public static long getTimestamp(double offset) {
        return (long) (System.currentTimeMillis() + offset);
    }

    public static int getStateColor(Context context, boolean isPrivate) {
        if (isPrivate)
            return android.support.v4.c.b_2.c(context, android.R.color.holo_red_dark);
        return android.support.v4.c.b_2.c(context, android.R.color.holo_green_dark);
    }

    public static String getRelativeTime(long time, double serverTimeOffset) {
        // "Now" uses the same offset clock, so the span is measured against server-adjusted time
        // at minute resolution.
        return DateUtils.getRelativeTimeSpanString(time, PrefsHelper.getTimestamp(serverTimeOffset), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static Uri getResourceUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }

    public static com.a.a.h.a_2 loadLargeIcon(Context context, an.d_2 builder, com.google.firebase.d.h ref, com.a.a.h.a_2 lastFuture, com.a.a.d.b.b_2 cacheStrategy) {
        // Callers pass back the future returned last time; it is handed to the loader before the
        // new request starts.
        if (lastFuture != null)
            com.a.a.g_2.a(lastFuture);
        // The request is sized to the platform's notification large icon dimensions.
        com.a.a.h.a_2 futureTarget = com.a.a.g_2.b(context.getApplicationContext())
                .a(new com.firebase.ui.a.a.a_2())
                .a(ref)
                .j()
                .a(cacheStrategy)
                .c(context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height));

        // Waits for the bitmap off the main thread and sets it as the large icon
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // get() blocks, so it runs here and not on the calling thread. The builder changes
                // later, so a notification built before the bitmap arrives has no large icon.
                an.d_2 notifBuilder = (an.d_2) params[0];
                com.a.a.h.a_2 futureTarget = (com.a.a.h.a_2) params[1];
                try {
                    Bitmap bitmap = (Bitmap) futureTarget.get();
                    notifBuilder.setLargeIcon(bitmap);
                } catch (InterruptedException | ExecutionException e) {
                    // On failure the builder keeps no large icon.
                    Log.e(TAG, e.getMessage());
                }
                return null;
            }
        }.execute(builder, futureTarget);
        return futureTarget;
    }

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Increments a Long counter and logs errors under label. A missing value is left missing.
     * maxRetries <= 0 means no cap.
     */
    public static class TransactionErrorHandler implements Transaction.Handler {

        private String label;
        private int maxRetries;
        private int retries;

        public TransactionErrorHandler(int maxRetries, String label) {
            this.label = label;
            this.maxRetries = maxRetries;
            this.retries = 0;
        }

        @Override
        public Transaction.Result a(MutableData mutableData) {
            Long numVotes = mutableData.a(Long.class);
            Transaction.Result result;
            if (numVotes == null) {
                result = Transaction.success(mutableData);
            } else {
                if (maxRetries > 0) {
                    // retries counts every run that finds a value, across reruns of the same
                    // instance. Example: maxRetries 3 lets three runs increment, and the fourth
                    // aborts, so use one instance per transaction.
                    if (++retries > maxRetries) {
                        Log.e(TAG, "retries " + retries + ", max " + maxRetries + ", Aborting!!");
                        result = Transaction.abort();
                    } else {
                        numVotes++;
                        mutableData.a(numVotes);
                        result = Transaction.success(mutableData);
                    }
                } else {
                    numVotes++;
                    mutableData.a(numVotes);
                    result = Transaction.success(mutableData);
                }


            }
            return result;
        }

        @Override
        public void a(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            if (databaseError != null) {
                Log.e(TAG, label + ": " + databaseError.b());
            }
        }
    }
}
