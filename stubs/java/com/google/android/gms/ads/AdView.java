// Stand-in for Google Mobile Ads' banner view (the SDK is not served here): a plain empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void resume() {
        Log.i("AdView", "resume");
    }

    public void destroy() {
        removeAllViews();
    }
}
