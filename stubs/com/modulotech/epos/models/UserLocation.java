/* Stand-in for the cloud SDK's UserLocation (the home's coordinates kept by the server). */
package com.modulotech.epos.models;

public class UserLocation {
    private final String latitude;
    private final String longitude;

    public UserLocation(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
