/*
 * Reads this package's first install time and last update time from the package manager, in
 * milliseconds since the epoch. If the package cannot be found, both become the current time. load
 * returns the same object so the call can be chained.
 */
package com.calnerel.entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** When this package was installed and last updated. */
public class InstallInfo {
    public long firstInstallTime;
    public long lastUpdateTime;

    public InstallInfo load(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            firstInstallTime = pi.firstInstallTime;
            lastUpdateTime = pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            firstInstallTime = lastUpdateTime = System.currentTimeMillis();
        }
        return this;
    }
}
