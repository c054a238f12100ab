/*
 * Tracks the device with the fused location client until it comes within a fence around a stored
 * point, then launches a scenario and stops itself. onStartCommand reads the fence and scenario
 * from intent extras, then disconnect and initAndStartRequest build a fresh GoogleApiClient with
 * an interval chosen from the last known distance. Each fix computes the distance, refreshes a
 * progress notification, and either fires the scenario or retunes the request interval. Two
 * watchdogs keep tracking alive: mRunnable rebuilds the client 30 s after each connection
 * callback, and alarms carrying mFenceRestartAlarmIntent restart the service. GeoFencePreference
 * holds the shared state (active flag, total progress distance, next alarm time).
 */
package com.lorvivik.connexoon_access.geofence;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lorvivik.connexoon.Connexoon;

import java.util.Calendar;

public class GeoFenceFusedService extends Service {

    private static final String TAG = GeoFenceFusedService.class.getSimpleName();

    /**
     * Keys for the intent extras.
     */
    public final static String KEY_RADIUS = "radius";
    public final static String KEY_FENCE_COUNT = "insideFenceCount";
    public final static String KEY_LATITUDE = "latitude";
    public final static String KEY_LONGITUDE = "longitude";
    public final static String KEY_START_UPDATES = "startUpdates";
    public final static String KEY_OID = "mFenceScenarioOid";
    public final static String KEY_SCH_OID = "mFenceScenarioScheduledOid";
    public final static String KEY_TIME_DELAY = "mFenceScenarioScheduledDelay";
    public final static String KEY_FROM_ALARM = "fromAlarm";
    /**
     * Fence radius in metres. The scenario fires at radius minus 10; for example, a radius of 100
     * triggers at 90 m or less.
     */
    private int mFenceRadius = 0;

    private double mFenceLatitude = 0;
    private double mFenceLongitude = 0;
    private String mFenceScenarioOid = null;
    private String mFenceScenarioScheduledOid = null;
    private int mFenceScenarioScheduledDelay = 0;

    /**
     * Interval of the current request in ms. checkIfNeededRequestChange compares it with a freshly
     * computed one to decide whether to reconnect.
     */
    private int mLocationUpdateInterval = 1000;
    /**
     * Paired with DEFAULT_DISTANCE by getRequestInterval: up to 1000 m gives 1 s, under 5000 m
     * gives 10 s, and 5000 m or more gives 30 s.
     */
    private static int[] DEFAULT_INTERVALS = new int[]{1000, 10000, 30000};
    private static int[] DEFAULT_DISTANCE = new int[]{1000, 5000};
    /**
     * Starts at 1000 m, so the first request uses the 1 s interval.
     */
    private double mDistanceToFence = 1000;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest = new LocationRequest();
    private Context mContext;
    private Handler mHandler = new Handler();
    /**
     * Watchdog. Each reconnect's onConnected calls syncHandler again, so while a fence is active
     * the client is rebuilt about every 30 s. Once no fence is active it simply stops.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if(!GeoFencePreference.isGeofence()){
                GeoFenceManager.log(TAG,"syc stopped because no active fence");
                return;
            }
            disconnect();
            initAndStartRequest();
        }
    };
    /**
     * Built in onStartCommand from the start intent and handed to every setAlarm call. It stays
     * null until the first start with KEY_START_UPDATES.
     */
    private Intent mFenceRestartAlarmIntent;
    public interface  GeoFenceFusedServiceListener{
        void onLocationChanged(Location location);
        void onConnected(Bundle bundle);
        void onConnectionSuspended(int i);
        void onConnectionFailed(ConnectionResult connectionResult);
    }
    /**
     * Static observer that receives forwarded location and connection callbacks. It is cleared
     * when the fence is reached.
     */
    public static GeoFenceFusedServiceListener mLocationListener = null;

