// Stand-in for Firebase Crashlytics (not served here): writes to Log and nothing else.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    public static FirebaseCrashlytics getInstance() {
        return new FirebaseCrashlytics();
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", String.valueOf(message));
    }
}
