package com.ixmelio.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Overloads without a strategy pass SOURCE, and every public overload passes a null listener.
 */
public class ImageLoader {
    public static void load(String url, ImageView imageView) {
        com.a.a.g_2.b(imageView.getContext())
                .a(url)
                .c()
                .a(com.a.a.d.b.b_2.SOURCE)
                .a(imageView);
    }

    public static void load(com.google.firebase.d.h ref, ImageView imageView, Drawable placeholder) {
        load(ref, imageView, placeholder, null, com.a.a.d.b.b_2.SOURCE);
    }

    public static void load(com.google.firebase.d.h ref, ImageView imageView, Drawable placeholder, com.a.a.d.b.b_2 diskCacheStrategy) {
        load(ref, imageView, placeholder, null, diskCacheStrategy);
    }

    private static void load(com.google.firebase.d.h ref, ImageView imageView, Drawable placeholder,
            com.a.a.h.f_2<com.google.firebase.d.h, com.a.a.d.d.b.b_2> listener, com.a.a.d.b.b_2 diskCacheStrategy) {
        com.a.a.d_2 request = com.a.a.g_2.b(imageView.getContext())
                .a(new com.firebase.ui.a.a.a_2())
                .a(ref);
        // The placeholder is optional; null skips it.
        if (placeholder != null)
            request.a(placeholder);
        request.d()
                .a(listener)
                .a(diskCacheStrategy)
                .a(imageView);
    }
}
