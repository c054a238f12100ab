/* Stand-in for the shared base library's GeneralHelper (small UI helpers). */
package com.lorvivik.connexoon.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

public class GeneralHelper {

    /** A dialog (not shown) offering the location settings; null without an activity. */
    public static AlertDialog getEnableGPSDialog(int msgRes, final Activity activity) {
        if (activity == null) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(msgRes)
                .setPositiveButton("Settings", (dialog, which) ->
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
