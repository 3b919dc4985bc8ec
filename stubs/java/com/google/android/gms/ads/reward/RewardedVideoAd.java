// Stand-in for Google Mobile Ads' rewarded video (the SDK is not served here). It answers not
// loaded until loadAd is called, which only a test does.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.util.Log;

public class RewardedVideoAd {
    private boolean loaded;

    public void loadAd(String adUnitId) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("RewardedVideoAd", "show");
        loaded = false;
    }

    public void destroy(Context context) {
        loaded = false;
    }
}
