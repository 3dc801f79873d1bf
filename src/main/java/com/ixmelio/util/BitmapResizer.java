package com.ixmelio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Scales a picked picture (a Uri) or a given bitmap down in the background: to the full-size
 * limit, to the thumbnail limit, or to both. The limits bound the longer side in pixels; -1 marks
 * one that is not used. The listener hears the result on the main thread.
 */
public class BitmapResizer {
    private static final String TAG = LogTags.tag("BitmapResizer");

    private final Context context;
    private final ResizeMode mode;
    private final int fullMaxDimension;
    private final int thumbMaxDimension;
    private final Bitmap source;
    private final ResizeListener listener;
    private ResizeTask task;

    public BitmapResizer(Context context, ResizeMode mode, ResizeListener listener,
                         int fullMaxDimension, int thumbMaxDimension, Bitmap source) {
        this.context = context.getApplicationContext();
        this.mode = mode;
        this.listener = listener;
        this.fullMaxDimension = fullMaxDimension;
        this.thumbMaxDimension = thumbMaxDimension;
        this.source = source;
    }

    /**
     * Starts resizing the picture at uri, or the given bitmap when uri is null. The listener gets
     * (full size, thumbnail): in FULLSIZE mode the thumbnail is null, in THUMB mode the full size
     * is the source itself; both are null when the picture cannot be read.
     */
    public void resize(Uri uri) {
        cancel();
        task = new ResizeTask(uri);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Stops a resize that is running; its listener hears nothing. */
    public void cancel() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    /**
     * The largest power of two to sample the image down with that keeps both sides at least as
     * large as requested.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private Bitmap decode(Uri uri, int maxDimension) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = calculateInSampleSize(options, maxDimension, maxDimension);
        options.inJustDecodeBounds = false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static Bitmap scale(Bitmap bitmap, int maxDimension) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxDimension)
            return bitmap;
        float factor = (float) maxDimension / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor),
                Math.round(bitmap.getHeight() * factor), true);
    }

    private class ResizeTask extends AsyncTask<Void, Void, Bitmap[]> {
        private final Uri uri;

        ResizeTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected Bitmap[] doInBackground(Void... params) {
            try {
                int largest = Math.max(fullMaxDimension, thumbMaxDimension);
                Bitmap picture = uri != null ? decode(uri, largest) : source;
                if (picture == null)
                    return new Bitmap[2];
                switch (mode) {
                    case FULLSIZE:
                        return new Bitmap[]{scale(picture, fullMaxDimension), null};
                    case THUMB:
                        return new Bitmap[]{picture, scale(picture, thumbMaxDimension)};
                    default:
                        return new Bitmap[]{scale(picture, fullMaxDimension), scale(picture, thumbMaxDimension)};
                }
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "resize failed", e);
                return new Bitmap[2];
            }
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            if (task == this) {
                task = null;
                listener.onResized(result[0], result[1]);
            }
        }
    }

    public enum ResizeMode {
        FULLSIZE,
        THUMB,
        BOTH
    }

    public interface ResizeListener {
        void onResized(Bitmap fullSize, Bitmap thumbnail);
    }
}
