// Stand-in for Firebase (not served here): writes to Log and nothing else.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    public static void initializeApp(Context context) {
        Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
    }
}
