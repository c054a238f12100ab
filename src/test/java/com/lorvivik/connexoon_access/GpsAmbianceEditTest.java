package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon.ui.external.togglebutton.ToggleButton;
import com.lorvivik.connexoon_access.fragments.GeoMethodsFragment;
import com.lorvivik.connexoon_access.fragments.MapFragment;
import com.lorvivik.connexoon_access.fragments.ScenarioEditGPSFragment;
import com.lorvivik.connexoon_access.geofence.GeoFenceFusedService;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.manager.DeviceManager;
import com.modulotech.epos.models.Action;
import com.modulotech.epos.models.ActionGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Issue 7: the editor of ambiances 1 and 2 (two groups, timer, geofence) and its map. */
public class GpsAmbianceEditTest extends AppTest {

    @Test
    public void newAmbianceTwoSavesBothListsAsTwoGroupsThatTheDashboardFinds() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        View v = openEditor(house, 2).requireView();
        assertEquals(View.GONE, v.findViewById(R.id.toggleButton).getVisibility());
        assertFalse(v.findViewById(R.id.linearGeo).isShown());
        assertEquals("10 minutes", text(v, R.id.bottom_title_duration));
        ListView up = v.findViewById(R.id.list), down = v.findViewById(R.id.list1);
        assertTrue(marked(up, "Alarm") && !marked(down, "Alarm") && marked(down, "Garage door"));
        assertFalse(marked(up, "Living room camera") || marked(down, "Living room camera"));

        tap(up, "Garage door");
        assertFalse(marked(up, "Garage door"));
        tap(down, "Alarm");
        pick(house, "alarmOn", true);
        assertTrue(marked(down, "Alarm") && marked(up, "Alarm"));

