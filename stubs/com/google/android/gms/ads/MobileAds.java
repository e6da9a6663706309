// Stand-in for the ad service's start-up call: ad services are not rebuilt here; it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void a(Context context, String appId) {
    }
}
