/*
 * Stand-in for Google Mobile Ads' InterstitialAd (an ad service, not served): every load succeeds
 * and reports loaded; show reports opened and then closed. Reports come on the main thread after
 * the call returns.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        mainThread.post(() -> {
            loading = false;
            loaded = true;
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            mainThread.post(() -> {
                if (listener != null) {
                    listener.onAdOpened();
                    listener.onAdClosed();
                }
            });
        }
    }
}
