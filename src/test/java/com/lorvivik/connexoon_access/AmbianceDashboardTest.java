/*
 * Tests the dashboard of HouseActivity against a home built in open: four slots with icons and
 * names, a tap that runs the first group of a slot and times its second, timers that come from the
 * schedule and stop on a second tap, edit mode with its editors and deletes, and the GPS indicator
 * while a fence runs. Each test logs in through AppTest, then checks the groups the server
 * executed or still holds, what DashboardManager has scheduled, the visibility of tagged views and
 * the last timer broadcast to the widget.
 */
package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon_access.activities.HouseActivity;
import com.lorvivik.connexoon_access.fragments.ScenarioEditFragment;
import com.lorvivik.connexoon_access.fragments.ScenarioEditGPSFragment;
import com.lorvivik.connexoon_access.geofence.GeoFenceFusedService;
import com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider;
import com.modulotech.epos.manager.DashboardManager;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.server.HomeServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ambiance dashboard runs, times, edits and deletes the four ambiances. */
public class AmbianceDashboardTest extends AppTest {
    /**
     * Two devices of one gateway: slots 1 and 2 act on GARAGE, slot 3 on PORCH, which open marks
     * unavailable.
     */
    private static final String GARAGE = "io://1234-5678-9012/1", PORCH = "io://1234-5678-9012/2";

    /** A group of slot 1 or 2 as ScenarioEditGPSFragment writes it (getMetaDataGeoFence up, getMetaData down). */
    private static JSONObject gps(String oid, String name, int position, boolean up, int geoFencing, int time)
            throws Exception {
        String metaName = up ? name : name + " (1) ";
        JSONObject meta = new JSONObject().put("name", metaName).put("connexoonType", ConnexoonA.TAG)
                .put("position", position).put("userId", LOGIN).put("metaDataVersion", 2)
                .put("geoFencingEnabled", geoFencing).put("geoFence", 0).put("internalId", oid + "1")
                .put("scheduledTime", time).put("internalPosition", up ? "up" : "down");
        if (up) meta.put("radius", 100);
        return group(oid, metaName, meta, GARAGE);
    }

    /**
     * Wraps a metadata object into a server group with one "on" command on the device; the group's
     * name is "Access - <metaName> - <login>", the form launch_frame shows, and the metadata is
     * stored as a JSON string, not an object.
     */
    private static JSONObject group(String oid, String metaName, JSONObject meta, String device) throws Exception {
        JSONObject action = new JSONObject().put("deviceURL", device)
                .put("commands", new JSONArray().put(new JSONObject().put("name", "on")));
        return new JSONObject().put("oid", oid).put("name", "Access - " + metaName + " - " + LOGIN)
                .put("metadata", meta.toString()).put("actions", new JSONArray().put(action));
    }

    /**
     * A device row of the home file; available false is what makes PORCH show up among the
     * failures when slot 3 runs.
     */
    private static JSONObject device(String url, String label, String widget, String uiClass, boolean available)
            throws Exception {
        return new JSONObject().put("deviceURL", url).put("label", label).put("widget", widget)
                .put("uiClass", uiClass).put("placeOID", "p").put("available", available);
    }

    /** Slots 1 and 2 with both groups (timers 2 and 5 min), slot 3 on an unavailable light, slot 4 empty. */
    private static Activity open(int geoFencing) throws Exception {
        JSONObject lock = new JSONObject().put("name", "I lock").put("connexoonType", ConnexoonA.TAG)
                .put("userId", LOGIN).put("metaDataVersion", 2).put("position", 3);
        // Only slot 1's pair takes the geoFencing argument; slot 2's pair has it at 0. The down
        // timers are 120000 ms, 2 minutes, and 300000 ms, 5 minutes.
        JSONArray groups = new JSONArray().put(gps("home-up", "I go home", 1, true, geoFencing, 0))
                .put(gps("home-down", "I go home", 1, false, geoFencing, 120000))
                .put(gps("out-up", "I leave home", 2, true, 0, 0))
                .put(gps("out-down", "I leave home", 2, false, 0, 300000))
                .put(group("lock", "I lock", lock, PORCH));
        useHome(new JSONObject()
                .put("accounts", new JSONArray().put(new JSONObject().put("login", LOGIN).put("password", PASSWORD)))
                .put("location", new JSONObject().put("latitude", "45.764").put("longitude", "4.8357"))
                .put("devices", new JSONArray().put(device(GARAGE, "Garage door", "PositionableGarageDoor", "GarageDoor", true))
                        .put(device(PORCH, "Porch light", "StatefulOnOffLight", "Light", false)))
                .put("actionGroups", groups).toString());
        return logIn(LOGIN, PASSWORD);
    }

