/*
 * Entry point for activities to start the fence service, at a given location or at the user's
 * current one, and to stop it. It also keeps a diagnostic log in a file on external storage, and
 * the static log method is what the other geofence classes call for tracing. The file holds a
 * single JSON array: log rewrites the whole file with each new entry appended, and getLogs parses
 * it back into GFLog objects.
 */
package com.lorvivik.connexoon_access.geofence;

import android.app.Activity;
import android.os.Environment;
import android.text.TextUtils;

import com.modulotech.epos.manager.EPOSManager;
import com.modulotech.epos.manager.EPSetupManager;
import com.modulotech.epos.models.UserLocation;
import com.modulotech.epos.utils.FileUtils;
import com.lorvivik.connexoon_access.geofence.logs.GFLog;
import com.lorvivik.connexoon_access.widgets.WidgetsScenarioSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GeoFenceManager implements EPOSManager {

    public static final String TAG = GeoFenceManager.class.getSimpleName();

    private static GeoFenceManager sInstance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static GeoFenceManager getInstance() {
        if (sInstance == null) {
            sInstance = new GeoFenceManager();
        }
        return sInstance;
    }

    @Override public void initialize() {

    }

    @Override public void clear() {

    }

    public boolean isGeoFence() {
        return GeoFencePreference.isGeofence();
    }

    public boolean startService(final Activity activity, final String actionGroupOid, final int schedGroupDelay,
                                final String schedGroupOid, final double latitude, final double longitude,
                                int geofenceRadius) {
        // A fresh start always uses fence count 0. The method always returns true because it only
        // posts the intent.
        GeoFenceFusedServiceHelper.startService(activity, geofenceRadius, latitude, longitude, 0, actionGroupOid, schedGroupDelay, schedGroupOid);
        return true;
    }

    public boolean startService(final Activity activity, final boolean perimeter, final String actionGroupOid, final int schedGroupDelay,
                                final String schedGroupOid, int geofenceRadius) {
        // Uses the user location known to EPSetupManager as the fence centre; when there is none,
        // nothing is started and false is returned.
        UserLocation currentLocation = EPSetupManager.getInstance().getCurrentUserLocation();
        if (currentLocation == null) {
            return false;
        }
        return startService(activity, actionGroupOid, schedGroupDelay, schedGroupOid,
                Double.valueOf(currentLocation.getLatitude()), Double.valueOf(currentLocation.getLongitude()),
                geofenceRadius);
    }

    public boolean stopService(final Activity activity) {
        GeoFenceFusedServiceHelper.stopService(activity);
        WidgetsScenarioSyncManager.showGps(activity, false);
        return true;
    }

    /**
     * Returns null when the file is empty, does not start with "[", or fails to parse as a JSON
     * array; otherwise it returns one GFLog per array element.
     */
    public static List<GFLog> getLogs() {
        final String path = GeoFenceManager.fencePath();
        FileUtils.ensurePath(path);
        final File file = new File(path);
        String msgstr = com.lorvivik.connexoon.utils.FileUtils.getStringFromFile(file);
        if(!TextUtils.isEmpty(msgstr) && msgstr.startsWith("[")){
            try {
                final JSONArray entries = new JSONArray(msgstr);
                final List<GFLog> array = new ArrayList<GFLog>(entries.length());
                for (int i = 0; i < entries.length(); i++) array.add(new GFLog(entries.optJSONObject(i)));
                return array;
            } catch (JSONException e) { e.printStackTrace(); }
        }
        return null;
    }

    private static String removeLastChar(String s) {
        return s.substring(0, s.length() - 1);
    }

    /** LOG **/
    public static void clearfenceLog(){ FileUtils.deleteFile(fencePath()); }

    /**
     * Every entry reads and rewrites the whole file. If the file holds "[A]", the trailing "]" is
     * cut and "[A,B]" is written; if it is empty or does not start with "[", it is replaced by
     * "[B]". The stream opens without append mode, so the rebuilt text overwrites the old content.
     */
    public static void log(final String clas, final String msg) {
        final String path = fencePath();
        FileUtils.ensurePath(path);
        final String logs = com.lorvivik.connexoon.utils.FileUtils.getStringFromFile(new File(path));
        final String entry = new GFLog(clas, msg).toJSON();
        final String text = TextUtils.isEmpty(logs) || !logs.startsWith("[") ? "[" + entry + "]" : removeLastChar(logs) + "," + entry + "]";
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8")) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Absolute path under the external storage root; log and getLogs both call
     * FileUtils.ensurePath on it before reading.
     */
    public static String fencePath() { return Environment.getExternalStorageDirectory().getPath() + "/FENCE/logFenceNew.txt"; }

}
