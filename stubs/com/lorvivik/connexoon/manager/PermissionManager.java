/* Stand-in for the shared base library's PermissionManager. */
package com.lorvivik.connexoon.manager;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionManager {

    private static PermissionManager sInstance;

    public static PermissionManager getInstance() {
        if (sInstance == null) sInstance = new PermissionManager();
        return sInstance;
    }

    public boolean isPermissionPresent(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