    private static int visibility(Activity activity, String tag) {
        return view(activity, tag).getVisibility();
    }

    /** The last timer update broadcast to the widget. */
    private static Intent widgetTimer() {
        // Each matching broadcast replaces the previous one, so the result is the most recent
        // timer update, or null when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (AppAmbianceWidgetProvider.APP_WIDGET_ACTION_SHOW_TIMER.equals(intent.getAction())) last = intent;
        return last;
    }

    private static boolean scheduled(String oid) {
        return DashboardManager.getInstance().isActionGroupScheduled(oid);
    }

    private static Fragment top(Activity activity) {
        // The last fragment in the manager's list is taken as the top one; an empty list would
        // throw.
        List<Fragment> fragments = ((AppCompatActivity) activity).getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void dashboardShowsFourSlotsWithIconsNamesAndEmptySlots() throws Exception {
        Activity house = open(0);
        int[] icons = {R.drawable.sl_icon_access_go_home, R.drawable.sl_icon_access_leave_home,
                R.drawable.sl_icon_access_unlock_home, R.drawable.sl_icon_access_lock_home};
        String[] names = {"Home", "Out", "Holidays", "Pause"};
        // Slot 4 has no group, so it alone is not activated, yet it still shows its icon and fixed
        // name.
        for (int slot = 1; slot <= 4; slot++) {
            ImageView icon = (ImageView) view(house, "icon_" + slot);
            assertEquals(icons[slot - 1], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(names[slot - 1], text(house, "slot_name_" + slot));
            assertEquals(slot != 4, view(house, "slot_" + slot).isActivated());
        }
    }

    @Test
    public void tappingASlotRunsItsAmbianceTimesItsSecondGroupAndShowsFailures() throws Exception {
        Activity house = open(0);
        // One tap executes only the up group; the down group is scheduled, which shows timer_1 and
        // broadcasts position 1 with a delay of 2, the 120000 ms timer in minutes.
        click(house, "slot_1");
        assertEquals(Arrays.asList("home-up"), HomeServer.get().getExecutedOids());
        assertTrue(scheduled("home-down"));
        assertEquals(View.VISIBLE, visibility(house, "timer_1"));
        Intent widget = widgetTimer();
        assertEquals(1, widget.getIntExtra(AppAmbianceWidgetProvider.EXTRA_POSITION, 0));
        assertEquals(2, widget.getIntExtra(AppAmbianceWidgetProvider.EXTRA_TIME_DELAY, 0));
        assertTrue(widget.getBooleanExtra(AppAmbianceWidgetProvider.EXTRA_SHOW_TIMER, false));
        // The condition frame shows with no failures and no progress, and launch_frame names the
        // group that ran.
        assertEquals(View.VISIBLE, visibility(house, "condition_frame"));
        assertEquals(View.GONE, visibility(house, "failure_devices"));
        assertEquals(View.GONE, visibility(house, "condition_progress"));
        assertEquals("Access - I go home - " + LOGIN, text(house, "launch_frame"));

        // Slot 3's only device is unavailable, so its label is listed among the failures.
        click(house, "slot_3");
        assertEquals("Porch light", text(house, "failure_devices"));
    }

    @Test
    public void timersFollowTheScheduleAndATapOnARunningTimerStopsIt() throws Exception {
        Activity house = open(0);
        // Slot 1's timer started elsewhere (the widget): the dashboard hears it, a resumed one finds it.
        DashboardManager.getInstance().scheduleActionGroup("home-down", 60000);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(house, "timer_1"));
        Activity again = start(HouseActivity.class);
        assertEquals(View.VISIBLE, visibility(again, "timer_1"));
        // Idling for the full 60000 ms lets the schedule run out: both timers hide and home-down
        // is executed, which is why it leads the list checked at the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(View.GONE, visibility(house, "timer_1"));
        assertEquals(View.GONE, visibility(again, "timer_1"));

        String[] down = {"home-down", "out-down"};
        for (int slot = 1; slot <= 2; slot++) {
            // The first tap runs the up group and schedules the down one; a second tap on the
            // running timer unschedules it without executing anything, and the widget gets a hide
            // broadcast for that slot.
            click(again, "slot_" + slot);
            assertTrue(scheduled(down[slot - 1]));
            click(again, "slot_" + slot);
            assertFalse(scheduled(down[slot - 1]));
            assertEquals(View.GONE, visibility(again, "timer_" + slot));
            Intent widget = widgetTimer();
            assertEquals(slot, widget.getIntExtra(AppAmbianceWidgetProvider.EXTRA_POSITION, 0));
            assertFalse(widget.getBooleanExtra(AppAmbianceWidgetProvider.EXTRA_SHOW_TIMER, true));
        }
        // home-down from the expired schedule, then the up groups of the two first taps; the
        // second taps add nothing.
        assertEquals(Arrays.asList("home-down", "home-up", "out-up"), HomeServer.get().getExecutedOids());
    }

    @Test
    public void editModeOpensTheSlotEditorsAndBackLeavesIt() throws Exception {
        Activity house = open(0);
        // Delete buttons show only on slots that hold a group; back then leaves edit mode instead
        // of closing the activity.
        click(house, "edit");
        assertEquals(View.VISIBLE, visibility(house, "delete_1"));
        assertEquals(View.GONE, visibility(house, "delete_4"));
        house.onBackPressed();
        assertEquals(View.GONE, visibility(house, "delete_1"));
        assertFalse(house.isFinishing());

        click(house, "edit");
        // A GPS slot opens ScenarioEditGPSFragment with the group's name and its 300000 ms timer
        // shown as "5 minutes".
        click(house, "slot_2");
        assertTrue(top(house) instanceof ScenarioEditGPSFragment);
        assertEquals("I leave home", ((TextView) house.findViewById(R.id.txt_title_fragment)).getText().toString());
        assertEquals("5 minutes", ((TextView) house.findViewById(R.id.bottom_title_duration)).getText().toString());
        house.onBackPressed();
        ShadowLooper.idleMainLooper();

        click(house, "edit");
        click(house, "slot_4");
        assertTrue(top(house) instanceof ScenarioEditFragment);
        assertEquals("I unlock", text(house, "title"));
    }

    @Test
    public void deletingASlotRemovesItsGroups() throws Exception {
        Activity house = open(0);
        // Geofencing is switched on first to show that deleting turns it off.
        LocalPreferenceManager.getInstance().setGeoFenceActivate(true);
        click(house, "edit");
        // Deleting slot 2 removes both of its groups and deleting slot 3 its single one; slot 1's
        // pair stays, in order.
        click(house, "delete_2");
        click(house, "delete_3");
        List<String> left = new ArrayList<>();
        for (ActionGroup group : HomeServer.get().getActionGroups()) left.add(group.getActionGroupOID());
        assertEquals(Arrays.asList("home-up", "home-down"), left);
        assertFalse(view(house, "slot_2").isActivated());
        assertFalse(LocalPreferenceManager.getInstance().isGeoFenceActivate());
    }

    @Test
    public void gpsIndicatorShowsWhileTheGeofenceRunsAndHidesSlotOnesTimer() throws Exception {
        Activity house = open(1);
        Application app = RuntimeEnvironment.getApplication();
        // Location off: the settings are offered and no fence starts.
        click(house, "slot_1");
        assertEquals(house.getString(R.string.connexoon_access_location_service_deny),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertNull(shadowOf(app).getNextStartedService());

        // With GPS on and fine location granted, the tap asks for confirmation, and its positive
        // button starts the fence.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(house, "slot_1");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, visibility(house, "gps"));
        // The start intent names slot 1's up group as the fence scenario; the service is then
        // created and started with that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("home-up", start.getStringExtra("mFenceScenarioOid"));
        Robolectric.buildService(GeoFenceFusedService.class, start).create().startCommand(0, 1);

        // The fence schedules slot 1's second group; a resumed dashboard shows the GPS, not the timer.
        DashboardManager.getInstance().scheduleActionGroup("home-down", 120000);
        Activity again = start(HouseActivity.class);
        assertEquals(View.VISIBLE, visibility(again, "gps"));
        // timer_1 stays hidden although home-down is scheduled, since the GPS indicator stands for
        // slot 1 while the fence runs.
        assertEquals(View.GONE, visibility(again, "timer_1"));

        // A tap on slot 1 while the fence runs stops it: the indicator hides and the next service
        // start carries disconnect true.
        click(again, "slot_1");
        assertEquals(View.GONE, visibility(again, "gps"));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("disconnect", false));
    }
}
