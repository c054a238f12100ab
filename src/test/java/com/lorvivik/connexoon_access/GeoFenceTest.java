/*
 * Robolectric tests that drive the geofence from dashboard slot 1, from the geofencing screen and
 * straight through GeoFenceFusedService, and check the home ambiance launched on arrival, its
 * notifications, the restart alarm, the providers log and the log screen. Most tests first install
 * a home with two linked groups through useFenceHome and turn location on. They then either log in
 * and click slot 1, answering each dialog, or build the service from an intent made by fence.
 * Location fixes go to the listener that Play services would receive, read from the service by
 * reflection or taken from the static field that the screen sets. Dialog clicks, broadcasts and
 * arrivals post work to the main looper, so each step idles it before checking the result.
 */
package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon_access.activities.SplashActivity;
import com.lorvivik.connexoon_access.fragments.GeoFencingFragment;
import com.lorvivik.connexoon_access.geofence.GeoFenceFusedService;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.lorvivik.connexoon_access.geofence.GeoFenceNotification;
import com.lorvivik.connexoon_access.geofence.logs.GFLog;
import com.lorvivik.connexoon_access.geofence.logs.GeoFenceLogActivity;
import com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider;
import com.modulotech.epos.server.HomeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

/** The geofence runs the home ambiance on arrival, with its notifications and log. */
public class GeoFenceTest extends AppTest {
    /** The fence of most tests (the server's home is at 45.764, 4.8357). */
    private static final double LAT = 45.8, LON = 4.9;
    /**
     * FENCE is what fenceOf prints for fence(60000): the doubles print as 45.8 and 4.9, then
     * radius 100, oids "fence" and "later", and the delay 60000 ms. HOME is the text of the result
     * notification after a successful launch.
     */
    private static final String FENCE = "45.8 4.9 100 fence later 60000", HOME = "Mode I go home started.";
    /**
     * Shadows of this application record the services started, the broadcasts sent and the
     * permissions granted, and the helpers below read them.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Slot 1 as ScenarioEditGPSFragment writes it: "fence" (radius 100, the method given), then "later" after 60 s. */
    private static void useFenceHome(int method) throws Exception {
        // The template takes the oid, the internalPosition and the scheduledTime in that order.
        // "fence" is the up group with time 0 and "later" is the down group with 60000 ms, and
        // both sit at position 1 with geofencing on.
        String group = "{'oid':'%s','name':'Home','metadata':{'connexoonType':'access','position':1,'metaDataVersion':2,"
                + "'userId':'" + LOGIN + "','geoFencingEnabled':1,'radius':100,'geoFence':" + method
                + ",'internalPosition':'%s','scheduledTime':%d},'actions':[{'deviceURL':'io://1/1','commands':[{'name':'cycle'}]}]}";
        // The server home, 45.764 4.8357, is not LAT/LON, so a fence started from the slot is
        // centred there. The single quotes are swapped for double quotes at the end to give valid
        // JSON.
        useHome(("{'accounts':[{'login':'" + LOGIN + "','password':'" + PASSWORD + "'}],"
                + "'location':{'latitude':'45.764','longitude':'4.8357'},'devices':[{'deviceURL':'io://1/1','label':'Gate',"
                + "'widget':'CyclicSwingingGateOpener','uiClass':'Gate','placeOID':'p','commands':['cycle']}],'actionGroups':["
                + String.format(group, "fence", "up", 0) + "," + String.format(group, "later", "down", 60000) + "]}")
                .replace('\'', '"'));
    }

