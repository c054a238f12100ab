/* Stand-in for the shared base library's LocalPreferenceManager: plain and encrypted values in SharedPreferences. */
package com.lorvivik.connexoon.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.modulotech.encryption.CryptUtils;

public class LocalPreferenceManager {

    public static final String KEY_LOGIN = "lqdoqsginConx";
    public static final String KEY_PASSWORD = "paswxswokqrdConx";

    private static final String PREFS = "connexoon_preferences";
    private static final String KEY_SERVER = "selected_server";
    private static final String KEY_GEOFENCE = "geofence_activate";

    private static LocalPreferenceManager sInstance;
    private String cryptKey;

    public static LocalPreferenceManager getInstance() {
        if (sInstance == null) sInstance = new LocalPreferenceManager();
        return sInstance;
    }

    /** The key saveCrypte/getCrypte use; the app hands it over when it starts. */
    public void setCryptKey(String key) {
        cryptKey = key;
    }

    public void saveCrypte(String key, String value) {
        String secret = requireKey();
        if (value == null) {
            removeKey(key);
            return;
        }
        prefs().edit().putString(key, CryptUtils.encrypt(secret, value)).apply();
    }

    /** Null when nothing is saved under the key or it can't be read with the current key. */
    public String getCrypte(String key) {
        String secret = requireKey();
        String cipher = prefs().getString(key, null);
        return cipher == null ? null : CryptUtils.decrypt(secret, cipher);
    }

    public void removeKey(String key) {
        prefs().edit().remove(key).apply();
    }

    public void save(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public String get(String key) {
        return prefs().getString(key, null);
    }

    public String getSelectedServer() {
        return get(KEY_SERVER);
    }

    public void setSelectedServer(String server) {
        save(KEY_SERVER, server);
    }

    public boolean isGeoFenceActivate() {
        return prefs().getBoolean(KEY_GEOFENCE, false);
    }

    public void setGeoFenceActivate(boolean activate) {
        prefs().edit().putBoolean(KEY_GEOFENCE, activate).apply();
    }

    private String requireKey() {
        if (cryptKey == null) throw new IllegalStateException("no key");
        return cryptKey;
    }

    private SharedPreferences prefs() {
        return Connexoon.CONTEXT.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
