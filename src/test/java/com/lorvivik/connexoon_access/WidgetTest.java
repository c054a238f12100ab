/*
 * Exercises the home-screen ambiance widget on a shadowed AppWidgetManager. Each test builds a
 * home from stubs/home.json with five access action groups laid over slots 1 to 3, places the
 * widget, and logs in. It then taps widget views or sends broadcasts and reads back several
 * effects: slot image alpha, badges, the groups the stub HomeServer ran or scheduled, toasts,
 * started activities and services, alarms, and stored timers. reboot simulates a restart that
 * keeps the server's state while the app's singletons are rebuilt.
 */
package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon_access.fragments.GeoFencingFragment;
import com.lorvivik.connexoon_access.geofence.GeoFenceFusedService;
import com.lorvivik.connexoon_access.manager.FileManager;
import com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider;
import com.lorvivik.connexoon_access.widgets.WidgetDialogActivity;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.server.HomeServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The home-screen widget, placed on the AppWidgetManager shadow and tapped as a user taps it. */
@Config(shadows = WidgetTest.Launcher.class)
public class WidgetTest extends AppTest {
    /** The launcher: a full update draws the layout anew, a partial one is laid over what it shows. */
    @Implements(AppWidgetManager.class)
    public static class Launcher extends ShadowAppWidgetManager {
        /**
         * Applies a partial update onto each widget's current view instead of replacing it, so a
         * badge change leaves the slot images as they are.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) views.reapply(getViewFor(id).getContext(), getViewFor(id));
        }
    }


    /**
     * Slot image ids in slot order, so index i of alphas() is slot i + 1.
     */
    private static final int[] SLOTS = {R.id.widget_iv_1, R.id.widget_iv_2, R.id.widget_iv_3, R.id.widget_iv_4};
    /**
     * These fields are built per test instance, and widget holds the id from the latest
     * createWidget, which reboot replaces.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private int widget;

    /**
     * Builds an access group named "Access - name - LOGIN". meta is spliced after metaDataVersion
     * and its comma, so it must be one or more JSON members. Every group carries a single "on"
     * action on the same device.
     */
    private static JSONObject group(String oid, String name, String meta) throws Exception {
        return new JSONObject().put("oid", oid).put("name", "Access - " + name + " - " + LOGIN)
                .put("metadata", "{\"name\":\"" + name + "\",\"connexoonType\":\"access\",\"userId\":\"" + LOGIN
                        + "\",\"metaDataVersion\":2," + meta + "}")
                .put("actions", new JSONArray("[{\"deviceURL\":\"io://1234-5678-9012/11223348\",\"commands\":[{\"name\":\"on\"}]}]"));
    }

    /** Slot 1 (fenced or not) and 2 with a second group after 1 and 2 minutes, slot 3 plain, slot 4 empty. */
    private void logInWithWidget(int fence) throws Exception {
        // The path is relative to the working directory; only actionGroups is replaced, and the
        // rest of the stub home is kept.
        JSONObject home = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/home.json"))));
        // Slots 1 and 2 each get an up group and a down group with scheduledTime 60000 and 120000
        // ms. Slot 3 gets one group, and fence sets slot 1's geoFencingEnabled to 0 or 1.
        home.put("actionGroups", new JSONArray()
                .put(group("home", "Home", "\"position\":1,\"internalPosition\":\"up\",\"geoFencingEnabled\":" + fence + ",\"radius\":300"))
                .put(group("home-later", "Home (1) ", "\"position\":1,\"internalPosition\":\"down\",\"geoFence\":0,\"scheduledTime\":60000"))
                .put(group("out", "Out", "\"position\":2,\"internalPosition\":\"up\""))
                .put(group("out-later", "Out (1) ", "\"position\":2,\"internalPosition\":\"down\",\"scheduledTime\":120000"))
                .put(group("holidays", "Holidays", "\"position\":3")));
        useHome(home.toString());
        // Full updates rebuild the widget's views, while partial ones go through Launcher.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // The widget is placed before logIn, so the redraw after log-in reaches it.
        widget = widgets.createWidget(AppAmbianceWidgetProvider.class, R.layout.widget_ambiance_layout);
        logIn(LOGIN, PASSWORD);
    }

    private View widgetView(int id) {
        return widgets.getViewFor(widget).findViewById(id);
    }

    private int[] alphas() {
        int[] alphas = new int[4];
        // In these tests a filled slot reads 255 and an empty one 128.
        for (int i = 0; i < 4; i++) alphas[i] = ((ImageView) widgetView(SLOTS[i])).getImageAlpha();
        return alphas;
    }

