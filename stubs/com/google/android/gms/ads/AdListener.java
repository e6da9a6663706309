// Stand-in for the ad service's listener: ad services are not rebuilt here, so no call ever comes.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
