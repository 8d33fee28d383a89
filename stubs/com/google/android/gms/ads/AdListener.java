/*
 * Stand-in for the ads service's listener (ads are not rebuilt here): only the members that
 * AdHelper overrides. The stand-in never loads an ad, so it calls none of them. b, c and d are
 * the service's other events, which AdHelper only passes on, under the names its callers use.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
