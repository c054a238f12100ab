package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlarmManager;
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
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationRequest;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon_access.activities.SplashActivity;
import com.lorvivik.connexoon_access.fragments.GeoFencingFragment;
import com.lorvivik.connexoon_access.geofence.GeoFenceFusedService;
import com.lorvivik.connexoon_access.geofence.GeoFenceFusedServiceRestartReceiver;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.lorvivik.connexoon_access.geofence.GeoFenceNotification;
import com.lorvivik.connexoon_access.geofence.logs.GFLog;
import com.lorvivik.connexoon_access.geofence.logs.GeoFenceLogActivity;
import com.modulotech.epos.server.HomeServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;

/** Issue 10: the geofence runs the home ambiance on arrival, with its notifications and log. */
public class GeoFenceTest extends AppTest {
    /** The home the server knows, and the fence used elsewhere (the home saved on the parameters screen). */
    private static final double HOME_LAT = 45.7640, HOME_LON = 4.8357, LAT = 45.80, LON = 4.90;
    private final Application app = RuntimeEnvironment.getApplication();

    private static String group(String oid, String position, int method, int time) {
        return "{\"oid\":\"" + oid + "\",\"name\":\"Home\",\"metadata\":{\"connexoonType\":\"access\",\"position\":1,"
                + "\"metaDataVersion\":2,\"userId\":\"" + LOGIN + "\",\"geoFencingEnabled\":1,\"radius\":100,\"geoFence\":"
                + method + ",\"internalPosition\":\"" + position + "\",\"scheduledTime\":" + time + "},"
                + "\"actions\":[{\"deviceURL\":\"io://1/1\",\"commands\":[{\"name\":\"cycle\"}]}]}";
    }

    /** A home whose slot 1 is "fence" (geofence method given) with "later" run 60 s after it. */
    private static void useFenceHome(int method) throws Exception {
        useHome("{\"accounts\":[{\"login\":\"" + LOGIN + "\",\"password\":\"" + PASSWORD + "\"}],"
                + "\"location\":{\"latitude\":\"" + HOME_LAT + "\",\"longitude\":\"" + HOME_LON + "\"},"
                + "\"devices\":[{\"deviceURL\":\"io://1/1\",\"label\":\"Gate\",\"widget\":\"CyclicSwingingGateOpener\","
                + "\"uiClass\":\"Gate\",\"placeOID\":\"p\",\"commands\":[\"cycle\"]}],"
                + "\"actionGroups\":[" + group("fence", "up", method, 0) + "," + group("later", "down", method, 60000) + "]}");
    }