    private void tap(int id) {
        widgetView(id).performClick();
        // Idling runs the broadcasts and posted work the click starts, so the asserts see their
        // result.
        ShadowLooper.idleMainLooper();
    }

    private boolean badge(int slot) {
        // Only slots 1 and 2 have a top-right badge; any slot other than 1 reads slot 2's badge.
        return widgetView(slot == 1 ? R.id.widget_iv_1_top_right : R.id.widget_iv_2_top_right).getVisibility() == View.VISIBLE;
    }

    private static List<String> ran() {
        return HomeServer.get().getExecutedOids();
    }

    private static int scheduled() {
        return HomeServer.get().getScheduled().size();
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void logInAndEveryAmbianceChangeRedrawTheWidget() throws Exception {
        logInWithWidget(0);
        // Slot 4 has no group, so it is dimmed and tapping it runs nothing.
        assertEquals("[255, 255, 255, 128]", Arrays.toString(alphas()));
        tap(R.id.widget_iv_4);
        assertEquals(0, ran().size());

        // Deleting the only slot 3 group redraws the widget without a new log-in, dimming slot 3.
        ActionGroupManager.getInstance().deleteActionGroup("holidays");
        assertEquals("[255, 255, 128, 128]", Arrays.toString(alphas()));

        tap(R.id.widget_iv_1);
        tap(R.id.widget_iv_2);
        // Each tap on slots 1 and 2 schedules that slot's down group; the stop button cancels
        // both.
        assertEquals(2, scheduled());
        tap(R.id.widget_iv_stop);
        assertEquals(0, scheduled());
    }

    @Test
    public void playRunsTheSlotAndTimesTheSecondGroupUntilTappedAgain() throws Exception {
        logInWithWidget(0);
        tap(R.id.widget_iv_3);
        // Slot 3 has no down group, so it only runs and shows its toast.
        assertEquals("[holidays]", ran().toString());
        assertEquals("Holidays launched", ShadowToast.getTextOfLatestToast());

        tap(R.id.widget_iv_1);
        assertEquals("[holidays, home]", ran().toString());
        assertEquals("Home launched", ShadowToast.getTextOfLatestToast());
        // Tapping slot 1 runs the up group, schedules the down group and shows the badge.
        assertEquals("home-later", HomeServer.get().getScheduled().get(0).getActionGroupOID());
        assertTrue(badge(1));

        // A second tap on a timed slot cancels the schedule and hides the badge without running
        // anything, so the executed count stays 2.
        tap(R.id.widget_iv_1);
        assertEquals(0, scheduled());
        assertEquals(false, badge(1));
        assertEquals(2, ran().size());
    }

    @Test
    public void slotOneWithGeofencingStartsTheFenceThroughTheDialogAndStopsItOnTheNextTap() throws Exception {
        logInWithWidget(1);
        // With geofencing on, the tap runs nothing and opens the dialog with fencetype 0.
        tap(R.id.widget_iv_1);
        assertEquals(0, ran().size());
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        assertEquals(0, dialogIntent.getIntExtra("fencetype", -1));

        WidgetDialogActivity dialog = Robolectric.buildActivity(WidgetDialogActivity.class, dialogIntent).setup().get();
        // Confirming closes the dialog and starts the fence service. The service carries both
        // oids, the 300 m radius from the metadata, and the home's coordinates.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing());
        Intent fence = shadowOf(app).getNextStartedService();
        assertEquals(GeoFenceFusedService.class.getName(), fence.getComponent().getClassName());
        assertEquals("home", fence.getStringExtra("mFenceScenarioOid"));
        assertEquals("home-later", fence.getStringExtra("mFenceScenarioScheduledOid"));
        assertEquals(300, fence.getIntExtra("radius", 0));
        assertEquals(45.764, fence.getDoubleExtra("latitude", 0), 1e-6);
        assertEquals(4.8357, fence.getDoubleExtra("longitude", 0), 1e-6);
        assertTrue(badge(1));

        tap(R.id.widget_iv_1);
        // The next tap sends the fence service a disconnect request and hides the badge, still
        // running no group.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("disconnect", false));
        assertEquals(false, badge(1));
        assertEquals(0, ran().size());
    }

    @Test
    public void fenceDialogLeadsToLocationSettingsWithGpsOffAndToTheFenceScreenForMethodOne() throws Exception {
        logInWithWidget(1);
        // With GPS off the dialog asks for location instead, and its positive button opens the
        // location settings.
        gps(false);
        Intent intent = new Intent(app, WidgetDialogActivity.class).putExtra("fencetype", 1);
        WidgetDialogActivity dialog = Robolectric.buildActivity(WidgetDialogActivity.class, intent).setup().get();
        AlertDialog gpsOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connexoon_access_location_service_deny), shadowOf(gpsOff).getMessage().toString());
        gpsOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dialog).getNextStartedActivity().getAction());

        // With GPS on, fencetype 1 turns geofencing on and shows GeoFencingFragment in the dialog.
        gps(true);
        dialog = Robolectric.buildActivity(WidgetDialogActivity.class, intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(LocalPreferenceManager.getInstance().isGeoFenceActivate());
        assertTrue(dialog.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof GeoFencingFragment);
    }

    @Test
    public void offlineOrWithoutSavedServerTheWidgetSendsNothing() throws Exception {
        logInWithWidget(0);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the widget offline; the original is kept so it can be
        // restored below.
        shadowOf(network).setActiveNetworkInfo(null);
        tap(R.id.widget_iv_3);
        tap(R.id.widget_iv_1);
        assertEquals(app.getString(R.string.cantconnectkey), ShadowToast.getTextOfLatestToast());
        assertEquals(false, badge(1));

        shadowOf(network).setActiveNetworkInfo(online);
        // Back online but with no selected server, the taps still run nothing. Over all four taps
        // two toasts are shown and no badge appears.
        LocalPreferenceManager.getInstance().setSelectedServer(null);
        tap(R.id.widget_iv_3);
        tap(R.id.widget_iv_1);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, ran().size());
        assertEquals(false, badge(1));
    }

    /** The phone restarts: a new process (the cloud server keeps its state) and the launcher redraws a widget. */
    private void reboot() throws Exception {
        // The server is kept and written back into HomeServer's static field after the other
        // singletons are forgotten, so its executed and scheduled state survives.
        HomeServer server = HomeServer.get();
        forgetSingletons();
        java.lang.reflect.Field instance = HomeServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, server);
        // The fresh LocalPreferenceManager gets the FileManager's crypt key before the widget is
        // placed and the boot broadcast is sent.
        LocalPreferenceManager.getInstance().setCryptKey(FileManager.getInstance().getCryptKey());
        widget = widgets.createWidget(AppAmbianceWidgetProvider.class, R.layout.widget_ambiance_layout);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void atBootTheWidgetShowsTheTimerOfTheSlotWhoseSecondGroupIsScheduled() throws Exception {
        logInWithWidget(0);
        // Slot 1's down group is scheduled before the restart, so the boot redraw must show slot
        // 1's badge and only that one.
        tap(R.id.widget_iv_1);
        reboot();
        assertEquals("[255, 255, 255, 128]", Arrays.toString(alphas()));
        assertTrue(badge(1));
        assertEquals(false, badge(2));
    }

    @Test
    public void atBootWithoutAmbiancesTheSavedTimersAreReset() throws Exception {
        // A first boot broadcast is sent before anything is logged in.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        logInWithWidget(0);
        tap(R.id.widget_iv_1);
        // After the slot 1 tap, index 1 of the stored timers is set; with every group deleted
        // before the reboot, boot resets it to 0.
        assertTrue(AppAmbianceWidgetProvider.getAllTimerPreferences()[1] > 0);
        for (String oid : new String[]{"home", "home-later", "out", "out-later", "holidays"})
            ActionGroupManager.getInstance().deleteActionGroup(oid);
        reboot();
        assertEquals(0L, (long) AppAmbianceWidgetProvider.getAllTimerPreferences()[1]);
    }

    @Test
    public void eachSlotsTimerAlarmHidesItsBadgeAndRemovingTheWidgetClearsItsState() throws Exception {
        logInWithWidget(0);
        tap(R.id.widget_iv_1);
        tap(R.id.widget_iv_2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>(alarms.getScheduledAlarms());
        // Sorting puts the two timer alarms in a fixed order, so the first fired hides slot 1's
        // badge and leaves slot 2's.
        Collections.sort(due);
        assertEquals(2, due.size());
        alarms.fireAlarm(due.get(0));
        ShadowLooper.idleMainLooper();
        assertEquals(false, badge(1));
        assertTrue(badge(2));
        alarms.fireAlarm(due.get(1));
        ShadowLooper.idleMainLooper();
        assertEquals(false, badge(2));

        // Firing slot 2's alarm hides its badge but its stored timer remains; disabling the widget
        // clears all three entries.
        assertTrue(AppAmbianceWidgetProvider.getAllTimerPreferences()[2] > 0);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, AppAmbianceWidgetProvider.class)));
        assertEquals("[0, 0, 0]", Arrays.toString(AppAmbianceWidgetProvider.getAllTimerPreferences()));
    }
}
