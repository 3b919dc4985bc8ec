/*
 * Wraps one runtime permission check with its own request code. If the permission is already held,
 * the callback runs at once. Otherwise the activity must forward onRequestPermissionsResult to
 * handleResult.
 */
package com.calnerel.main;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.Arrays;

/** One runtime permission request and the callback that gets its answer. */
public class PermissionRequest {
    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * Static, so each request in the process gets a distinct code, starting at 100.
     */
    private static int nextCode = 100;
    private final String permission;
    private final int requestCode;
    private final PermissionCallback callback;

    private PermissionRequest(String permission, int requestCode, PermissionCallback callback) {
        this.permission = permission;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /** Answers at once when the permission is held, else asks the user. */
    public static PermissionRequest request(String permission, Activity activity, PermissionCallback callback) {
        // A code is taken even when no dialog is shown.
        PermissionRequest req = new PermissionRequest(permission, nextCode++, callback);
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            // Runs synchronously, before request() returns.
            callback.onGranted();
        } else {
            activity.requestPermissions(new String[]{permission}, req.requestCode);
        }
        return req;
    }

    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other requests are ignored, so one activity can pass every result to each of
        // its pending requests.
        if (requestCode != this.requestCode) return;
        // Looks the permission up by position, because grantResults lines up with permissions.
        int i = Arrays.asList(permissions).indexOf(permission);
        if (i < 0) return;
        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) callback.onGranted();
        else callback.onDenied();
    }
}
