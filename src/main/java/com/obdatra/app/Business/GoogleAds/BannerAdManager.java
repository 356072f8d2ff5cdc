/*
 * Requests a default ad for the given AdView; the view's own unit and size settings decide what
 * loads into it.
 */
package com.obdatra.app.Business.GoogleAds;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads banner ads into the ad cells.
 */
public class BannerAdManager {

    public static void showBannerAd(Context context, String appId, AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
