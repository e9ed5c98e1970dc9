/*
 * Answers permission checks against the context held by MainApplication, through one shared
 * instance created when the class loads.
 */
package com.zalrebex.zangi.managers;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.zalrebex.zangi.MainApplication;

/** Checks of the permissions the app holds. */
public class PermissionManager {

    public static final PermissionManager instance = new PermissionManager();

    public boolean hasStoragePermission() {
        // Only read access to external storage counts as storage permission here.
        return ContextCompat.checkSelfPermission(MainApplication.getMainContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
