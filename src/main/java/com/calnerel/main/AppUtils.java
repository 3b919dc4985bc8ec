package com.calnerel.main;

import android.content.Context;
import android.os.Build;

/** Small formatting and resource helpers. */
public class AppUtils {

    /** Milliseconds as "m:ss". */
    public String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /** A string in the locale the screen applied. */
    public static String localizedString(int res, Context context) {
        return context.getResources().getString(res);
    }

    public static String[] localizedArray(int res, Context context) {
        return context.getResources().getStringArray(res);
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getColor(Context context, int res) {
        return context.getResources().getColor(res, context.getTheme());
    }
}
