/*
 * Loads images into ImageViews with Glide, either from a URL string or from a Firebase Storage
 * reference through FirebaseUI's FirebaseImageLoader. Both public Storage overloads call one
 * private method with no listener, and the shorter overload defaults disk caching to SOURCE.
 */
package com.ixmelio.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.StorageReference;

public class ImageLoader {
    public static void load(String url, ImageView imageView) {
        // The URL load center-crops, caches the source bytes on disk and sets no placeholder.
        Glide.with(imageView.getContext())
                .load(url)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }

    public static void load(StorageReference ref, ImageView imageView, Drawable placeholder) {
        load(ref, imageView, placeholder, null, DiskCacheStrategy.SOURCE);
    }

    public static void load(StorageReference ref, ImageView imageView, Drawable placeholder, DiskCacheStrategy diskCacheStrategy) {
        load(ref, imageView, placeholder, null, diskCacheStrategy);
    }

    /**
     * A null placeholder leaves Glide's default. dontAnimate stops the fade when the image
     * arrives, and the listener passed here is null from both public overloads.
     */
    private static void load(StorageReference ref, ImageView imageView, Drawable placeholder,
            RequestListener<StorageReference, GlideDrawable> listener, DiskCacheStrategy diskCacheStrategy) {
        DrawableTypeRequest<StorageReference> request = Glide.with(imageView.getContext())
                .using(new FirebaseImageLoader())
                .load(ref);
        if (placeholder != null)
            request.placeholder(placeholder);
        request.dontAnimate()
                .listener(listener)
                .diskCacheStrategy(diskCacheStrategy)
                .into(imageView);
    }
}
