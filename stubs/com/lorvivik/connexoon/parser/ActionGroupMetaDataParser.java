/* Stand-in for the shared base library's parser of the action group metadata the apps write. */
package com.lorvivik.connexoon.parser;

import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.modulotech.epos.manager.EPSetupManager;
import com.modulotech.epos.models.UserLocation;

import org.json.JSONObject;

public class ActionGroupMetaDataParser {

    private static ActionGroupMetaDataParser sInstance;

    private int geoFenceType;
    private boolean geoFenceEnabled;
    private int geoFenceRadius;

    public static ActionGroupMetaDataParser getInstance() {
        if (sInstance == null) sInstance = new ActionGroupMetaDataParser();
        return sInstance;
    }

    /** Keeps the geofence values of the metadata for the instance getters. */
    public void parse(String metadata) {
        geoFenceType = getGeoFenceType(metadata);
        geoFenceEnabled = isGeoFenceEnabled(metadata);
        geoFenceRadius = getGeoFenceRadius(metadata);
    }

    public int getGeoFenceType() {
        return geoFenceType;
    }

    public boolean isGeoFenceEnabled() {
        return geoFenceEnabled;
    }

    public int getGeoFenceRadius() {
        return geoFenceRadius;
    }

    public static int getPositionFromMetaData(String metadata) {
        return getInt(metadata, "position");
    }

    /** "up" or "down", or null. */
    public static String getInternalPosition(String metadata) {
        return getString(metadata, "internalPosition");
    }

    public static boolean isMetaDataVersion2(String metadata) {
        return getInt(metadata, "metaDataVersion") == 2;
    }

    /** The owner's user id, "" when the metadata has none (callers compare it without a null check). */
    public static String getUserIdMetaData(String metadata) {
        String userId = getString(metadata, "userId");
        return userId == null ? "" : userId;
    }

    public static String getConnexoonTypeFromMetaData(String metadata) {
        return getString(metadata, "connexoonType");
    }

    public static String getPhoneId(String metadata) {
        return getString(metadata, "phoneId");
    }

    /** Written as 1/0 by the editors; a JSON boolean is read too. */
    public static boolean isGeoFenceEnabled(String metadata) {
        JSONObject json = toJson(metadata);
        if (json == null) return false;
        return json.optInt("geoFencingEnabled", 0) != 0 || json.optBoolean("geoFencingEnabled", false);
    }

    public static int getGeoFenceType(String metadata) {
        return getInt(metadata, "geoFence");
    }

    public static int getGeoFenceRadius(String metadata) {
        return getInt(metadata, "radius");
    }

    /** Milliseconds. */
    public static int getScheduledTime(String metadata) {
        return getInt(metadata, "scheduledTime");
    }

    public static double getLatitude(String user) {
        String saved = LocalPreferenceManager.getInstance().get("latitude_" + user);
        if (saved != null) return parseDouble(saved);
        UserLocation location = EPSetupManager.getInstance().getCurrentUserLocation();
        return location != null ? parseDouble(location.getLatitude()) : 0;
    }

    public static double getLongitude(String user) {
        String saved = LocalPreferenceManager.getInstance().get("longitude_" + user);
        if (saved != null) return parseDouble(saved);
        UserLocation location = EPSetupManager.getInstance().getCurrentUserLocation();
        return location != null ? parseDouble(location.getLongitude()) : 0;
    }

    /** The home coordinates for this user, read back by getLatitude/getLongitude. */
    public static void setHomeLocation(String user, double latitude, double longitude) {
        LocalPreferenceManager.getInstance().save("latitude_" + user, String.valueOf(latitude));
        LocalPreferenceManager.getInstance().save("longitude_" + user, String.valueOf(longitude));
    }

    private static JSONObject toJson(String metadata) {
        if (metadata == null || metadata.isEmpty()) return null;
        try {
            return new JSONObject(metadata);
        } catch (Exception e) {
            return null;
        }
    }

    private static int getInt(String metadata, String key) {
        JSONObject json = toJson(metadata);
        return json == null ? 0 : json.optInt(key, 0);
    }

    private static String getString(String metadata, String key) {
        JSONObject json = toJson(metadata);
        if (json == null || json.isNull(key)) return null;
        return json.optString(key, null);
    }

    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (Exception e) {
            return 0;
        }
    }
}
