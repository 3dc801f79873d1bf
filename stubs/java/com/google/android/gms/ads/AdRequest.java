/*
 * Stand-in for Google Mobile Ads' AdRequest (an ad service, not served): a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
