/*
 * Turns fence parameters into start and stop intents for GeoFenceFusedService, schedules or
 * cancels a broadcast alarm, and launches the fence's scenario through
 * ExtensionActionGroupOperation once a fence is reached. Start requests carry the fence under
 * GeoFenceFusedService keys, and GeoFenceFusedServiceRestartReceiver reads these keys back to call
 * startService again with fromAlarm true. launchScenario first checks connectivity and then clears
 * the stored geofence flag. It then gets the server and credential values and chooses an immediate
 * or a scheduled launch. On each of its three exit paths it sends a stop request to the service,
 * and the user sees the outcome as notifications from GeoFenceNotification.
 */
package com.lorvivik.connexoon_access.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.modulotech.epos.extensionOperation.ExtensionActionGroupOperation;
import com.modulotech.epos.manager.AuthenticationManager;
import com.modulotech.epos.manager.ExtensionManager;
import com.modulotech.epos.manager.InitManager;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.models.ScheduledActionGroup;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon_access.widgets.WidgetsScenarioSyncManager;

import java.util.List;

/**
 * Helper for GeoFenceFusedService:
 * this class is used to
 * 1) start / stop the location updates and the restart alarm
 * 2) auth, launch scenario if fence detected
 */
public class GeoFenceFusedServiceHelper {

    /**
     * Public wrapper that lets callers outside the package, such as GeoFenceManager, send the
     * disconnect request built by stopUpdate.
     */
    public static void stopService(Context context) {
        stopUpdate(context);
    }

    /**
     * Start this service for geofencing
     * @param context The context
     * @param radius Fence radius
     * @param latitude Fence latitude
     * @param longitude Fence longitude
     * @param fenceScenarioOid Fence oid to launch
     * @param fenceScenarioScheduledDelay Fence schedule delay
     * @param fenceScenarioScheduledOid Fence schedule Oid
     */
    static void startService(final Context context, final int radius, final double latitude, final double longitude, final int count, final String fenceScenarioOid, int fenceScenarioScheduledDelay, String fenceScenarioScheduledOid) {
        // A direct start, so fromAlarm is false; the restart receiver calls the overload below
        // with true instead.
        startService(context, radius, latitude, longitude, count, fenceScenarioOid, fenceScenarioScheduledDelay, fenceScenarioScheduledOid, false);
    }

    /**
     * Stopping is requested by delivering an intent with the "disconnect" extra set to true
     * through startService, the same channel that start requests use.
     */
    static void stopUpdate(final Context context) {
        final Intent intent = new Intent(context, GeoFenceFusedService.class);
        intent.putExtra("disconnect", true);
        context.startService(intent);
    }

    /**
     * GeoFenceFusedServiceRestartReceiver reads these extras back from the alarm intent under the
     * same keys.
     */
    static void startService(final Context context, final int radius, final double latitude, final double longitude, final int count, final String fenceScenarioOid, int fenceScenarioScheduledDelay, String fenceScenarioScheduledOid, boolean fromAlarm) {
        final Intent intent = new Intent(context, GeoFenceFusedService.class);
        // KEY_START_UPDATES marks this as a start request. The remaining extras carry the fence
        // centre, radius and count, plus the scenario oids and delay, which match the parameters
        // of launchScenario.
        intent.putExtra(GeoFenceFusedService.KEY_START_UPDATES, true);
        intent.putExtra(GeoFenceFusedService.KEY_RADIUS, radius);
        intent.putExtra(GeoFenceFusedService.KEY_FENCE_COUNT, count);
        intent.putExtra(GeoFenceFusedService.KEY_LATITUDE, latitude);
        intent.putExtra(GeoFenceFusedService.KEY_LONGITUDE, longitude);
        intent.putExtra(GeoFenceFusedService.KEY_OID, fenceScenarioOid);
        intent.putExtra(GeoFenceFusedService.KEY_SCH_OID, fenceScenarioScheduledOid);
        intent.putExtra(GeoFenceFusedService.KEY_TIME_DELAY, fenceScenarioScheduledDelay);
        // Records whether the request came from GeoFenceFusedServiceRestartReceiver (true) or from
        // a direct caller (false).
        intent.putExtra(GeoFenceFusedService.KEY_FROM_ALARM, fromAlarm);
        context.startService(intent);
    }

