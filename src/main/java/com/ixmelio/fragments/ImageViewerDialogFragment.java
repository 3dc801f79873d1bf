/*
 * Shows one picture, read from a Firebase Storage URL, full screen and with pinch-to-zoom. The
 * static factory puts the path in the arguments bundle and onCreate reads it back. onViewCreated
 * passes the storage reference to ImageLoader with disk caching off, then attaches a touch handler
 * that changes the image matrix. onDestroyView clears any pending Glide load on the root view
 * before the view is torn down.
 */
package com.ixmelio.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.storage.FirebaseStorage;
import com.ixmelio.R;
import com.ixmelio.util.ImageLoader;

public class ImageViewerDialogFragment extends DialogFragment {
    private static final String ARG_STORAGE_URI = "arg_storage";

    private String storagePath;

    public ImageViewerDialogFragment() {
    }

    /**
     * Keeping the path in the arguments lets it survive when the framework recreates the fragment
     * through the empty constructor.
     */
    public static ImageViewerDialogFragment newInstance(String storagePath) {
        ImageViewerDialogFragment fragment = new ImageViewerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_STORAGE_URI, storagePath);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        storagePath = getArguments().getString(ARG_STORAGE_URI);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.item_slide_picture, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // The inflated layout root is itself the ImageView, so this cast holds only while
        // item_slide_picture has an ImageView as its root.
        final ImageView imageView = (ImageView) view;
        ImageLoader.load(FirebaseStorage.getInstance().getReferenceFromUrl(storagePath),
                imageView, null, DiskCacheStrategy.NONE);

        ImageMatrixTouchHandler touchHandler = new ImageMatrixTouchHandler(imageView.getContext());
        imageView.setOnTouchListener(touchHandler);
    }

    @Override
    public void onDestroyView() {
        Glide.clear(getView());
        super.onDestroyView();
    }
}
