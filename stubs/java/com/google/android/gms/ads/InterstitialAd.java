// Stand-in for Google Mobile Ads' interstitial ad (the SDK is not served here): the type only.
package com.google.android.gms.ads;

public class InterstitialAd {
}
