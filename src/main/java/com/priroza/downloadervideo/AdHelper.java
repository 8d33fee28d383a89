/*
 * Loads ads into two static slots. loadInterstitial creates an interstitial for the ad unit id
 * read from a string resource, attaches a listener whose onAdLoaded shows it at once, and then
 * requests it. loadBanner finds the AdView with id ad_view in the given view tree and loads a
 * request into it. The interstitial field is public and shared, so each call replaces the previous
 * ad. requestInterstitial and showInterstitialIfLoaded both rely on loadInterstitial having set
 * that field first. Any exception is caught and printed.
 */
package com.priroza.downloadervideo;

import android.content.Context;
import android.view.View;

import com.downloadervideo.instaandfacebookdownloader.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {
    public static InterstitialAd interstitialAd;
    private static AdView bannerAd;

    public static void loadInterstitial(Context context, int resId) {
        try {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getResources().getString(resId));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void d() {
                    super.d();
                }

                @Override
                public void c() {
                    super.c();
                }

                @Override
                public void b() {
                    super.b();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                }

                // Showing from the load callback makes the interstitial appear as soon as its
                // request completes, with no separate trigger.
                @Override
                public void onAdLoaded() {
                    AdHelper.showInterstitialIfLoaded();
                }
            });
            AdHelper.requestInterstitial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadBanner(Context context, View decorView) {
        try {
            // If the tree has no view with this id, the result is null and loadAd throws a
            // NullPointerException, which the catch below prints, so no banner loads.
            bannerAd = (AdView) decorView.findViewById(R.id.ad_view);
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
            // The listener is attached after loadAd, and each override only calls the base class.
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void d() {
                    super.d();
                }

                @Override
                public void c() {
                    super.c();
                }

                @Override
                public void b() {
                    super.b();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
           });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void requestInterstitial() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private static void showInterstitialIfLoaded() {
        // Checking isLoaded keeps show from being called before an ad is ready.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
