/*
 * Restores the widget timer overlays after the device boots. On the boot broadcast it reads the
 * saved widget group and clears the timers for positions 1 and 2 when no widget is configured.
 * Otherwise it picks the scheduled action group OIDs for those two positions and asks the
 * extension operation for the server's scheduled action groups. The result comes back through the
 * listener callbacks, and `onGetScheduledSuccess` turns on the timer for each position whose OID
 * is still scheduled. The OIDs and context are kept in fields between the request and its
 * callback, then cleared.
 */
package com.lorvivik.connexoon_access.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.modulotech.epos.extensionOperation.ExtensionActionGroupOperation;
import com.modulotech.epos.manager.AuthenticationManager;
import com.modulotech.epos.manager.ExtensionManager;
import com.modulotech.epos.manager.InitManager;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.models.ScheduledActionGroup;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.widgets.WidgetConfig;
import com.lorvivik.connexoon.widgets.WidgetGroup;
import com.lorvivik.connexoon_access.helper.AmbianceHelper;

import java.util.Calendar;
import java.util.List;

/**
 * Boot receiver to  resolve geofence widget start
 */

public class WidgetBootReceiver extends BroadcastReceiver implements ExtensionActionGroupOperation.ExtensionActionGroupOperationListener {

    /**
     * OIDs of the scheduled groups for positions 1 and 2, kept until `onGetScheduledSuccess`
     * compares them with the server list.
     */
    private String oid1 = null;
    private String oid2 = null;
    private Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The context is stored so the asynchronous callback can send the timer broadcast with
            // it.
            this.context = context;
            Calendar calendar = Calendar.getInstance();

            WidgetGroup widgetGroup = AppAmbianceWidgetProvider.getWidgetGroup();
            List<WidgetConfig> widgetConfigs = widgetGroup.getWidgets();
            boolean resetTimer = false;
            if (widgetConfigs == null || widgetConfigs.size() <= 0) {
                resetTimer = true;
            }
            Long[] times = AppAmbianceWidgetProvider.getAllTimerPreferences();
            // Timer preferences for positions 1 and 2 are reset only when `resetTimer` is true,
            // which means the widget list is null or empty.
            if ((times[1] != 0 || resetTimer) && resetTimer) {
                AppAmbianceWidgetProvider.resetTimerPreference(1);
            }
            if ((times[2] != 0 || resetTimer) && resetTimer) {
                AppAmbianceWidgetProvider.resetTimerPreference(2);
            }
            if (widgetConfigs == null) return;

            // The `false` flag selects the scheduled group of a position. If oid1 is already set,
            // a later match for position 1 overwrites it. The loop stops only once both OIDs are
            // set.
            for (WidgetConfig widgetConfig : widgetConfigs) {
                if (AmbianceHelper.isActionGroupValidForPosition(widgetConfig.getMetaData(), 1, false)) {
                    oid1 = widgetConfig.getOid();
                } else if (AmbianceHelper.isActionGroupValidForPosition(widgetConfig.getMetaData(), 2, false)) {
                    oid2 = widgetConfig.getOid();
                }
                if (oid1 != null && oid2 != null) {
                    break;
                }
            }
            // An empty list ends here, because both OIDs stay null.
            if (oid1 == null && oid2 == null) return;
            String[] credentials = canGetScheduled(widgetGroup);
            if (credentials != null) {
                Log.d("TESTWIDGETS", " credentials " + credentials [0]);
                // This receiver is passed as the listener, so the answer arrives in
                // `onGetScheduledSuccess` or `onAuthenticationFailed`.
                ExtensionActionGroupOperation.getInstance().startGetScheduledActionGroups(credentials[0], credentials[1], this);
            }
        }

    }

    private void clear() {
        context = null;
        oid1 = null;
        oid2 = null;
    }

    /**
     * OIDs are compared case-insensitively, and `equalsIgnoreCase(null)` is false, so an unset OID
     * never matches. For example, with oid1 "ab", oid2 null and a scheduled entry "AB", only
     * `valid[1]` is set and only the position 1 timer is shown.
     */
    private void checkWithScheduledAndShowTimer(List<ScheduledActionGroup> scheduledActionGroups) {
        // Index 0 is unused, so each index equals its widget position.
        boolean[] valid = new boolean[]{false, false, false};//0, 1, 2
        for (ScheduledActionGroup scheduledActionGroup : scheduledActionGroups) {
            if (scheduledActionGroup.getActionGroupOID().equalsIgnoreCase(oid1)) {
                valid[1] = true;
            } else if (scheduledActionGroup.getActionGroupOID().equalsIgnoreCase(oid2)) {
                valid[2] = true;
            }
            if (valid[1] && valid[2]) break;
        }
        Log.d("TESTWIDGETS", "valid check " + valid[1] + " " + valid[2]);
        if (valid[1]) {
            WidgetsScenarioSyncManager.showTimer(context, 1, true);
        }
        if (valid[2]) {
            WidgetsScenarioSyncManager.showTimer(context, 2, true);
        }
        // Fields are reset after use so the stored context is not held on to.
        clear();
    }

    /**
     * Returns null when there is no widget group or widget list. Otherwise it returns the
     * credentials from `initializeExtensionManager`.
     */
    private String[] canGetScheduled(WidgetGroup widgetGroup) {
        if (widgetGroup == null || widgetGroup.getWidgets() == null)
            return null;

        return initializeExtensionManager();
    }

    /**
     * Initialize extension manager.
     */
    private String[] initializeExtensionManager() {
        // With no selected server there are no credentials, and no request is made.
        String serverID = LocalPreferenceManager.getInstance().getSelectedServer();
        if (serverID == null) return null;
        ExtensionManager.getInstance().setEposServer(serverID);
        // The returned array is ordered as `startGetScheduledActionGroups` expects it: index 0 is
        // passed first, index 1 second.
        return new String[]{LocalPreferenceManager.getInstance().getCrypte("lqdoqsginConx"),
                LocalPreferenceManager.getInstance().getCrypte("paswxswokqrdConx")};
    }



    @Override
    public void onAuthenticationFailed(AuthenticationManager authenticationManager, InitManager.InitError error) {
        // A failure is only logged. The OID and context fields are not cleared here.
        Log.d("TESTWIDGETS", "onAuthenticationFailed" );
    }

    @Override
    public void onSuccess(List<ActionGroup> list) {

    }

    @Override
    public void onGetScheduledSuccess(List<ScheduledActionGroup> list) {
        Log.d("TESTWIDGETS", "onGetScheduledSuccess " + list);
        if (list != null) {
            checkWithScheduledAndShowTimer(list);
        }
    }

    @Override
    public void onExecutionSuccess(String response, String account, int uid) {

    }

    @Override
    public void onExecutionFailed(String response, String account) {

    }

    @Override
    public void onStopExecutionSuccess(String response) {

    }
}
