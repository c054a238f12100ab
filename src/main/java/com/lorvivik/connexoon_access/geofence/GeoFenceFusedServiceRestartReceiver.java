/*
 * Rebuilds a geofence start request from the extras of the broadcast it receives and passes it to
 * GeoFenceFusedServiceHelper.startService with fromAlarm set to true. Missing numeric extras
 * default to 0 and missing oids to null.
 */
package com.lorvivik.connexoon_access.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GeoFenceFusedServiceRestartReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        final double latitude = intent.getDoubleExtra(GeoFenceFusedService.KEY_LATITUDE, 0.0);
        final double longitude = intent.getDoubleExtra(GeoFenceFusedService.KEY_LONGITUDE, 0.0);
        final int count = intent.getIntExtra(GeoFenceFusedService.KEY_FENCE_COUNT, 0);
        final int radius = intent.getIntExtra(GeoFenceFusedService.KEY_RADIUS, 0);
        final int fenceScenarioScheduledDelay = intent.getIntExtra(GeoFenceFusedService.KEY_TIME_DELAY, 0);
        final String fenceScenarioOid = intent.getStringExtra(GeoFenceFusedService.KEY_OID);
        final String fenceScenarioScheduledOid = intent.getStringExtra(GeoFenceFusedService.KEY_SCH_OID);
        // The restart is dropped while the stored geofence flag is off, for example after
        // launchScenario has called GeoFencePreference.stopReq.
        boolean isGeofence = GeoFencePreference.isGeofence();
        if (!isGeofence) {
            GeoFenceManager.log("Restart Service request", "restart stopped because fence is stopped");
            return;
        }

        GeoFenceFusedServiceHelper.startService(context, radius, latitude, longitude, count, fenceScenarioOid, fenceScenarioScheduledDelay, fenceScenarioScheduledOid, true);
        GeoFenceManager.log("Restart Service request", "radius " + radius + "\n lat " + latitude + "\n lon " + longitude);
    }
}
