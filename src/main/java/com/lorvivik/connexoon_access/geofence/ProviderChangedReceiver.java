/*
 * Writes changes to the device's location settings into the geofence log. On a providers-changed
 * broadcast it records whether location is off or, if it is on, which of the GPS and network
 * providers are enabled.
 */
package com.lorvivik.connexoon_access.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Location provides changed Receiver
 */
public class ProviderChangedReceiver extends BroadcastReceiver {

    private static String TAG = ProviderChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the providers-changed action is handled; any other action is ignored.
        if(intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
            this.logLocationMode(context);

    }

    /** Logs the current location mode and which providers are enabled **/
    @SuppressWarnings("deprecation")
    private void logLocationMode(Context context) {
        // Reads the Settings.Secure location mode, which is deprecated (hence the suppression),
        // and treats a missing value as off.
        final int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        if (locationMode == Settings.Secure.LOCATION_MODE_OFF) {
            GeoFenceManager.log(TAG, "location OFF");
        } else {
            final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Both providers map to the high-accuracy text, GPS alone to the device-only text and
            // network alone to the battery-saving text. With neither enabled, an empty description
            // is logged after "location ON".
            final String content = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? "High accuracy. Uses GPS, Wi-Fi, and mobile networks to determine location"
                    : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? "Device only. Uses GPS to determine location"
                    : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? "Battery saving. Uses Wi-Fi and mobile networks to determine location"
                    : "";
            GeoFenceManager.log(TAG, "location ON \n" + content);
        }

    }


}
