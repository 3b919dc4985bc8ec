/*
 * Requests a native ad and, when it arrives, adds it to NativeAdManager's shared list, inflates
 * the horizontal ad layout into the banner and binds the ad to it.
 */
package com.calnerel.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.minyue.minnanyu100.R;

/** Loads a native ad, keeps it in NativeAdManager and shows it in the banner. */
public class NativeAdLoader {
    private final Activity activity;
    private final LinearLayout banner;

    public NativeAdLoader(Activity activity, LinearLayout banner) {
        this.activity = activity;
        this.banner = banner;
    }

    public void load(View anchor, boolean large, float ratio) {
        // Each arriving ad is kept for NativeAdManager's rotation as well as shown here.
        new AdLoader(activity, ad -> {
            NativeAdManager.nativeAds.getAds().add(ad);
            UnifiedNativeAdView view = (UnifiedNativeAdView) LayoutInflater.from(activity)
                    .inflate(R.layout.ad_native_hor, banner, false);
            NativeAdManager.nativeAds.bindAd(ad, view);
            // Clears the banner first, so only the newest ad is visible.
            banner.removeAllViews();
            banner.addView(view);
        }).loadAd();
    }
}
