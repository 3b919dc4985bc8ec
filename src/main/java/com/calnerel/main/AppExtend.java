package com.calnerel.main;

/** Whether the app's screen is in the background. */
public class AppExtend {
    public static boolean inBackground;

    public static void activityPaused() {
        inBackground = true;
    }

    public static void activityResumed() {
        inBackground = false;
    }
}
