/*
 * Builds stub homes from short "label/widget/uiClass" specs, serves them with useHome, logs in,
 * and then reads back what DeviceManager holds. The tests check three things: which device class
 * each widget produces, how the devices group into UI classes, and the default action each device
 * gives for every ambiance corner and direction. They also check how a UI class filters its
 * devices by one place, a list of places, or null. Every check goes through the DeviceManager
 * singleton, so it only means something after logIn has loaded the home.
 */
package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvivik.connexoon.device.interfaces.CAmbianceDevice;
import com.lorvivik.connexoon.enums.CEnums;
import com.lorvivik.connexoon_access.activities.HouseActivity;
import com.lorvivik.connexoon_access.uiclass.CUIClass;
import com.modulotech.epos.device.Device;
import com.modulotech.epos.manager.DeviceManager;
import com.modulotech.epos.models.Action;
import com.modulotech.epos.uiclass.UiClass;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The home's devices load through the app's device and UI-class factories. */
public class HomeDevicesTest extends AppTest {

    private static String home(String... devices) {
        StringBuilder json = new StringBuilder("{'accounts':[{'login':'" + LOGIN + "','password':'" + PASSWORD + "'}],'devices':[");
        for (int i = 0; i < devices.length; i++) {
            String[] d = devices[i].split("/");
            // The comma goes before every entry but the first, so no input gives a trailing comma;
            // with no specs the device array stays empty.
            json.append(i > 0 ? "," : "").append("{'deviceURL':'io://1/").append(i).append("','label':'").append(d[0])
                    .append("','widget':'").append(d[1]).append(d.length > 2 ? "','uiClass':'" + d[2] : "").append("'}");
        }
        return json.append("]}").toString().replace('\'', '"');
    }

    /**
     * Joins labels with ", " in list order; an empty list gives "", which lets a test assert that
     * a place has no devices.
     */
    private static String labels(List<Device> devices) {
        StringBuilder text = new StringBuilder();
        for (Device device : devices) text.append(text.length() > 0 ? ", " : "").append(device.getLabel());
        return text.toString();
    }

    private static UiClass uiClass(String name) {
        // Linear search by name. Throwing AssertionError makes a missing UI class fail the test
        // with its name rather than a NullPointerException later.
        for (UiClass uiClass : DeviceManager.getInstance().getUiClasses()) if (name.equals(uiClass.getName())) return uiClass;
        throw new AssertionError("no UI class " + name);
    }

    @Test
    public void logInBuildsTheDevicesAndUiClassesThroughTheAppFactories() throws Exception {
        // Five devices are served, but the assertion below expects four device classes and no
        // Toaster entry, in an order different from the input.
        useHome(home("Porch light/StatefulOnOffLight/Light", "Toaster/Toaster/OnOff", "Garage door/PositionableGarageDoor/GarageDoor",
                "Attic light/DimmerLight/Light", "Alarm/StatefulAlarmController/Alarm"));
        assertTrue(logIn(LOGIN, PASSWORD) instanceof HouseActivity);

        StringBuilder loaded = new StringBuilder();
        for (Device device : DeviceManager.getInstance().getDevices())
            loaded.append(device.getClass().getName().replace("com.lorvivik.connexoon_access.", "")).append(' ');
        assertEquals("device.access.AStatefulAlarmController device.access.ADimmerLight device.access.APositionableGarageDoor "
                + "device.access.AStatefulOnOffLight ", loaded.toString());
        StringBuilder classes = new StringBuilder();
        for (UiClass uiClass : DeviceManager.getInstance().getUiClasses())
            classes.append(uiClass.getClass().getName().replace("com.lorvivik.connexoon_access.", ""))
                    .append('[').append(labels(uiClass.getDevices())).append("] ");
        assertEquals("uiclass.CAlarm[Alarm] uiclass.CLight[Attic light, Porch light] uiclass.CGarageDoor[Garage door] ",
                classes.toString());
    }

