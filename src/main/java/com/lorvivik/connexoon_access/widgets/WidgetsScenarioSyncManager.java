/*
 * Keeps the home-screen widgets in step with the scenarios known to ActionGroupManager. The
 * singleton registers as an action group listener. On `initialize` and on each create, update,
 * delete or generic event, it rebuilds the whole widget group from the scenarios of positions 1 to
 * 4. It then stores the group in ConnexoonWidgetManager, saves it, and redraws the widgets once
 * the save completes. Static helpers send explicit broadcasts to AppAmbianceWidgetProvider to
 * toggle the timer or GPS overlays, and stop the geofence service.
 */
package com.lorvivik.connexoon_access.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.modulotech.epos.listeners.ActionGroupManagerListener;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.manager.EPOSManager;
import com.modulotech.epos.models.ActionGroup;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.widgets.ConnexoonWidgetManager;
import com.lorvivik.connexoon.widgets.WidgetConfig;
import com.lorvivik.connexoon.widgets.WidgetGroup;
import com.lorvivik.connexoon_access.geofence.GeoFenceFusedServiceHelper;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.lorvivik.connexoon_access.helper.AmbianceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This manager allows to widgets informed the state of scenario.
 */

public class WidgetsScenarioSyncManager implements EPOSManager, ActionGroupManagerListener {

    /**
     * Created lazily on the first `getInstance` call and reused afterwards.
     */
    private static WidgetsScenarioSyncManager sInstance;

    /***
     * Get instance
     * @return manager singleton
     */
    public static WidgetsScenarioSyncManager getInstance() {
        if (sInstance == null) {
            sInstance = new WidgetsScenarioSyncManager();
        }
        return sInstance;
    }

    @Override
    public void initialize() {
        // The listener is registered first, then one sync runs at once so the widgets match the
        // current scenarios before any event arrives.
        ActionGroupManager.getInstance().registerListener(this);
        syncWidgets();
    }

    @Override
    public void clear() {
        // Only unregisters the listener. The singleton instance and the saved widget group stay.
        ActionGroupManager.getInstance().unregisterListener(this);
    }




    /**
     * Show time panel on widget for the position.
     * @param context to show on
     * @param position to show on
     * @param isValid to show
     */
    public static void showTimer(Context context, int position, boolean isValid) {
        // The timer delay defaults to 0.
        showTimer(context, position, isValid, 0);
    }

