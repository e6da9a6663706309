// Stand-in for the ad service's full-screen ad: ad services are not rebuilt here. No ad is ever
// loaded, so isLoaded() answers false and the ad never shows.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * The SDK throws without an ad unit id; this doesn't.
     */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
