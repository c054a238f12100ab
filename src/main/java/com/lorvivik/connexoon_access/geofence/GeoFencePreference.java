/*
 * Keeps geofence state in LocalPreferenceManager as strings written with saveCrypte: the on/off
 * flag for location updates, a comma-joined list of posted notification ids, the last alarm
 * refresh time and the total progress distance. Readers parse these strings back and return false,
 * null or -1 when nothing usable is stored.
 */
package com.lorvivik.connexoon_access.geofence;

import android.text.TextUtils;

import com.lorvivik.connexoon.manager.LocalPreferenceManager;

/**
 * This class will contains all shared preferences which are related to GeoFenceService
 */
public class GeoFencePreference {

    private static final String PREF_KEY_LOCATION_UPDATE = "updateRequestFence";
    private static final String PREF_KEY_PROGRESS_TOTAL = "progressTotalFence";
    private static final String PREF_KEY_NOTIFICATION = "pref_key_notification_id";
    private static final String PREF_KEY_ALARM_RESTART = "pref_key_alarm_restart";

    private static final String VALUE_ON = "1";
    private static final String VALUE_OFF = "0";

    // region RequestUpdate

    static void startReq(){
        LocalPreferenceManager.getInstance().saveCrypte(PREF_KEY_LOCATION_UPDATE, VALUE_ON);
    }

    static void stopReq(){
        LocalPreferenceManager.getInstance().saveCrypte(PREF_KEY_LOCATION_UPDATE, VALUE_OFF);
    }

    /**
     * True only when the stored value parses to 1; a missing value or "0" gives false.
     */
    static boolean isGeofence(){
        final String v = LocalPreferenceManager.getInstance().getCrypte(PREF_KEY_LOCATION_UPDATE);
        return !TextUtils.isEmpty(v) && Integer.valueOf(v) == 1;
    }

    // endregion

    // region NotificationIds

    static void saveNotificationId(final int notificationId) {
        // Each id is appended after a comma, so the stored string begins with one: saving 123 and
        // then 456 gives ",123,456".
        String fusedNotificationIds = getFusedNotificationIds();
        String futurPref = (TextUtils.isEmpty(fusedNotificationIds) ? "" : fusedNotificationIds) + "," + notificationId;
        LocalPreferenceManager.getInstance().saveCrypte(PREF_KEY_NOTIFICATION, futurPref);
    }

    private static String getFusedNotificationIds() {
        return LocalPreferenceManager.getInstance().getCrypte(PREF_KEY_NOTIFICATION);
    }

    static void removeAllNotificationIds() {
        LocalPreferenceManager.getInstance().removeKey(PREF_KEY_NOTIFICATION);
    }

    static int [] getNotificationIds() {
        String notificationIds = getFusedNotificationIds();
        if (TextUtils.isEmpty(notificationIds)) {
            return null;
        }

        // Splitting ",123,456" gives ["", "123", "456"]. Empty slots are skipped and stay 0, so
        // the result is [0, 123, 456].
        String[] ids = notificationIds.split(",");
        if (ids.length <= 0) {
            return null;
        }
        int[] integers = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            if (!TextUtils.isEmpty(ids[i])) {
                integers[i] = Integer.valueOf(ids[i]);
            }
        }
        return integers;
    }

    // endregion

    static void setAlarmRefreshTime(final long time) {
        LocalPreferenceManager.getInstance().saveCrypte(PREF_KEY_ALARM_RESTART, "" + time);
    }

    static long getLastAlarmRefreshTime() {
        String lastRefreshTime = LocalPreferenceManager.getInstance().getCrypte(PREF_KEY_ALARM_RESTART);
        // -1 means that no refresh time has been stored.
        return !TextUtils.isEmpty(lastRefreshTime) ? Long.parseLong(lastRefreshTime) : -1;
    }

    static void setTotalProgressDistance(final int progressTotal) {
        LocalPreferenceManager.getInstance().saveCrypte(PREF_KEY_PROGRESS_TOTAL, "" + progressTotal);
    }

    static int getTotalProgressDistance() {
        String progressTotal = LocalPreferenceManager.getInstance().getCrypte(PREF_KEY_PROGRESS_TOTAL);
        // Values below 100 are treated like a missing value and give -1: for example, 80 gives -1
        // and 250 gives 250.
        return !TextUtils.isEmpty(progressTotal) && Integer.parseInt(progressTotal) >= 100 ? Integer.parseInt(progressTotal) : -1;
    }
}
