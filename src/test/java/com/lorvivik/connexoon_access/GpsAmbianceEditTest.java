/*
 * Robolectric tests of the ambiance editor opened from the dashboard in edit mode. Each slot saves
 * two action groups, the first list to run at once and the second list after the timer, with the
 * slot position and scheduled time in their metadata. Only slot 1 offers the geofence toggle, its
 * map dialog for the radius and the method radio. The map test hands GoogleMap and
 * CameraUpdateFactory dynamic proxies of Play services' delegate interfaces that record every call
 * in the calls list, and args and count query that list. The helpers click, slide, tap and pick as
 * a user would and then idle the main looper so the posted UI work runs.
 */
package com.lorvivik.connexoon_access;

import static com.lorvivik.connexoon.parser.ActionGroupMetaDataParser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.internal.*;
import com.google.android.gms.maps.model.*;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.ui.external.togglebutton.ToggleButton;
import com.lorvivik.connexoon_access.fragments.*;
import com.lorvivik.connexoon_access.fragments.MapFragment;
import com.lorvivik.connexoon_access.geofence.*;
import com.modulotech.epos.device.Device;
import com.modulotech.epos.manager.*;
import com.modulotech.epos.models.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

/** The editor of ambiances 1 and 2 (two groups, timer, geofence) and its map. */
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
        tap(up, "Garage door");
        assertFalse(marked(up, "Garage door"));
        // Tapping a device opens its command dialog, and the command picked there marks the device
        // in that list only, leaving Alarm marked in the up list.
        tap(down, "Alarm");
        pick(house, "alarm_view", "alarmOn");
        assertTrue(marked(down, "Alarm") && marked(up, "Alarm"));

        // Saving closes the editor and activates slot 2. The first group keeps Alarm=alarmOff, the
        // second has alarmOn, and the second's scheduledTime is 10 × 60000 = 600000 ms.
        click(v, R.id.txt_ok);
        assertNull(top(house));
        assertTrue(view(house, "slot_2").isActivated());
        ActionGroup first = group(2, true), second = group(2, false);
        assertEquals("Access - I leave home - " + LOGIN, first.getActionGroupName());
        assertEquals("Access - I leave home (1)  - " + LOGIN, second.getActionGroupName());
        assertFalse(actions(first).contains("Garage door=") || actions(second).contains("Alarm=alarmOff"));
        assertTrue(actions(first).contains("Alarm=alarmOff") && actions(second).contains("Alarm=alarmOn"));
        for (ActionGroup group : new ActionGroup[]{first, second}) {
            assertEquals(2, getPositionFromMetaData(group.getMetadata()));
            assertFalse(isGeoFenceEnabled(group.getMetadata()));
        }
        assertEquals(0, getScheduledTime(first.getMetadata()));
        assertEquals(600000, getScheduledTime(second.getMetadata()));
    }

    @Test
    public void aSaveTheGatewayRefusesKeepsTheEditorOpen() throws Exception {
        // An unreachable gateway refuses the save: the editor stays on top, the progress dialog is
        // gone and no group exists.
        JSONObject home = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/home.json")), "UTF-8"));
        useHome(home.put("gateway", new JSONObject().put("reachable", false)).toString());
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        ScenarioEditGPSFragment editor = openEditor(house, 2);
        click(editor.requireView(), R.id.txt_ok);
        idle(3000);
        assertSame(editor, top(house));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ActionGroupManager.getInstance().getActionGroups().isEmpty());
    }

    @Test
    public void geofenceOfAmbianceOneNeedsGpsAndKeepsTheMapRadiusAndMethodAfterTheWarning() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        ScenarioEditGPSFragment editor = openEditor(house, 1);
        View v = editor.requireView();
        ToggleButton toggle = v.findViewById(R.id.toggleButton);
        assertFalse(v.findViewById(R.id.linearGeo).isShown());
        // With GPS off, turning the toggle on only offers the location settings; the toggle stays
        // off and no map opens.
        gps(house, false);
        click(v, R.id.toggleButton);
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(house.getString(R.string.connexoon_access_location_service_deny), shadowOf(gps).getMessage());
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(house).getNextStartedActivity().getAction());
        assertFalse(toggle.isToggleOn());
        assertNull(editor.getChildFragmentManager().findFragmentByTag(MapFragment.TAG));

        // With GPS on, the toggle shows the geofence section with GSM checked and opens the map
        // dialog. Three steps move the radius from 100 to 175 m, at 25 m a step.
        gps(house, true);
        click(v, R.id.toggleButton);
        idle(200);
        assertTrue(toggle.isToggleOn() && v.findViewById(R.id.linearGeo).isShown());
        assertTrue(((RadioButton) v.findViewById(R.id.geoRadioGSM)).isChecked());
        Dialog map = ((DialogFragment) editor.getChildFragmentManager().findFragmentByTag(MapFragment.TAG)).requireDialog();
        slide(map.findViewById(R.id.seek), 3);
        assertEquals("175 m", text(v, R.id.distance));
        click(map.getWindow().getDecorView(), R.id.btn_ok);
        assertFalse(map.isShowing());
        // Switching to GPS and opening the methods screen and back keeps the same editor.
        click(v, R.id.geoRadioGPS);
        click(v, R.id.geoloc_methods);
        assertTrue(top(house) instanceof GeoMethodsFragment);
        click(top(house).requireView(), R.id.imgbtn_back);
        assertSame(editor, top(house));

        // Saving with a geofence first shows the quality warning. The saved first group then has
        // the 175 m radius and type 1 for GPS, and the second group is marked "down".
        click(v, R.id.txt_ok);
        yes(R.string.connexoon_access_geo_fence_quality_warning);
        idle(3000);
        String first = group(1, true).getMetadata();
        assertTrue(isGeoFenceEnabled(first));
        assertEquals(175, getGeoFenceRadius(first));
        assertEquals(1, getGeoFenceType(first));
        assertEquals("down", getInternalPosition(group(1, false).getMetadata()));
    }

    @Test
    public void durationSliderGivesOneToTenMinutesSavedAsScheduledTime() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        View v = openEditor(house, 1).requireView();
        // The slider stays hidden until the duration title is tapped. Ten steps left stop at 1
        // minute, and three steps right then give 4 minutes, saved as 4 × 60000 = 240000 ms.
        SeekBar slider = v.findViewById(R.id.seek1);
        assertFalse(slider.isShown());
        click(v, R.id.bottom_title_duration);
        assertTrue(slider.isShown());
        slide(slider, -10);
        assertEquals("1 minute", text(v, R.id.bottom_title_duration));
        slide(slider, 3);
        assertEquals("Then, after 4 minutes, run:", text(v, R.id.bottom_title_part1)
                + text(v, R.id.bottom_title_duration) + text(v, R.id.bottom_title_part2));
        click(v, R.id.txt_ok);
        idle(3000);
        assertEquals(240000, getScheduledTime(group(1, false).getMetadata()));
    }

    @Test
    public void editingReloadsBothGroupsStopsTheRunningGeofenceUpdatesTheFirstAndDeletesAnEmptiedSecond() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        // Puts slot 1's groups on the server and starts their fence through the manager, so the
        // editor opens on a running geofence: 150 m, GPS, and 180000 ms shown as 3 minutes.
        ambiance("up", 0, "open");
        ambiance("down", 180000, "close");
        String upOid = group(1, true).getActionGroupOID(), downOid = group(1, false).getActionGroupOID();
        GeoFenceManager.getInstance().startService(house, true, upOid, 180000, downOid, 150);
        runStartedService();
        assertTrue(GeoFenceManager.getInstance().isGeoFence());
        View v = openEditor(house, 1).requireView();
        assertTrue(((ToggleButton) v.findViewById(R.id.toggleButton)).isToggleOn() && v.findViewById(R.id.linearGeo).isShown());
        assertTrue(((RadioButton) v.findViewById(R.id.geoRadioGPS)).isChecked());
        assertEquals("150 m", text(v, R.id.distance));
        assertEquals("3 minutes", text(v, R.id.bottom_title_duration));
        ListView up = v.findViewById(R.id.list), down = v.findViewById(R.id.list1);
        assertTrue(marked(up, "Garage door") && !marked(up, "Porch light") && marked(down, "Garage door"));

        // Adds Porch light to the up list and unmarks Garage door in the down list, leaving the
        // down list empty.
        tap(up, "Porch light");
        pick(house, null, "on");
        tap(down, "Garage door");
        click(v, R.id.txt_ok);
        // The first dialog is answered without checking its text. Its yes disconnects the running
        // service before the quality warning shows.
        yes(0);
        assertTrue(runStartedService().getBooleanExtra("disconnect", false));
        assertFalse(GeoFenceManager.getInstance().isGeoFence());
        yes(R.string.connexoon_access_geo_fence_quality_warning);
        idle(3000);
        // The empty second group is deleted, and the first keeps its oid with the two actions and
        // its geofence settings.
        assertEquals(1, ActionGroupManager.getInstance().getActionGroups().size());
        ActionGroup first = group(1, true);
        assertEquals(upOid, first.getActionGroupOID());
        assertEquals("[Garage door=open, Porch light=on]", actions(first));
        assertEquals(150, getGeoFenceRadius(first.getMetadata()));
        assertEquals(1, getGeoFenceType(first.getMetadata()));
    }

    @Test
    public void okWithNothingToSaveOrAtTheFortyGroupLimitSendsNothing() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        // Thirty-eight other groups leave room for one more: slot 1 needs two, so the first save
        // hits the limit dialog.
        for (int i = 0; i < 38; i++) ActionGroupManager.getInstance().createActionGroup(new ActionGroup(null, "Other " + i, null, null));
        View v = openEditor(house, 1).requireView();
        ListView up = v.findViewById(R.id.list), down = v.findViewById(R.id.list1);

        click(v, R.id.txt_ok); // 38 + 2 groups
        Dialog max = ShadowDialog.getLatestDialog();
        assertEquals(house.getString(R.string.tahoma_view_scenario_scenario_js_maxnowarning),
                text(max.getWindow().getDecorView(), R.id.txt_dialog_device));
        max.findViewById(R.id.button_register).performClick();
        // Taps every activated row so that both lists end empty, which disables OK.
        for (ListView list : new ListView[]{up, down})
            for (int i = 0; i < list.getCount(); i++)
                if (list.getAdapter().getView(i, null, list).isActivated()) list.performItemClick(null, i, 0);
        assertFalse(v.findViewById(R.id.txt_ok).isEnabled());
        click(v, R.id.txt_ok);
        idle(3000);
        // With nothing to save, OK sends nothing and opens no dialog; the latest dialog is still
        // the limit one.
        assertSame(max, ShadowDialog.getLatestDialog());
        assertEquals(38, ActionGroupManager.getInstance().getActionGroups().size());

        tap(up, "Living room light");
        pick(house, null, "off");
        // A single group brings the total to 39, which is saved, and the editor closes.
        click(v, R.id.txt_ok); // 38 + 1
        idle(3000);
        assertNull(top(house));
        assertEquals("[Living room light=off]", actions(group(1, true)));
        assertEquals(39, ActionGroupManager.getInstance().getActionGroups().size());
    }

    @Test
    public void mapCentresOnTheHomeAndRedrawsTheRadiusCircleAndZoomWithItsSeekBar() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        ScenarioEditGPSFragment editor = openEditor(house, 1);
        gps(house, true);
        click(editor.requireView(), R.id.toggleButton);
        idle(200);
        MapFragment map = (MapFragment) editor.getChildFragmentManager().findFragmentByTag(MapFragment.TAG);
        // Gives the camera factory and the map recording proxies, then calls onMapReady as Play
        // services would.
        CameraUpdateFactory.zza(playServices(ICameraUpdateFactoryDelegate.class));
        map.onMapReady(new GoogleMap(playServices(IGoogleMapDelegate.class)));
        LatLng home = new LatLng(45.7640, 4.8357);
        // Marker and circle sit on the server home, with radius 100 and zoom 17.
        assertEquals(home, ((MarkerOptions) args("addMarker", 0)[0]).getPosition());
        CircleOptions circle = (CircleOptions) args("addCircle", 0)[0];
        assertEquals(home, circle.getCenter());
        assertEquals(100, circle.getRadius(), 0);
        assertEquals(List.of(home, 17f), List.of(args("newLatLngZoom", 0)));

        // Each of the 4 steps redraws the circle, so the fifth addCircle carries 200 m and the
        // fifth newLatLngZoom carries zoom 15.2.
        slide(map.requireDialog().findViewById(R.id.seek), 4);
        assertEquals(200, ((CircleOptions) args("addCircle", 4)[0]).getRadius(), 0);
        assertEquals(List.of(home, 15.2f), List.of(args("newLatLngZoom", 4)));
        assertEquals(1, count("addCircle") - count("zzn")); // zzn is Circle.remove(): one circle left
    }

    /**
     * One list of [method name, args] shared by every proxy, in call order.
     */
    private final List<Object[]> calls = new ArrayList<>();

    /** Play services' side of the map: records each call, as do the objects it hands back. */
    private <T> T playServices(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Class<?> r = method.getReturnType();
            calls.add(new Object[]{method.getName(), args});
            // Interfaces get another recording proxy, so objects handed back, such as circles,
            // record their calls too. Other primitive types get their zero value read from a fresh
            // one-element array, for example 0.0f for float; void and object types get null.
            return r.isInterface() ? playServices(r) : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        }));
    }

    private Object[] args(String name, int index) {
        // Takes the args of the index-th call with that name; get() throws if there are fewer
        // calls.
        return (Object[]) calls.stream().filter(c -> c[0].equals(name)).skip(index).findFirst().get()[1];
    }

    private long count(String name) {
        return calls.stream().filter(c -> c[0].equals(name)).count();
    }

    private static ScenarioEditGPSFragment openEditor(AppCompatActivity house, int slot) {
        // Edit mode first, so that the slot tap opens the editor instead of running the ambiance.
        click(house, "edit");
        click(house, "slot_" + slot);
        return (ScenarioEditGPSFragment) top(house);
    }

    /** The screen over the dashboard, if any. */
    private static Fragment top(AppCompatActivity house) {
        return house.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Moves a seek bar by steps with the arrow keys, a change from the user. */
    private static void slide(SeekBar seek, int steps) {
        // Arrow keys go through the seek bar as user input, and moves past either end stop at the
        // bound. Negative steps move left.
        int key = steps > 0 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
        for (int i = 0; i < Math.abs(steps); i++) seek.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    private static int row(ListView list, String label) {
        // Rows hold devices and are matched by label; a missing label fails the test.
        for (int i = 0; i < list.getCount(); i++)
            if (((Device) list.getItemAtPosition(i)).getLabel().equals(label)) return i;
        throw new AssertionError("no row " + label);
    }

    private static boolean marked(ListView list, String label) {
        // Reads the activated state from a freshly built row view for that device.
        return list.getAdapter().getView(row(list, label), null, list).isActivated();
    }

    private static void tap(ListView list, String label) {
        list.performItemClick(null, row(list, label), 0);
        idle(0);
    }

    /** Picks a command in the device dialog, inside the device's own view when it has one. */
    private static void pick(AppCompatActivity house, String deviceView, String command) {
        // The device dialog is found by fragment tag. A device view tag narrows the search before
        // the "command_" tag is looked up.
        View root = ((DialogFragment) house.getSupportFragmentManager().findFragmentByTag("DeviceDetailDialogFragment"))
                .requireDialog().getWindow().getDecorView();
        if (deviceView != null) root = root.findViewWithTag(deviceView);
        root.findViewWithTag("command_" + command).performClick();
        idle(0);
    }

    private static void yes(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A message of 0 skips the text check.
        if (message != 0)
            assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void gps(Context context, boolean on) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Runs the service intent the app last sent, as Android would; returns it. */
    private static Intent runStartedService() {
        // Takes the next recorded start and runs it in a new service; it is returned so that its
        // extras can be checked.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GeoFenceFusedService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private static ActionGroup group(int slot, boolean up) {
        return ActionGroupManager.getInstance().getActionGroupById(Connexoon.AMBIANCE_HELPER.getScenarioForPosition(slot, up));
    }

    /** "label=command" of each action, sorted. */
    private static String actions(ActionGroup group) {
        // The TreeSet sorts and drops duplicates. Only each action's first command is used, and ""
        // stands for an action with none.
        TreeSet<String> out = new TreeSet<>();
        for (Action a : group.getActions())
            out.add(DeviceManager.getInstance().getDeviceByUrl(a.getDeviceUrl()).getLabel() + "=" + a.getCommands().stream().findFirst().map(Command::getName).orElse(""));
        return out.toString();
    }

    /** Puts on the server a group of ambiance 1 as the editor writes it: geofence on (150 m, GPS), the garage door. */
    private static void ambiance(String internal, int time, String command) {
        // Built on the device that the tests above see labelled Garage door.
        Action action = new Action("io://1234-5678-9012/11223344");
        action.addCommand(new Command(command));
        ActionGroupManager.getInstance().createActionGroup(new ActionGroup(null, "Access - I go home - " + LOGIN,
                "{connexoonType:'" + ConnexoonA.TAG + "',position:1,userId:'" + LOGIN + "',metaDataVersion:2,geoFencingEnabled:1,"
                        + "radius:150,geoFence:1,internalPosition:'" + internal + "',scheduledTime:" + time + "}", List.of(action)));
    }
}
