/*
 * Stand-in for the ads service's start call (ads are not rebuilt here): it starts nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /**
     * Unlike the library, starts no SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