    /**
     * A null intent makes this a no-op. With RTC_WAKEUP, millisInFuture is an absolute wall-clock
     * time in milliseconds, not a delay: for example, System.currentTimeMillis() + 60000 fires
     * about a minute later.
     */
    static void setAlarm(long millisInFuture, boolean set, Context context, Intent intentAlarm) {
        if (intentAlarm == null) { return; }
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (set) {
            // Below API 23 a plain set is used. From API 23 the overload with setAndAllowWhileIdle
            // is used, which lets the alarm fire while the device is idle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmMgr.set(AlarmManager.RTC_WAKEUP,
                        millisInFuture,
                        PendingIntent.getBroadcast(context, 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            } else {
                setAlarm(alarmMgr, context, millisInFuture, intentAlarm); }
        } else {
            // To match the scheduled alarm, the caller must pass an intent equal by
            // Intent.filterEquals (extras are ignored) to the one used when setting; both paths
            // use request code 1. The PendingIntent and the alarm are both cancelled.
            final PendingIntent pi = PendingIntent.getBroadcast(context, 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            pi.cancel();
            alarmMgr.cancel(pi); }
    }

    /**
     * Acts only on API 23 and above and does nothing on older versions, which is why the caller
     * keeps its own pre-M branch.
     */
    static void setAlarm(AlarmManager alarmManager, Context context, long time, Intent intentAlarm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                time,
                PendingIntent.getBroadcast(context, 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Returns null when no server is selected. Otherwise it points ExtensionManager at that server
     * and returns the two values read with getCrypte under fixed keys, which launchScenario uses
     * as credential[0] and credential[1].
     */
    static String[] initializeExtensionManager() {
        String idserv = LocalPreferenceManager.getInstance().getSelectedServer();
        if (idserv == null) return null;
        ExtensionManager.getInstance().setEposServer(idserv);
        return new String[] {LocalPreferenceManager.getInstance().getCrypte("lqdoqsginConx"), LocalPreferenceManager.getInstance().getCrypte("paswxswokqrdConx")};
    }

    static boolean launchScenario(final String scenarioOid, final String scheduledOid, final int delay, final Context context) {
        // Without connectivity no launch is attempted: the user gets the failure notification,
        // location updates are stopped and false is returned.
        if (!Connexoon.isOnline(context)) {
            GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "trying to launch fence failed - NO INTERNET");
            /** send a notification to the users to notify them the state of connexion **/
            GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "connexoon offline");
            GeoFenceNotification.sendNotification(true, context);
            stopUpdate(context);
            return false;
        }
        // Clears the stored geofence flag before anything else. From here on
        // GeoFencePreference.isGeofence returns false, so GeoFenceFusedServiceRestartReceiver
        // drops any restart, whatever the outcome below.
        GeoFencePreference.stopReq();
        final String[] credential = initializeExtensionManager();
        // Needs both a selected server and a non-empty scenario oid; if either is missing, the
        // else branch reports failure.
        if (credential != null && !TextUtils.isEmpty(scenarioOid)) {
            final String idServ = LocalPreferenceManager.getInstance().getSelectedServer();
            ExtensionManager.getInstance().setEposServer(idServ);
            // Takes the immediate launch when there is no positive delay or no scheduled oid. For
            // example, delay 0 with an oid present, or delay 300 with an empty scheduled oid, both
            // go here; only delay > 0 together with a scheduled oid reaches the scheduled launch.
            if (delay <= 0 || TextUtils.isEmpty(scheduledOid)) {
                WidgetsScenarioSyncManager.showTimer(context, 1, false);
                // Only authentication failure, execution success and execution failure produce
                // output, each as a failure or success notification; the other callbacks are
                // empty.
                ExtensionActionGroupOperation.newInstance().startActionGroup(scenarioOid, credential[0], credential[1], new ExtensionActionGroupOperation.ExtensionActionGroupOperationListener() {
                    @Override
                    public void onGetScheduledSuccess(final List<ScheduledActionGroup> scheduledActionGroups) {}
                    @Override
                    public void onStopExecutionSuccess(final String response) {}
                    @Override
                    public void onSuccess(final List<ActionGroup> actionGroups) {}
                    @Override
                    public void onAuthenticationFailed(final AuthenticationManager manager, final InitManager.InitError error) {
                        GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "authenticaion failed " + error.toString());
                        GeoFenceNotification.sendNotification(true, context);
                    }

                    @Override
                    public void onExecutionSuccess(final String response, final String account, final int uid) {
                        GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "execution success " + response);
                        GeoFenceNotification.sendNotification(false, context);
                    }
                    @Override
                    public void onExecutionFailed(final String response, final String account) {
                        GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "execution failed " + response);
                        GeoFenceNotification.sendNotification(true, context);
                    }
                });
            } else {
                // Scheduled launch: the widget timer is shown with the delay, and both the
                // scenario oid and the scheduled oid are sent along with the delay.
                WidgetsScenarioSyncManager.showTimer(context, 1, true, delay);
                ExtensionActionGroupOperation.getInstance().startActionGroupWithScheduledTime(scenarioOid, scheduledOid, delay, credential[0], credential[1], new ExtensionActionGroupOperation.ExtensionActionGroupOperationListener() {
                    @Override
                    public void onGetScheduledSuccess(final List<ScheduledActionGroup> scheduledActionGroups) {}
                    @Override
                    public void onStopExecutionSuccess(final String response) {}
                    @Override
                    public void onSuccess(final List<ActionGroup> actionGroups) {}
                    @Override
                    public void onAuthenticationFailed(final AuthenticationManager manager, final InitManager.InitError error) {
                        GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "authenticaion failed " + error.toString());
                        GeoFenceNotification.sendNotification(true, context);
                    }

                    @Override
                    public void onExecutionSuccess(final String response, final String account, final int uid) {
                        GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "execution success " + response);
                        GeoFenceNotification.sendNotification(false, context);
                    }
                    @Override
                    public void onExecutionFailed(final String response, final String account) {
                        GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "execution failed " + response);
                        GeoFenceNotification.sendNotification(true, context);
                    }
                });
            }
            // Reached right after the request is handed to ExtensionActionGroupOperation. True
            // only reports that the request was sent; the result reaches the user through the
            // listener's notifications.
            GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "launch scenario " + scenarioOid);
            GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "Fence detected - STOP Location");
            stopUpdate(context);
            return true;
        } else {
            // Logs which requirement was missing, then fails like the offline path: failure
            // notification, stop request and false.
            if (credential == null) GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "Credential is null ");
            else GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "oid null ");
            GeoFenceNotification.sendNotification(true, context);
            GeoFenceManager.log(GeoFenceFusedServiceHelper.class.getSimpleName(), "Fence detected - STOP Location");
            stopUpdate(context);
            return false;
        }
    }
}