        click(v, R.id.txt_ok);
        idle(2900);
        assertTrue(editor(house) != null && ShadowDialog.getLatestDialog().isShowing());
        idle(100);
        assertNull(editor(house));
        assertTrue(view(house, "slot_2").isActivated());
        ActionGroup first = group(2, true), second = group(2, false);
        assertEquals("Access - I leave home - " + LOGIN, first.getActionGroupName());
        assertEquals("Access - I leave home (1)  - " + LOGIN, second.getActionGroupName());
        assertFalse(actions(first).contains("Garage door=") || actions(second).contains("Alarm=alarmOff"));
        assertTrue(actions(first).contains("Alarm=alarmOff") && actions(second).contains("Alarm=alarmOn"));
        for (ActionGroup group : new ActionGroup[]{first, second}) {
            assertEquals(2, ActionGroupMetaDataParser.getPositionFromMetaData(group.getMetadata()));
            assertFalse(ActionGroupMetaDataParser.isGeoFenceEnabled(group.getMetadata()));
        }
        assertEquals(0, ActionGroupMetaDataParser.getScheduledTime(first.getMetadata()));
        assertEquals(600000, ActionGroupMetaDataParser.getScheduledTime(second.getMetadata()));
    }

    @Test
    public void geofenceOfAmbianceOneNeedsGpsAndKeepsTheMapRadiusAndMethodAfterTheWarning() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        ScenarioEditGPSFragment editor = openEditor(house, 1);
        View v = editor.requireView();
        ToggleButton toggle = v.findViewById(R.id.toggleButton);
        assertFalse(v.findViewById(R.id.linearGeo).isShown());
        gps(house, false);
        click(v, R.id.toggleButton);
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(house.getString(R.string.connexoon_access_location_service_deny), shadowOf(gps).getMessage());
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(house).getNextStartedActivity().getAction());
        assertFalse(toggle.isToggleOn());
        assertNull(editor.getChildFragmentManager().findFragmentByTag(MapFragment.TAG));

        gps(house, true);
        click(v, R.id.toggleButton);
        idle(200);
        assertTrue(toggle.isToggleOn() && v.findViewById(R.id.linearGeo).isShown());
        assertTrue(((RadioButton) v.findViewById(R.id.geoRadioGSM)).isChecked());
        Dialog map = ((DialogFragment) editor.getChildFragmentManager().findFragmentByTag(MapFragment.TAG)).requireDialog();
        slide(map.findViewById(R.id.seek), 3);
        assertEquals("175 m", text(v, R.id.distance));
        map.findViewById(R.id.btn_ok).performClick();
        idle(0);
        assertFalse(map.isShowing());
        click(v, R.id.geoRadioGPS);
        click(v, R.id.geoloc_methods);
        Fragment methods = house.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(methods instanceof GeoMethodsFragment);
        click(methods.requireView(), R.id.imgbtn_back);
        assertSame(editor, house.getSupportFragmentManager().findFragmentById(android.R.id.content));

        click(v, R.id.txt_ok);
        yes(R.string.connexoon_access_geo_fence_quality_warning);
        idle(3000);
        String first = group(1, true).getMetadata();
        assertTrue(ActionGroupMetaDataParser.isGeoFenceEnabled(first));
        assertEquals(175, ActionGroupMetaDataParser.getGeoFenceRadius(first));
        assertEquals(1, ActionGroupMetaDataParser.getGeoFenceType(first));
        assertEquals("down", ActionGroupMetaDataParser.getInternalPosition(group(1, false).getMetadata()));
    }

    @Test
    public void durationSliderGivesOneToTenMinutesSavedAsScheduledTime() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        View v = openEditor(house, 1).requireView();
        SeekBar slider = v.findViewById(R.id.seek1);
        assertFalse(slider.isShown());
        click(v, R.id.bottom_title_duration);
        assertTrue(slider.isShown());
        slide(slider, -10);
        assertEquals("1 minute", text(v, R.id.bottom_title_duration));
        slide(slider, 11);
        assertEquals("10 minutes", text(v, R.id.bottom_title_duration));
        slide(slider, -6);
        assertEquals("Then, after 4 minutes, run:", text(v, R.id.bottom_title_part1) + text(v, R.id.bottom_title_duration)
                + text(v, R.id.bottom_title_part2));
        click(v, R.id.txt_ok);
        idle(3000);
        assertEquals(240000, ActionGroupMetaDataParser.getScheduledTime(group(1, false).getMetadata()));
    }

    @Test
    public void editingReloadsBothGroupsStopsTheRunningGeofenceUpdatesTheFirstAndDeletesAnEmptiedSecond() throws Exception {
        JSONObject home = home();
        home.put("actionGroups", new JSONArray().put(ambiance("up1", "up", 0, "11223344", "open"))
                .put(ambiance("down1", "down", 180000, "11223344", "close")));
        useHome(home.toString());
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        GeoFenceManager.getInstance().startService(house, true, "up1", 180000, "down1", 150);
        runStartedService();
        View v = openEditor(house, 1).requireView();
        assertTrue(((ToggleButton) v.findViewById(R.id.toggleButton)).isToggleOn());
        assertTrue(v.findViewById(R.id.linearGeo).isShown() && ((RadioButton) v.findViewById(R.id.geoRadioGPS)).isChecked());
        assertEquals("150 m", text(v, R.id.distance));
        assertEquals("3 minutes", text(v, R.id.bottom_title_duration));
        ListView up = v.findViewById(R.id.list), down = v.findViewById(R.id.list1);
        assertTrue(marked(up, "Garage door") && !marked(up, "Porch light") && marked(down, "Garage door"));

        tap(up, "Porch light");
        pick(house, "on", false);
        tap(down, "Garage door");
        click(v, R.id.txt_ok);
        yes(0);
        assertTrue(runStartedService().getBooleanExtra("disconnect", false));
        assertFalse(GeoFenceManager.getInstance().isGeoFence());
        yes(R.string.connexoon_access_geo_fence_quality_warning);
        idle(3000);
        assertNull(ActionGroupManager.getInstance().getActionGroupById("down1"));
        assertEquals(1, ActionGroupManager.getInstance().getActionGroups().size());
        ActionGroup first = group(1, true);
        assertEquals("up1", first.getActionGroupOID());
        assertEquals("[Garage door=open, Porch light=on]", actions(first));
        assertEquals(150, ActionGroupMetaDataParser.getGeoFenceRadius(first.getMetadata()));
        assertEquals(1, ActionGroupMetaDataParser.getGeoFenceType(first.getMetadata()));
    }

    @Test
    public void okWithNothingToSaveOrAtTheFortyGroupLimitSendsNothing() throws Exception {
        JSONObject home = home();
        JSONArray devices = new JSONArray().put(home.getJSONArray("devices").getJSONObject(4)), groups = new JSONArray();
        for (int i = 0; i < 38; i++) groups.put(new JSONObject().put("oid", "other" + i).put("name", "Other " + i));
        useHome(home.put("devices", devices).put("actionGroups", groups).toString());
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        View v = openEditor(house, 1).requireView();
        ListView up = v.findViewById(R.id.list), down = v.findViewById(R.id.list1);

        click(v, R.id.txt_ok);
        Dialog max = ShadowDialog.getLatestDialog();
        assertEquals(house.getString(R.string.tahoma_view_scenario_scenario_js_maxnowarning), text(max.getWindow().getDecorView(), R.id.txt_dialog_device));
        max.findViewById(R.id.button_register).performClick();
        tap(up, "Living room light");
        tap(down, "Living room light");
        assertFalse(v.findViewById(R.id.txt_ok).isEnabled());
        click(v, R.id.txt_ok);
        idle(3000);
        assertSame(max, ShadowDialog.getLatestDialog());
        assertEquals(38, ActionGroupManager.getInstance().getActionGroups().size());

        tap(up, "Living room light");
        pick(house, "off", false);
        click(v, R.id.txt_ok);
        idle(3000);
        assertNull(editor(house));
        assertEquals(39, ActionGroupManager.getInstance().getActionGroups().size());
        assertEquals("[Living room light=off]", actions(group(1, true)));
    }

    @Test
    public void mapCentresOnTheHomeAndRedrawsTheRadiusCircleAndZoomWithItsSeekBar() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        ScenarioEditGPSFragment editor = openEditor(house, 1);
        gps(house, true);
        click(editor.requireView(), R.id.toggleButton);
        idle(200);
        MapFragment map = (MapFragment) editor.getChildFragmentManager().findFragmentByTag(MapFragment.TAG);
        CameraUpdateFactory.zza(playServices(ICameraUpdateFactoryDelegate.class));
        map.onMapReady(new GoogleMap(playServices(IGoogleMapDelegate.class)));
        LatLng home = new LatLng(45.7640, 4.8357);
        assertEquals(home, ((MarkerOptions) args("addMarker", 0)[0]).getPosition());
        CircleOptions circle = (CircleOptions) args("addCircle", 0)[0];
        assertEquals(home, circle.getCenter());
        assertEquals(100, circle.getRadius(), 0);
        assertEquals(List.of(home, 17f), List.of(args("newLatLngZoom", 0)));

        slide(map.requireDialog().findViewById(R.id.seek), 4);
        assertEquals(200, ((CircleOptions) args("addCircle", 4)[0]).getRadius(), 0);
        assertEquals(List.of(home, 15.2f), List.of(args("newLatLngZoom", 4)));
        assertEquals(1, count("addCircle") - count("zzn")); // zzn is Circle.remove(): one circle left
    }

    // --- helpers ---

    private final List<Object[]> calls = new ArrayList<>();

    /** Play services' side of the map: records every call; what it hands back records its calls too. */
    private <T> T playServices(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            calls.add(new Object[]{method.getName(), args});
            return r.isInterface() ? playServices(r) : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    private Object[] args(String name, int index) {
        return (Object[]) calls.stream().filter(c -> c[0].equals(name)).skip(index).findFirst().get()[1];
    }

    private long count(String name) {
        return calls.stream().filter(c -> c[0].equals(name)).count();
    }

    private static ScenarioEditGPSFragment openEditor(AppCompatActivity house, int slot) {
        click(house, "edit");
        click(house, "slot_" + slot);
        return editor(house);
    }

    private static ScenarioEditGPSFragment editor(AppCompatActivity house) {
        for (Fragment f : house.getSupportFragmentManager().getFragments())
            if (f instanceof ScenarioEditGPSFragment) return (ScenarioEditGPSFragment) f;
        return null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Moves a seek bar by steps with the arrow keys (a user's change). */
    private static void slide(SeekBar seek, int steps) {
        int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < Math.abs(steps); i++) seek.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    private static int row(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++)
            if (((com.modulotech.epos.device.Device) list.getItemAtPosition(i)).getLabel().equals(label)) return i;
        throw new AssertionError("no row " + label);
    }

    private static boolean marked(ListView list, String label) {
        return list.getAdapter().getView(row(list, label), null, list).isActivated();
    }

    private static void tap(ListView list, String label) {
        int row = row(list, label);
        list.performItemClick(null, row, row);
        idle(0);
    }

    /** Picks a command in the device dialog (inside the alarm's own view when custom). */
    private static void pick(AppCompatActivity house, String command, boolean custom) {
        View root = ((DialogFragment) house.getSupportFragmentManager().findFragmentByTag("DeviceDetailDialogFragment"))
                .requireDialog().getWindow().getDecorView();
        if (custom) root = root.findViewWithTag("alarm_view");
        root.findViewWithTag("command_" + command).performClick();
        idle(0);
    }

    private static void yes(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        if (message != 0)
            assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void gps(Context context, boolean on) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Runs the service intent the app last started, as Android would; returns it. */
    private static Intent runStartedService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GeoFenceFusedService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private static ActionGroup group(int slot, boolean up) {
        return ActionGroupManager.getInstance().getActionGroupById(Connexoon.AMBIANCE_HELPER.getScenarioForPosition(slot, up));
    }

    /** "label=command" of each action, sorted. */
    private static String actions(ActionGroup group) {
        TreeSet<String> out = new TreeSet<>();
        for (Action action : group.getActions())
            out.add(DeviceManager.getInstance().getDeviceByUrl(action.getDeviceUrl()).getLabel() + "="
                    + (action.getCommands().isEmpty() ? "" : action.getCommands().get(0).getName()));
        return out.toString();
    }

    private static JSONObject home() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/home.json"))));
    }

    /** A group of ambiance 1 as the editor writes it, geofence on (radius 150, GPS method). */
    private static JSONObject ambiance(String oid, String internal, int time, String device, String command) throws Exception {
        JSONObject meta = new JSONObject().put("name", "I go home").put("connexoonType", ConnexoonA.TAG).put("position", 1)
                .put("userId", LOGIN).put("metaDataVersion", 2).put("geoFencingEnabled", 1).put("radius", 150)
                .put("geoFence", 1).put("internalPosition", internal).put("scheduledTime", time);
        JSONObject action = new JSONObject().put("deviceURL", "io://1234-5678-9012/" + device)
                .put("commands", new JSONArray().put(new JSONObject().put("name", command)));
        return new JSONObject().put("oid", oid).put("name", "Access - I go home - " + LOGIN)
                .put("metadata", meta.toString()).put("actions", new JSONArray().put(action));
    }
}
