// Stand-in for Google Mobile Ads' native ad view (the SDK is not served here): shows the ad's
// headline as plain text.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UnifiedNativeAdView extends FrameLayout {
    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(UnifiedNativeAd ad) {
        TextView headline = new TextView(getContext());
        headline.setText(ad.getHeadline());
        removeAllViews();
        addView(headline);
    }
}
