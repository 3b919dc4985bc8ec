// Stand-in for Google Mobile Ads' native ad loader (the SDK is not served here): it hands a plain
// text ad to its listener at once, with no network.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener;

    public AdLoader(Context context, UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        listener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
    }
}