    /**
     * Set to the first measured distance and used only in the log.
     */
    private double progressTotal = 500;
    private LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if(GeoFencePreference.isGeofence())
                 checkDistanceAndLaunch(location);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is driven only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    /**
     * True for a start not coming from the alarm. The notification then shows max 100, progress 1,
     * distance 0 and the final flag true until the first fix clears it.
     */
    private boolean isFirst = false;

    private void initAndStartRequest() {
        mLocationUpdateInterval = getRequestInterval(mDistanceToFence);
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(mLocationUpdateInterval);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Results may be batched up to twice the interval; for example, a 10 s interval gives a 20
        // s maximum wait. The fastest interval is 1 s and the minimum displacement is 5 m.
        mLocationRequest.setMaxWaitTime(mLocationUpdateInterval * 2);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setSmallestDisplacement(5);
        GeoFenceManager.log(TAG , "refresh Interval " + mLocationUpdateInterval);
        connect();
        
    }

    private void disconnect() {
        // The request flag is cleared even when no client exists. Location updates are removed
        // only from a connected client.
        GeoFencePreference.stopReq();
        if (mGoogleApiClient == null) {
            return;
        }
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mListener);
        }
        mGoogleApiClient.disconnect();

    }


    private void connect() {
        GeoFencePreference.startReq();
        GeoFenceManager.log(TAG, "Connect");
        // Schedules a restart alarm 5000 ms (30000 / 6) ahead before connecting, so a hang during
        // connection still gets restarted.
        checkIfNeededRestart(30000 / 6);
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        GeoFenceManager.log(TAG, "Connected" + " ; isOnline " + Connexoon.isOnline(mContext));
                        updateFenceOngoingNotification();
                        syncHandler();
                        if (mLocationListener != null)
                            mLocationListener.onConnected(bundle);
                        // Both fine and coarse location are required. Without them the client
                        // stays connected but gets no fixes, and only the watchdog keeps cycling.
                        if (checkIfValidPermission()) {
                            try {
                                GeoFenceManager.log(TAG, "requestin location");
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mListener);
                            } catch (Exception e) {
                                e.printStackTrace();
                                GeoFenceManager.log(TAG, "requestin location exception " + e.getLocalizedMessage());
                            }
                        } else {
                            GeoFenceManager.log(TAG, "PERMISSION NOT GRANTED");
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        GeoFenceManager.log(TAG, "Connection suspended" + " " + i);
                        syncHandler();
                        if (mLocationListener != null)
                            mLocationListener.onConnectionSuspended(i);
                    }

                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        GeoFenceManager.log(TAG, "Connection failed" + " " + (connectionResult != null ? connectionResult.getErrorMessage() : "null"));
                        syncHandler();
                        if (mLocationListener != null)
                            mLocationListener.onConnectionFailed(connectionResult);
                    }
                })
                .build();
        mGoogleApiClient.connect();
    }

    private boolean checkIfValidPermission() {
        return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ;
    }


    private void updateFenceOngoingNotification() {

        if (isFirst)
            GeoFenceNotification.notifyFenceLaunch(mContext, 100, 1, 0, true);
        else {
            int[] values = getMaxAndProgress(mDistanceToFence);
            GeoFenceNotification.notifyFenceLaunch(mContext, values[0], values[1], mDistanceToFence, false);
        }
    }

    /**
     * Computes progress toward the fence in percent of the starting distance; for example, a total
     * of 2000 m and a distance of 500 m give {100, 75}. An unset total (-1) or a distance at or
     * beyond the total gives {100, 1}.
     */
    private int[] getMaxAndProgress(double distanceToFence) {

        double range = 1;
        int totalDistance = GeoFencePreference.getTotalProgressDistance();

        if (totalDistance < 0 || GeoFencePreference.getTotalProgressDistance() <= distanceToFence) {
            return new int[]{100, (int) range};
        }

        double val = 100 - (distanceToFence / GeoFencePreference.getTotalProgressDistance()) * 100;
        range = val <= 0 ? 1 : val;
        return new int[]{100, (int) range};
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without extras, including the null intent of a sticky restart, start no
        // tracking.
        if (intent != null && intent.getExtras() != null) {
            boolean request = intent.getBooleanExtra(KEY_START_UPDATES, false);
            if (request) {
                mFenceRadius = intent.getIntExtra(KEY_RADIUS, 0);
                mFenceLatitude = intent.getDoubleExtra(KEY_LATITUDE, 0);
                mFenceLongitude = intent.getDoubleExtra(KEY_LONGITUDE, 0);
                mFenceScenarioOid = intent.getStringExtra(KEY_OID);
                mFenceScenarioScheduledOid = intent.getStringExtra(KEY_SCH_OID);
                mFenceScenarioScheduledDelay = intent.getIntExtra(KEY_TIME_DELAY, 0);
                // Alarm restarts keep the stored total so progress continues. A fresh launch
                // resets the total to -1, so the next fix recaptures it.
                isFirst = !intent.getBooleanExtra(KEY_FROM_ALARM,false);
                if(isFirst){
                    GeoFenceManager.log("***********************************************","FRESH LAUNCH  \n ConnexoonVersion " +  Connexoon.getBuild() + "\n ***********************************************");
                    GeoFencePreference.setTotalProgressDistance(-1);
                }

                mFenceRestartAlarmIntent = new Intent(getApplicationContext(), GeoFenceFusedServiceRestartReceiver.class);

                // Copies every original extra, including scenario ids, delay and
                // KEY_START_UPDATES, so the restart receiver can reissue the same start. It then
                // writes the fence values explicitly.
                mFenceRestartAlarmIntent.putExtras(intent);
                mFenceRestartAlarmIntent.putExtra(KEY_RADIUS, mFenceRadius);
                mFenceRestartAlarmIntent.putExtra(KEY_LATITUDE, mFenceLatitude);
                mFenceRestartAlarmIntent.putExtra(KEY_LONGITUDE, mFenceLongitude);

                // A start that reaches a running service replaces its client, as the watchdog does.
                disconnect();
                initAndStartRequest();
            }


            // Checked after the start branch, so an intent carrying both flags starts tracking and
            // immediately stops it.
            boolean requestCancel = intent.getBooleanExtra("disconnect", false);

            if (requestCancel) {
                GeoFenceNotification.stopStickyNotification(mContext);
                disconnect();
                stopSelf();
                GeoFenceManager.log(TAG, "disconnect");

            }
        }


        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the task schedules a restart alarm 5 s ahead while a fence is active.
        checkIfNeededRestart(30000 / 6);
        GeoFenceManager.log(TAG, "AppService Killed");
    }


    @Override
    public void onDestroy() {
        GeoFenceManager.log(TAG, "onDestroy");
        super.onDestroy();
        // Destruction also schedules a restart alarm, which only happens while GeoFencePreference
        // still reports an active fence.
        checkIfNeededRestart(30000 / 6);
    }

    private void syncHandler() {
        // Removing the pending runnable first keeps at most one watchdog scheduled.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, 30000);
    }


    private void checkDistanceAndLaunch(Location location) {
        // A latitude or longitude of exactly 0 is treated as unset, and the fix is ignored without
        // reaching mLocationListener.
        if (mFenceLatitude == 0 || mFenceLongitude == 0) {
            GeoFenceManager.log(TAG, "lat long ZERO " + mFenceLatitude + " " + mFenceLongitude);
            return;
        }
        if (mLocationListener != null)
            mLocationListener.onLocationChanged(location);

        Location fenceLocation = new Location("");
        fenceLocation.setLatitude(mFenceLatitude);
        fenceLocation.setLongitude(mFenceLongitude);

        mDistanceToFence = fenceLocation.distanceTo(location);
        // The first fix after a fresh launch stores its distance as the 100% baseline and clears
        // isFirst, so the notification switches to showing progress.
        if (GeoFencePreference.getTotalProgressDistance() < 0) {
            isFirst = false;
            int distance = (int) mDistanceToFence;
            progressTotal = mDistanceToFence;
            GeoFencePreference.setTotalProgressDistance(distance);
            GeoFenceManager.log(TAG, "App version " + Connexoon.getBuild());
            GeoFenceManager.log(TAG, "Device name " + GeoFenceUtils.getDeviceName());
            LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                GeoFenceManager.log(TAG, "Hardware GPS ON " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
            }
            GeoFenceManager.log(TAG, "TOTAL CALCULATE " + progressTotal);
        }
        
        GeoFenceManager.log(TAG, "distance  : " + GeoFenceUtils.roundToSingleDecimal(mDistanceToFence) + "m" + "\n" + "accuracy : " + location.getAccuracy() + "m" + "\n" + "provider  : " + location.getProvider() + "     Speed : " + location.getSpeed());
        updateFenceOngoingNotification();
        // For example, with a radius of 100 a distance of 85 m is at or under 90, so updates stop,
        // the scenario launches once and the service stops itself.
        if (mDistanceToFence <= mFenceRadius - 10) {
            mLocationListener = null;
            disconnect();
            GeoFenceFusedServiceHelper.launchScenario(mFenceScenarioOid, mFenceScenarioScheduledOid, mFenceScenarioScheduledDelay, mContext);
            stopSelf();
        } else {
            // Still outside the fence, so the restart alarm is pushed 30 s ahead and the interval
            // is rechecked.
            checkIfNeededRestart(30000);
            checkIfNeededRequestChange();
        }
    }

    /**
     * Reconnects only when the distance crosses a band; for example, going from 6000 m (30 s) to
     * 4000 m (10 s).
     */
    private void checkIfNeededRequestChange() {
        int requestInterval = getRequestInterval(mDistanceToFence);
        if (requestInterval != mLocationUpdateInterval) {
            disconnect();
            initAndStartRequest();
        }

    }

    /**
     * Exactly 1000 m gives 1 s, and exactly 5000 m gives 30 s.
     */
    public static int getRequestInterval(double distanceToFence) {

        int interval = DEFAULT_INTERVALS[0];
        if (distanceToFence <= DEFAULT_DISTANCE[0]) {
            interval = DEFAULT_INTERVALS[0];
        } else if (distanceToFence > DEFAULT_DISTANCE[0] && distanceToFence < DEFAULT_DISTANCE[1]) {
            interval = DEFAULT_INTERVALS[1];
        } else if (distanceToFence >= DEFAULT_DISTANCE[1]) {
            interval = DEFAULT_INTERVALS[2];
        }
        return interval;
    }


    private void checkIfNeededRestart(int mil) {

        // Does nothing when no fence is active. Otherwise it re-sets a stored refresh time that is
        // still in the future, then stores now plus mil as the new time and sets that alarm.
        if(GeoFencePreference.isGeofence()) {
            long nextRefreshTime = GeoFencePreference.getLastAlarmRefreshTime();
            if(nextRefreshTime!=-1 && nextRefreshTime > Calendar.getInstance().getTimeInMillis()){
                GeoFenceFusedServiceHelper.setAlarm(nextRefreshTime,false,getApplicationContext(),mFenceRestartAlarmIntent);
            }

            Calendar c = Calendar.getInstance();
            c.add(Calendar.MILLISECOND, mil);
            long refreshTime = c.getTimeInMillis();
            GeoFencePreference.setAlarmRefreshTime(refreshTime);
            GeoFenceFusedServiceHelper.setAlarm(refreshTime, true, getApplicationContext(), mFenceRestartAlarmIntent);
            GeoFenceManager.log(TAG, "restarted");
        }
    }


}
