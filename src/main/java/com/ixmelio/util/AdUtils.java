package com.ixmelio.util;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the request every interstitial loads with.
 */
public class AdUtils {

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }
}