    /**
     * Show timer on widget for the position.
     * @param context to send event
     * @param position position for view modify
     * @param isValid to show
     * @param timeDelay timer delay in milliseconds
     */
    public static void showTimer(Context context, int position, boolean isValid, int timeDelay) {
        // The broadcast is addressed to the provider class and carries the IDs of every placed
        // instance of that widget, so each of them receives the update.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Intent updateIntent = new Intent(context, AppAmbianceWidgetProvider.class);
        updateIntent.setAction(AppAmbianceWidgetProvider.APP_WIDGET_ACTION_SHOW_TIMER);
        updateIntent.putExtra(AppAmbianceWidgetProvider.EXTRA_POSITION, position);
        updateIntent.putExtra(AppAmbianceWidgetProvider.EXTRA_SHOW_TIMER, isValid);
        updateIntent.putExtra(AppAmbianceWidgetProvider.EXTRA_TIME_DELAY, timeDelay);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(
                new ComponentName(context, AppAmbianceWidgetProvider.class)));
        context.sendBroadcast(updateIntent);
    }

    /**
     * Show gps on widget.
     * @param context to send event
     * @param isShow is gps view shown
     */
    public static void showGps(Context context,  boolean isShow) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        Intent updateIntent = new Intent(context, AppAmbianceWidgetProvider.class);
        updateIntent.setAction(AppAmbianceWidgetProvider.APP_WIDGET_ACTION_SHOW_GPS);
        // The position is always 1, the only position whose groups carry geofence data.
        updateIntent.putExtra(AppAmbianceWidgetProvider.EXTRA_POSITION,  1);
        updateIntent.putExtra(AppAmbianceWidgetProvider.EXTRA_SHOW_GPS, isShow);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(
                new ComponentName(context, AppAmbianceWidgetProvider.class)));
        context.sendBroadcast(updateIntent);
    }

    /**
     * Force refresh widget data.
     */
    public void refreshWidgets() {
        // Calls the provider's `onUpdate` directly on a new instance, using the application-wide
        // context rather than a broadcast.
        AppWidgetManager manager = AppWidgetManager.getInstance(Connexoon.CONTEXT);
        int[] appWidgetIds = manager.getAppWidgetIds(
                new ComponentName(Connexoon.CONTEXT, AppAmbianceWidgetProvider.class));
        new AppAmbianceWidgetProvider().onUpdate(Connexoon.CONTEXT, manager, appWidgetIds);
    }

    /**
     * Synchronize widgets data with action group manager scenarios
     */
    public void syncWidgets() {
        // The list starts with four null slots, and the real configs are appended after them from
        // index 4. For example, position 1 with both groups and position 3 with one group give
        // size 7: four nulls, then the position 1 `true` group, the position 1 `false` group, and
        // the position 3 group.
        WidgetGroup group = new WidgetGroup();
        List<WidgetConfig> widgetConfigList = new ArrayList<>();
        widgetConfigList.add(null);
        widgetConfigList.add(null);
        widgetConfigList.add(null);
        widgetConfigList.add(null);
        String userName = ConfigManager.getInstance().getUserName();
        AmbianceHelper ambianceHelper = new AmbianceHelper();
        // Positions 1 to 4 each get their `true` scenario. Only positions 1 and 2 also get the
        // `false` scenario.
        for (int i = 1; i < 5; i++) {
            ActionGroup actionGroup1 = ActionGroupManager.getInstance().getActionGroupById(ambianceHelper.getScenarioForPosition(i, true));
            ActionGroup actionGroup2 = null;

            if (i == 1 || i == 2) {
                actionGroup2 = ActionGroupManager.getInstance().getActionGroupById(ambianceHelper.getScenarioForPosition(i, false));
            }
            if (actionGroup1 != null) {
                // `replace` removes every occurrence. With user name "bob", the name "Access -
                // Leave - bob" becomes the label "Leave".
                String label = actionGroup1.getActionGroupName().replace("Access - ", "");
                label = label.replace(" - " + userName, "");
                widgetConfigList.add(new WidgetConfig(label, actionGroup1.getActionGroupOID(), actionGroup1.getMetadata(), userName));
            }
            if (actionGroup2 != null) {
                String label = actionGroup2.getActionGroupName().replace("Access - ", "");
                label = label.replace(" - " + userName, "");
                widgetConfigList.add(new WidgetConfig(label, actionGroup2.getActionGroupOID(), actionGroup2.getMetadata(), userName));
            }
        }
        group.setWidgets(widgetConfigList);
        // The group is set in memory before saving, so readers see it at once. Widgets are redrawn
        // only after the save listener fires.
        ConnexoonWidgetManager.getInstance().setWidgetGroup(group);
        ConnexoonWidgetManager.getInstance().save(new ConnexoonWidgetManager.WidgetSaveListener() {
            @Override
            public void onSaved() {
                refreshWidgets();
            }
        });
    }

    @Override
    public void onActionGroupEvent() {
        // Each callback rebuilds everything, and the OID argument is ignored.
        syncWidgets();
    }

    @Override
    public void onActionGroupCreated(String oid) {
        syncWidgets();
    }

    @Override
    public void onActionGroupDeleted(String oid) {
        syncWidgets();
    }

    @Override
    public void onActionGroupUpdated(String oid) {
        syncWidgets();
    }

    /**
     * Stop geo fence service.
     * @param context necessary
     */
    public static void stopFence(Context context) {
        // The request is logged before the fused location geofence service is stopped.
        GeoFenceManager.log("WidgetsScenarioSyncManager", "Stop fence from widget");
        GeoFenceFusedServiceHelper.stopService(context);
    }
}
