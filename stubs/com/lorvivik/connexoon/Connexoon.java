/* Stand-in for the shared base library's Application class (the statics the apps read). */
package com.lorvivik.connexoon;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.helper.ConnexoonAmbianceHelper;

import java.util.UUID;

public class Connexoon extends Application {

    public static Context CONTEXT;
    public static ConnexoonAmbianceHelper AMBIANCE_HELPER;
    public static boolean widgets;
    public static int APP_COLOR = 0xFFC8102E;
    public static int APP_COLOR_LIGHT = 0xFFF2B8C0;

    private static final String PREFS = "connexoon_install";
    private static final String KEY_INSTALL_ID = "install_id";

    @Override
    public void onCreate() {
        super.onCreate();
        CONTEXT = this;
    }

    public static boolean isOnline() {
        return isOnline(CONTEXT);
    }

    public static boolean isOnline(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getBuild() {
        if (CONTEXT == null) return "";
        try {
            return CONTEXT.getPackageManager().getPackageInfo(CONTEXT.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /** A per-install id, made once and kept in SharedPreferences. */
    public static String getImei() {
        if (CONTEXT == null) return null;
        SharedPreferences prefs = CONTEXT.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALL_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, id).apply();
        }
        return id;
    }

    public static String getScenarioNameWithAppName(String name) {
        return "Access - " + name + " - " + ConfigManager.getInstance().getUserName();
    }

    public static int getColorFromRes(int colorRes) {
        return ContextCompat.getColor(CONTEXT, colorRes);
    }
}
