// Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: an interstitial
// counts as loaded once loadAd was called, and show() uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        // Counts as loaded at once, unlike the SDK's network load.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
