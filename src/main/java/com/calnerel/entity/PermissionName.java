/*
 * Names the external storage write permission under a local constant.
 */
package com.calnerel.entity;

import android.Manifest;

public class PermissionName {
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
}