    @Test
    public void eachDeviceGivesItsDefaultActionForEveryCornerAndDirection() throws Exception {
        // Per device family: TopLeft up/down, TopRight up/down, BottomLeft up/down, BottomRight up/down;
        // "-" no action, "_" an action without command.
        String[][] families = {
                {"DimmerColorTemperatureLight DimmerHueSatOrCTLight DimmerHueSaturationLight DimmerLight DimmerOnOff "
                        + "DimmerRGBColouredLight StatefulOnOff StatefulOnOffLight TimedOnOff TimedOnOffLight",
                        "on off on off on on off off"},
                {"DiscreteGateWithPedestrianPosition DiscretePositionableGarageDoor PositionableGarageDoor "
                        + "PositionableGarageDoorWithPartialPosition PositionableGateWithPedestrianPosition PositionableSlidingGarageDoor "
                        + "PositionableSlidingGarageDoorWithPartialPosition PositionableSlidingGateWithPedestrianPosition "
                        + "SlidingDiscreteGateWithPedestrianPosition", "open close open close open open close close"},
                {"DoorLock LockUnlockDoorLockWithUnknownPosition UnlockDoorLockWithUnknownPosition",
                        "unlock lock unlock lock unlock unlock lock lock"},
                {"CyclicGarageDoor CyclicSlidingGarageOpener CyclicSlidingGateOpener CyclicSwingingGateOpener",
                        "cycle _ cycle _ cycle cycle _ _"},
                {"StatefulAlarmController", "alarmOff - alarmOff - - - - -"},
                {"CyclicGeneric HueBridge MyFoxAlarmController MyFoxSecurityCamera", "- - - - - - - -"}};
        // Every widget name across all families is collected into one list, so the whole table is
        // loaded in a single home.
        StringBuilder all = new StringBuilder();
        for (String[] family : families) all.append(family[0]).append(' ');
        String[] widgets = all.toString().trim().split(" ");
        String[] devices = new String[widgets.length];
        // Label and widget are both the widget name, and no uiClass is given.
        for (int i = 0; i < widgets.length; i++) devices[i] = widgets[i] + "/" + widgets[i];
        useHome(home(devices));
        logIn(LOGIN, PASSWORD);
        // 10 + 9 + 3 + 4 + 1 + 4 = 31 widgets in the table, so each table entry must load as
        // exactly one device.
        assertEquals(31, DeviceManager.getInstance().getDevices().size());

        // The cast below throws ClassCastException for any loaded device that is not a
        // CAmbianceDevice.
        for (Device device : DeviceManager.getInstance().getDevices()) {
            StringBuilder got = new StringBuilder();
            for (CEnums.AmbianceType corner : CEnums.AmbianceType.values()) {
                // Tokens are produced in values() order, with up before down for each corner,
                // which is the order of the eight tokens in each family string.
                for (boolean up : new boolean[]{true, false}) {
                    Action action = ((CAmbianceDevice) device).getDefaultActionForAmbiance(corner, up);
                    // A non-null default action must target the device that produced it.
                    if (action != null) assertEquals(device.getDeviceUrl(), action.getDeviceUrl());
                    got.append(got.length() > 0 ? " " : "").append(action == null ? "-"
                            : action.getCommands().isEmpty() ? "_" : action.getCommands().get(0).getName());
                }
            }
            // Each device is checked against the family whose list holds its widget; the widget
            // name is the assertion message, so a failure names the device.
            for (String[] family : families)
                if (Arrays.asList(family[0].split(" ")).contains(device.getWidget()))
                    assertEquals(device.getWidget(), family[1], got.toString());
        }
    }

    @Test
    public void uiClassesGiveTheDevicesOfAPlaceAndAllForNoPlace() {
        // No useHome call comes first, so the labels and place ids asserted below must match the
        // home served by default.
        logIn(LOGIN, PASSWORD);
        CUIClass locks = (CUIClass) uiClass("DoorLock");
        assertEquals("Side door lock", labels(locks.getDevicesByPlace("place-garage")));
        // The casts on null pick the String and List overloads. In both overloads null yields
        // every device of the class rather than none.
        assertEquals("Front door lock, Side door lock", labels(locks.getDevicesByPlace((String) null)));
        assertEquals("Front door lock, Side door lock", labels(locks.getDevicesByPlace(Arrays.asList("place-entrance", "place-garage"))));
        assertEquals("Front door lock, Side door lock", labels(locks.getDevicesByPlace((List<String>) null)));
        CUIClass lights = (CUIClass) uiClass("Light");
        assertEquals("Living room light", labels(lights.getDevicesByPlace("place-living")));
        // A place with none of the class's devices gives an empty list, which labels turns into
        // "".
        assertEquals("", labels(lights.getDevicesByPlace("place-attic")));
        assertEquals("Living room light, Porch light", labels(lights.getDevicesByPlace((String) null)));
        assertEquals("Porch light", labels(lights.getDevicesByPlace(Arrays.asList("place-entrance"))));
        assertEquals("Living room light, Porch light", labels(lights.getDevicesByPlace((List<String>) null)));
    }
}
