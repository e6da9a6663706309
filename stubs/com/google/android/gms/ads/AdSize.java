// Stand-in for the ad service's banner size: ad services are not rebuilt here.
package com.google.android.gms.ads;

/**
 * The SDK's BANNER is 320x50; this one has no size.
 */
public class AdSize {
    /** The size the app asks for on every banner. */
    public static final AdSize BANNER = new AdSize();
}