    private void locationOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private static Location fix(double metresNorth) {
        Location location = new Location("fused");
        location.setLatitude(LAT + metresNorth / 111132.0);
        location.setLongitude(LON);
        return location;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private static ServiceController<GeoFenceFusedService> run(Intent intent) {
        return Robolectric.buildService(GeoFenceFusedService.class, intent).create().startCommand(0, 1);
    }

    private static Intent fence(String oid, String scheduledOid, int delay) {
        return new Intent().putExtra("startUpdates", true).putExtra("radius", 100).putExtra("latitude", LAT)
                .putExtra("longitude", LON).putExtra("mFenceScenarioOid", oid)
                .putExtra("mFenceScenarioScheduledOid", scheduledOid).putExtra("mFenceScenarioScheduledDelay", delay);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> results() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        all.removeIf(n -> (n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return all;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void saveLogIn(String password, String server) {
        LocalPreferenceManager.getInstance().saveCrypte(LocalPreferenceManager.KEY_LOGIN, LOGIN);
        LocalPreferenceManager.getInstance().saveCrypte(LocalPreferenceManager.KEY_PASSWORD, password);
        LocalPreferenceManager.getInstance().setSelectedServer(server);
    }

    @Test
    public void slotOneStartsTheFenceOnTheHomeAndATapStopsIt() throws Exception {
        useFenceHome(0);
        Activity house = logIn(LOGIN, PASSWORD);
        click(house, "slot_1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connexoon_access_location_service_deny), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(house).getNextStartedActivity().getAction());
        assertNull(nextService());

        locationOn();
        click(house, "slot_1");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connexoon_access_geo_fence_quality_warning), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent start = nextService();
        assertFence(start, HOME_LAT, HOME_LON);
        assertEquals(View.VISIBLE, view(house, "gps").getVisibility());

        run(start);
        click(house, "slot_1");
        assertTrue(nextService().getBooleanExtra("disconnect", false));
        assertEquals(View.GONE, view(house, "gps").getVisibility());
    }

    private static void assertFence(Intent start, double latitude, double longitude) {
        assertEquals(GeoFenceFusedService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("startUpdates", false));
        assertEquals(latitude, start.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(longitude, start.getDoubleExtra("longitude", 0), 1e-9);
        assertEquals(100, start.getIntExtra("radius", 0));
        assertEquals("fence", start.getStringExtra("mFenceScenarioOid"));
        assertEquals("later", start.getStringExtra("mFenceScenarioScheduledOid"));
        assertEquals(60000, start.getIntExtra("mFenceScenarioScheduledDelay", 0));
    }

    @Test
    public void geofencingScreenShowsTheDistanceUntilArrival() throws Exception {
        useFenceHome(1);
        locationOn();
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        ActionGroupMetaDataParser.setHomeLocation(LOGIN, LAT, LON);
        GeoFencingFragment screen = openGeofencing(house);
        assertFence(nextService(), LAT, LON);
        GeoFenceFusedService.mLocationListener.onLocationChanged(fix(12000));
        assertDistance(house, "12", "KM", R.drawable.geo_circle_long, true);
        GeoFenceFusedService.mLocationListener.onLocationChanged(fix(450.4));
        assertDistance(house, "450", "M", R.drawable.geo_circle_intermediate, true);

        house.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connexoon_ambiance_location_stop_disclaimer), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(nextService().getBooleanExtra("disconnect", false));
        assertFalse(screen.isAdded());

        screen = openGeofencing(house);
        nextService();
        GeoFenceFusedService.mLocationListener.onLocationChanged(fix(50));
        assertDistance(house, "50", "M", R.drawable.geo_circle_short, false);
        assertNull(GeoFenceFusedService.mLocationListener);
        for (int i = 0; i < 40 && screen.isAdded(); i++) {
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(screen.isAdded());
    }

    private static GeoFencingFragment openGeofencing(AppCompatActivity house) {
        click(house, "slot_1");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        GeoFencingFragment screen = (GeoFencingFragment) house.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(screen, GeoFenceFusedService.mLocationListener);
        return screen;
    }

    private static void assertDistance(Activity house, String number, String unit, int circle, boolean cancel) {
        assertEquals(number, ((TextView) house.findViewById(R.id.txt_geo_nb_meter)).getText().toString());
        assertEquals(unit, ((TextView) house.findViewById(R.id.txt_geo_meter)).getText().toString());
        assertEquals(circle, shadowOf(house.findViewById(R.id.view_geo_background).getBackground()).getCreatedFromResId());
        assertEquals(cancel ? View.VISIBLE : View.GONE, house.findViewById(R.id.txt_back).getVisibility());
        assertEquals(cancel ? View.GONE : View.VISIBLE, house.findViewById(R.id.txt_close).getVisibility());
    }

    @Test
    public void serviceFollowsFixesAndRunsHomeOnArrival() throws Exception {
        useFenceHome(0);
        locationOn();
        saveLogIn(PASSWORD, "prod");
        ServiceController<GeoFenceFusedService> controller = run(fence("fence", "later", 60000));
        GeoFenceFusedService service = controller.get();
        assertTrue(((GoogleApiClient) field(service, "mGoogleApiClient")).hasApi(LocationServices.API));
        LocationListener listener = field(service, "mListener");

        listener.onLocationChanged(fix(3000));
        assertSticky("~3km", 1);
        assertEquals(10000, ((LocationRequest) field(service, "mLocationRequest")).getInterval());
        listener.onLocationChanged(fix(2900));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 25000);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GeoFenceFusedServiceRestartReceiver.class.getName(), restart.getComponent().getClassName());
        assertEquals("fence", restart.getStringExtra("mFenceScenarioOid"));
        assertEquals(LAT, restart.getDoubleExtra("latitude", 0), 1e-9);
        listener.onLocationChanged(fix(6000));
        assertSticky("~6km", 1);
        assertEquals(30000, ((LocationRequest) field(service, "mLocationRequest")).getInterval());
        listener.onLocationChanged(fix(500));
        assertSticky("~500m", 83);
        assertEquals(1000, ((LocationRequest) field(service, "mLocationRequest")).getInterval());
        assertTrue(results().isEmpty());

        listener.onLocationChanged(fix(50));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(List.of("fence"), HomeServer.get().getExecutedOids());
        assertEquals("later", HomeServer.get().getScheduled().get(0).getActionGroupOID());
        System.out.println(HomeServer.get().getScheduled().get(0).getDueTime());
        Intent timer = shadowOf(app).getBroadcastIntents().get(0);
        System.out.println(timer.getExtras());
        assertEquals("Mode I go home started.", text(results().get(0)));
        Intent disconnect = nextService();
        assertTrue(disconnect.getBooleanExtra("disconnect", false));
        controller.withIntent(disconnect).startCommand(0, 2);
        assertNull(shadowOf(notifications()).getNotification(1111));
    }

    private void assertSticky(String distance, int progress) {
        Notification sticky = shadowOf(notifications()).getNotification(1111);
        assertEquals(distance, sticky.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertEquals(progress, sticky.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(notifications().getNotificationChannel(sticky.getChannelId()) != null);
    }

    @Test
    public void arrivalLaunchPaths() throws Exception {
        useFenceHome(0);
        locationOn();
        saveLogIn(PASSWORD, "prod");
        assertEquals("Mode I go home started.", arrive("fence", "later", 0));
        assertEquals(List.of("fence"), HomeServer.get().getExecutedOids());
        assertTrue(HomeServer.get().getScheduled().isEmpty());

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.cantconnectkey), arrive("fence", "later", 60000));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        saveLogIn("wrong", "prod");
        assertEquals(app.getString(R.string.tahoma_view_login_login_js_errors_bad_credentials), arrive("fence", "later", 60000));
        saveLogIn(PASSWORD, null);
        assertEquals(app.getString(R.string.tahoma_view_login_login_js_errors_bad_credentials), arrive("fence", "later", 60000));
        assertEquals(List.of("fence"), HomeServer.get().getExecutedOids());
        assertTrue(HomeServer.get().getScheduled().isEmpty());
    }

    /** Runs a fence on the home and hands the service a fix inside it; the result notification's text. */
    private String arrive(String oid, String scheduledOid, int delay) throws Exception {
        notifications().cancelAll();
        GeoFenceFusedService service = run(fence(oid, scheduledOid, delay)).get();
        ((LocationListener) field(service, "mListener")).onLocationChanged(fix(20));
        ShadowLooper.idleMainLooper();
        List<Notification> results = results();
        assertEquals(1, results.size());
        return text(results.get(0));
    }

    @Test
    public void restartAlarmRestartsTheFenceOnlyWhileItIsOn() throws Exception {
        useFenceHome(0);
        ServiceController<GeoFenceFusedService> controller = run(fence("fence", "later", 60000));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Intent restart = nextService();
        assertFence(restart, LAT, LON);
        assertTrue(restart.getBooleanExtra("fromAlarm", false));

        controller.withIntent(restart).startCommand(0, 2);
        controller.withIntent(new Intent().putExtra("disconnect", true)).startCommand(0, 3);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertNull(nextService());

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        for (GFLog log : GeoFenceManager.getLogs()) System.out.println(log.toJSON());
    }

    @Test
    public void logAppendsEntriesThatTheLogScreenLists() throws Exception {
        Activity house = logIn(LOGIN, PASSWORD);
        for (int i = 1; i <= 30; i++) GeoFenceManager.log("Tag " + i, "entry " + i);
        house.findViewById(R.id.btn_geofence_log).performClick();
        GeoFenceLogActivity screen = next(house, GeoFenceLogActivity.class);
        ListView list = screen.findViewById(R.id.lv_gflog);
        System.out.println(list.getCount() + " " + list.getFirstVisiblePosition() + " " + list.getLastVisiblePosition() + " " + list.getHeight());
        screen.findViewById(R.id.btn_down).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println(list.getCount() + " " + list.getFirstVisiblePosition() + " " + list.getLastVisiblePosition() + " " + list.getSelectedItemPosition());
        screen.findViewById(R.id.btn_up).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println(list.getCount() + " " + list.getFirstVisiblePosition() + " " + list.getLastVisiblePosition() + " " + list.getSelectedItemPosition());
        System.out.println(new String(java.nio.file.Files.readAllBytes(new java.io.File(GeoFenceManager.fencePath()).toPath())).substring(0, 200));
    }

    @Test
    public void theNextStartRemovesTheResultNotifications() {
        GeoFenceNotification.sendNotification(false, app);
        Notification result = results().get(0);
        Robolectric.buildActivity(SplashActivity.class, shadowOf(result.contentIntent).getSavedIntent()).setup();
        assertTrue(results().isEmpty());
    }
}
