package com.zentavel.pawshield;

import android.app.Activity;

/**
 * STAND-IN for the game's adapter to the ad network, whose SDK is not served to this build.
 * It keeps the ads-disabled flag and has no network ad to show: showInterstitial runs onClosed at once.
 */
public final class AgsAdMobHelper {
    private static boolean adsDisabled;

    private AgsAdMobHelper() {}

    static void setAdsDisabled(boolean disabled) {
        adsDisabled = disabled;
    }

    static void showInterstitial(Activity activity, Runnable onClosed) {
        if (onClosed != null) onClosed.run();
    }
}
