/*
 * Groups small Android helpers: a clock shifted by a server time offset, relative-time text, a
 * state color, a resource URI, default shared preferences, a notification large-icon loader and a
 * reusable counter transaction handler. The static helpers keep no shared state. getRelativeTime
 * measures "now" with getTimestamp, so both follow the same offset.
 */
package com.ixmelio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.storage.StorageReference;

import java.util.concurrent.ExecutionException;

public class PrefsHelper {
    private static final String TAG = LogTags.tag("Utils");

    /**
     * The offset in milliseconds is added to the device clock and the sum truncated, so 1000000
     * with offset -250.5 gives 999749.
     */
    public static long getTimestamp(double offset) {
        return (long) (System.currentTimeMillis() + offset);
    }

    public static int getStateColor(Context context, boolean isPrivate) {
        if (isPrivate)
            return ContextCompat.getColor(context, android.R.color.holo_red_dark);
        return ContextCompat.getColor(context, android.R.color.holo_green_dark);
    }

    public static String getRelativeTime(long time, double serverTimeOffset) {
        // The span is measured against the offset clock, not the raw device clock, and a minute is
        // the smallest unit shown.
        return DateUtils.getRelativeTimeSpanString(time, PrefsHelper.getTimestamp(serverTimeOffset), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static Uri getResourceUri(Context context, int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId);
    }

    /**
     * Clears the previous request before starting a new one, then loads the bitmap through the
     * application context at the platform's large-icon size. The new FutureTarget is returned so
     * the caller can pass it back as lastFuture on the next call.
     */
    public static FutureTarget<Bitmap> loadLargeIcon(Context context, NotificationCompat.Builder builder, StorageReference ref, FutureTarget<Bitmap> lastFuture, DiskCacheStrategy cacheStrategy) {
        if (lastFuture != null)
            Glide.clear(lastFuture);
        FutureTarget<Bitmap> futureTarget = Glide.with(context.getApplicationContext())
                .using(new FirebaseImageLoader())
                .load(ref)
                .asBitmap()
                .diskCacheStrategy(cacheStrategy)
                .into(context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                        context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height));

        // Waits for the bitmap off the main thread and sets it as the large icon
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                NotificationCompat.Builder notifBuilder = (NotificationCompat.Builder) params[0];
                FutureTarget<?> futureTarget = (FutureTarget<?>) params[1];
                try {
                    Bitmap bitmap = (Bitmap) futureTarget.get();
                    notifBuilder.setLargeIcon(bitmap);
                } catch (InterruptedException | ExecutionException e) {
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
     * Increments a Long counter and can cap how many times doTransaction runs. retries counts
     * every run on this instance, so one handler serves one transaction. With maxRetries 2, runs
     * one and two increment and a third run aborts; a maxRetries of 0 or less means no cap.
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
        public Transaction.Result doTransaction(MutableData mutableData) {
            Long numVotes = mutableData.getValue(Long.class);
            Transaction.Result result;
            // A null value commits unchanged, letting Firebase rerun with the server value if the
            // local cache was empty.
            if (numVotes == null) {
                result = Transaction.success(mutableData);
            } else {
                if (maxRetries > 0) {
                    if (++retries > maxRetries) {
                        Log.e(TAG, "retries " + retries + ", max " + maxRetries + ", Aborting!!");
                        result = Transaction.abort();
                    } else {
                        numVotes++;
                        mutableData.setValue(numVotes);
                        result = Transaction.success(mutableData);
                    }
                } else {
                    numVotes++;
                    mutableData.setValue(numVotes);
                    result = Transaction.success(mutableData);
                }


            }
            return result;
        }

        @Override
        public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
            if (databaseError != null) {
                Log.e(TAG, label + ": " + databaseError.getMessage());
            }
        }
    }
}
