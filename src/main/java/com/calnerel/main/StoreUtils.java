/*
 * Opens a URL, or this app's own store page, through an ACTION_VIEW intent.
 */
package com.calnerel.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens web and store pages. */
public class StoreUtils {
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-activity context start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openStorePage(Context context) {
        openUrl(context, "market://details?id=" + context.getPackageName());
    }
}