    private void locationOn() {
        // Both permissions and the GPS provider are needed: without them a slot click shows the
        // location_service_deny dialog instead of starting the fence.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Converts metres north into latitude at 111132 m per degree, with the longitude kept. For
     * example fix(450.4) adds about 0.004053 degrees and lands about 450 m from a fence at
     * LAT/LON.
     */
    private static Location fix(double metresNorth) {
        Location location = new Location("fused");
        location.setLatitude(LAT + metresNorth / 111132.0);
        location.setLongitude(LON);
        return location;
    }

    /** The service's LocationListener, client or request: what Play services would get. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // and not inherited.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private Intent nextService() {
        // Each call takes the next recorded start and removes it; null means nothing more was
        // started.
        return shadowOf(app).getNextStartedService();
    }

    /** The fence a service start carries: "latitude longitude radius oid scheduledOid delay". */
    private static String fenceOf(Intent start) {
        // A start that lacks an extra shows the defaults, 0 or null, in the returned string
        // instead of failing.
        assertTrue(start.getBooleanExtra("startUpdates", false));
        return start.getDoubleExtra("latitude", 0) + " " + start.getDoubleExtra("longitude", 0) + " "
                + start.getIntExtra("radius", 0) + " " + start.getStringExtra("mFenceScenarioOid") + " "
                + start.getStringExtra("mFenceScenarioScheduledOid") + " " + start.getIntExtra("mFenceScenarioScheduledDelay", 0);
    }

    private static ServiceController<GeoFenceFusedService> run(Intent intent) {
        // Runs onCreate and then onStartCommand with start id 1; later commands to the same
        // controller use ids 2 and 3.
        return Robolectric.buildService(GeoFenceFusedService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Builds the start intent directly, with no manager involved, centred on LAT/LON.
     */
    private static Intent fence(int delay) {
        return new Intent().putExtra("startUpdates", true).putExtra("radius", 100).putExtra("latitude", LAT)
                .putExtra("longitude", LON).putExtra("mFenceScenarioOid", "fence")
                .putExtra("mFenceScenarioScheduledOid", "later").putExtra("mFenceScenarioScheduledDelay", delay);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The texts of the result notifications (the sticky one left out). */
    private List<String> results() {
        List<String> texts = new java.util.ArrayList<>();
        // Ongoing notifications are skipped, so only the one-shot results are collected, in the
        // order the shadow returns them.
        for (Notification n : shadowOf(notifications()).getAllNotifications())
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0) texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return texts;
    }

    /**
     * Arrival reads these values: a wrong password or a null server ends in the bad-credentials
     * result (see arrivalLaunchPaths).
     */
    private static void saveLogIn(String password, String server) {
        LocalPreferenceManager.getInstance().saveCrypte(LocalPreferenceManager.KEY_LOGIN, LOGIN);
        LocalPreferenceManager.getInstance().saveCrypte(LocalPreferenceManager.KEY_PASSWORD, password);
        LocalPreferenceManager.getInstance().setSelectedServer(server);
    }

    private static void answerYes(String message) {
        // Checks the latest dialog's message before pressing yes. Idling afterwards runs whatever
        // the click posted, such as a service start or an activity launch.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void slotOneStartsTheFenceOnTheHomeAndATapStopsIt() throws Exception {
        // With method 0 and no location yet, the first tap only offers the location settings and
        // starts no service.
        useFenceHome(0);
        Activity house = logIn(LOGIN, PASSWORD);
        click(house, "slot_1");
        answerYes(app.getString(R.string.connexoon_access_location_service_deny));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(house).getNextStartedActivity().getAction());
        assertNull(nextService());

        // Once location is on, the tap warns about fence quality, and the yes starts the service
        // centred on the server home with slot 1's two groups.
        locationOn();
        click(house, "slot_1");
        answerYes(app.getString(R.string.connexoon_access_geo_fence_quality_warning));
        Intent start = nextService();
        assertEquals("45.764 4.8357 100 fence later 60000", fenceOf(start));
        assertEquals(View.VISIBLE, view(house, "gps").getVisibility());

        // Runs the started intent in a service, as Android would, before the tap that stops the
        // fence.
        run(start);
        click(house, "slot_1");
        assertTrue(nextService().getBooleanExtra("disconnect", false));
        assertEquals(View.GONE, view(house, "gps").getVisibility());
    }

    @Test
    public void geofencingScreenShowsTheDistanceUntilArrival() throws Exception {
        // Setting the home to LAT/LON makes the screen's fence equal FENCE. Fixes 12000 m and
        // 450.4 m out are then shown as "12 KM" and "450 M" with the long and intermediate
        // circles.
        useFenceHome(1);
        locationOn();
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        ActionGroupMetaDataParser.setHomeLocation(LOGIN, LAT, LON);
        GeoFencingFragment screen = openGeofencing(house);
        assertEquals(FENCE, fenceOf(nextService()));
        GeoFenceFusedService.mLocationListener.onLocationChanged(fix(12000));
        assertEquals("12 KM geo_circle_long Cancel", shown(house));
        GeoFenceFusedService.mLocationListener.onLocationChanged(fix(450.4));
        assertEquals("450 M geo_circle_intermediate Cancel", shown(house));

        // Back asks the stop disclaimer, and the yes disconnects the service and removes the
        // screen.
        house.onBackPressed();
        answerYes(app.getString(R.string.connexoon_ambiance_location_stop_disclaimer));
        assertTrue(nextService().getBooleanExtra("disconnect", false));
        assertFalse(screen.isAdded());

        screen = openGeofencing(house);
        // A fix 50 m out falls inside radius 100, so the screen shows the short circle and Close
        // and clears the static listener.
        GeoFenceFusedService.mLocationListener.onLocationChanged(fix(50));
        assertEquals("50 M geo_circle_short Close", shown(house));
        assertNull(GeoFenceFusedService.mLocationListener);
        // Waits in real time, 500 ms at a time up to 40 times (20 s), idling the main looper each
        // time, until the screen removes itself.
        for (int i = 0; i < 40 && screen.isAdded(); i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(screen.isAdded());
    }

    private static GeoFencingFragment openGeofencing(AppCompatActivity house) {
        click(house, "slot_1");
        answerYes(house.getString(R.string.connexoon_access_geo_fence_quality_warning));
        // The geofencing screen is the fragment placed in the content view, and it is also the
        // service's static listener.
        GeoFencingFragment screen = (GeoFencingFragment) house.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(screen, GeoFenceFusedService.mLocationListener);
        return screen;
    }

    /** The geofencing screen's distance, unit, background circle and the Cancel or Close shown. */
    private static String shown(Activity house) {
        // Cancel is reported while it is visible, otherwise Close. The circle is named by the
        // resource entry the background drawable was created from.
        TextView cancel = house.findViewById(R.id.txt_back), close = house.findViewById(R.id.txt_close);
        return ((TextView) house.findViewById(R.id.txt_geo_nb_meter)).getText() + " "
                + ((TextView) house.findViewById(R.id.txt_geo_meter)).getText() + " " + house.getResources().getResourceEntryName(
                shadowOf(house.findViewById(R.id.view_geo_background).getBackground()).getCreatedFromResId()) + " "
                + (cancel.getVisibility() == View.VISIBLE ? cancel : close).getText();
    }

    @Test
    public void serviceFollowsFixesAndRunsHomeOnArrival() throws Exception {
        // Drives the service without the UI. Each fix updates the sticky notification 1111: 3000 m
        // gives "~3km" with a 10 s interval, 6000 m gives a 30 s interval, and 500 m gives
        // progress 83 with a 1 s interval. No result is shown until the fix inside the fence.
        useFenceHome(0);
        locationOn();
        saveLogIn(PASSWORD, "prod");
        ServiceController<GeoFenceFusedService> controller = run(fence(60000));
        GeoFenceFusedService service = controller.get();
        assertTrue(((GoogleApiClient) field(service, "mGoogleApiClient")).hasApi(LocationServices.API));
        LocationListener listener = field(service, "mListener");

        listener.onLocationChanged(fix(3000));
        assertSticky("~3km", 1, 10000, service);
        listener.onLocationChanged(fix(2900));
        // After the 2900 m fix, the next alarm is due more than 25 s ahead.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 25000);
        listener.onLocationChanged(fix(6000));
        assertSticky("~6km", 1, 30000, service);
        listener.onLocationChanged(fix(500));
        assertSticky("~500m", 83, 1000, service);
        assertTrue(results().isEmpty());

        // Arrival at 50 m runs "fence", schedules "later", stops the service and tells the widget
        // at position 1 to show a 60000 ms timer.
        listener.onLocationChanged(fix(50));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of("fence"), HomeServer.get().getExecutedOids());
        assertEquals("later", HomeServer.get().getScheduled().get(0).getActionGroupOID());
        Intent timer = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("action_show_timer 1 true 60000", timer.getAction() + " " + timer.getIntExtra(AppAmbianceWidgetProvider.EXTRA_POSITION, 0) + " "
                + timer.getBooleanExtra(AppAmbianceWidgetProvider.EXTRA_SHOW_TIMER, false) + " "
                + timer.getIntExtra(AppAmbianceWidgetProvider.EXTRA_TIME_DELAY, 0));
        assertEquals(List.of(HOME), results());
        Intent disconnect = nextService();
        assertTrue(disconnect.getBooleanExtra("disconnect", false));
        // Sends the disconnect to the same service instance, which removes the sticky
        // notification.
        controller.withIntent(disconnect).startCommand(0, 2);
        assertNull(shadowOf(notifications()).getNotification(1111));
    }

    /**
     * Checks the sticky notification's text and progress, that its channel is registered, and the
     * interval of the service's location request.
     */
    private void assertSticky(String distance, int progress, int interval, GeoFenceFusedService service) throws Exception {
        Notification sticky = shadowOf(notifications()).getNotification(1111);
        assertEquals(distance, sticky.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertEquals(progress, sticky.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNotNull(notifications().getNotificationChannel(sticky.getChannelId()));
        assertEquals(interval, ((LocationRequest) field(service, "mLocationRequest")).getInterval());
    }

    @Test
    public void arrivalLaunchPaths() throws Exception {
        // With delay 0 the launch succeeds and only "fence" runs. The later failures (no network,
        // wrong password, no server) each show their message and execute or schedule nothing more.
        useFenceHome(0);
        locationOn();
        saveLogIn(PASSWORD, "prod");
        assertEquals(HOME, arrive(0));
        assertEquals(List.of("fence"), HomeServer.get().getExecutedOids());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored after the offline case.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.cantconnectkey), arrive(60000));
        shadowOf(network).setActiveNetworkInfo(online);
        saveLogIn("wrong", "prod");
        assertEquals(app.getString(R.string.tahoma_view_login_login_js_errors_bad_credentials), arrive(60000));
        saveLogIn(PASSWORD, null);
        assertEquals(app.getString(R.string.tahoma_view_login_login_js_errors_bad_credentials), arrive(60000));
        assertEquals(List.of("fence"), HomeServer.get().getExecutedOids());
        assertTrue(HomeServer.get().getScheduled().isEmpty());
    }

    /** Starts the fence and hands the service a fix inside it; the one result notification's text. */
    private String arrive(int delay) throws Exception {
        // Clears the earlier results so that exactly one result from this arrival is expected.
        // fix(20) lies 20 m inside the 100 m radius.
        notifications().cancelAll();
        ((LocationListener) field(run(fence(delay)).get(), "mListener")).onLocationChanged(fix(20));
        ShadowLooper.idleMainLooper();
        assertEquals(1, results().size());
        return results().get(0);
    }

    @Test
    public void restartAlarmRestartsTheFenceOnlyWhileItIsOnAndProvidersAreLogged() throws Exception {
        // Starting the fence schedules an alarm. Firing it restarts the service with the same
        // fence and fromAlarm set.
        ServiceController<GeoFenceFusedService> controller = run(fence(60000));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Intent restart = nextService();
        assertEquals(FENCE, fenceOf(restart));
        assertTrue(restart.getBooleanExtra("fromAlarm", false));

        controller.withIntent(restart).startCommand(0, 2);
        // After a disconnect the service stops itself, and firing the next alarm starts nothing.
        controller.withIntent(new Intent().putExtra("disconnect", true)).startCommand(0, 3);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertNull(nextService());

        // Each providers-changed broadcast logs the location state; with GPS on and network off,
        // the mode text is "Device only".
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("location ON \nDevice only. Uses GPS to determine location", providersChanged());
        shadowOf(locations).setLocationEnabled(false);
        assertEquals("location OFF", providersChanged());
    }

    /** What the providers-changed broadcast writes to the log. */
    private String providersChanged() throws Exception {
        // Idling lets the receiver run before the last log entry's "VALUE" is read.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        List<GFLog> logs = GeoFenceManager.getLogs();
        return new org.json.JSONObject(logs.get(logs.size() - 1).toJSON()).getString("VALUE");
    }

    @Test
    public void logAppendsEntriesThatTheLogScreenLists() throws Exception {
        Activity house = logIn(LOGIN, PASSWORD);
        // Thirty entries are enough for the list to scroll; the last row shows the last entry
        // logged.
        for (int i = 1; i <= 30; i++) GeoFenceManager.log("Tag " + i, "entry " + i);
        house.findViewById(R.id.btn_geofence_log).performClick();
        GeoFenceLogActivity screen = next(house, GeoFenceLogActivity.class);
        ListView list = screen.findViewById(R.id.lv_gflog);
        // A null convertView makes the adapter build a fresh row for that position.
        View last = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals("Tag 30: entry 30", ((TextView) last.findViewById(R.id.gflog_tag)).getText() + ": "
                + ((TextView) last.findViewById(R.id.gflog_value)).getText());
        // Down scrolls to the last row and up back to the first; each needs the looper idled.
        screen.findViewById(R.id.btn_down).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
        screen.findViewById(R.id.btn_up).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void theNextStartRemovesTheResultNotifications() {
        // Opening the splash screen with the result's content intent removes the result
        // notifications.
        GeoFenceNotification.sendNotification(false, app);
        Notification result = shadowOf(notifications()).getAllNotifications().get(0);
        Robolectric.buildActivity(SplashActivity.class, shadowOf(result.contentIntent).getSavedIntent()).setup();
        assertTrue(results().isEmpty());
    }
}
