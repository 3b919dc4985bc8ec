/*
 * Keeps one process-wide list of loaded native ads and hands them out round-robin.
 */
package com.calnerel.main;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

/** The native ads loaded so far, shown in turn. */
public class NativeAdManager {
    public static final Holder nativeAds = new Holder();

    public static class Holder {
        private final List<UnifiedNativeAd> ads = new ArrayList<>();
        private int next;

        public List<UnifiedNativeAd> getAds() {
            return ads;
        }

        public UnifiedNativeAd nextAd() {
            // Cycles by modulo: with 3 ads, successive calls return indexes 0, 1, 2, 0. An empty
            // list makes the modulo throw ArithmeticException.
            return ads.get(next++ % ads.size());
        }

        public void bindAd(UnifiedNativeAd ad, UnifiedNativeAdView view) {
            view.setNativeAd(ad);
        }
    }
}
