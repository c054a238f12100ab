/*
 * Shows a live distance readout to a fixed fence point while a geofence service runs, and closes
 * itself once the device is inside the fence radius. onCreate reads the fence values from the
 * arguments built by getBundleForFragment. onActivityCreated then starts the service through
 * GeoFenceManager and registers this fragment as the static GeoFenceFusedService listener. Each
 * onLocationChanged computes the distance to the fence and updates the number, unit, circle
 * background and Cancel/Close buttons. On entering the radius it drops the listener and schedules
 * close after 15 seconds. Backing out asks for confirmation before the service is stopped.
 */
package com.lorvivik.connexoon_access.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.skyfishjy.library.RippleBackground;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.fragments.ConnexoonFragment;
import com.lorvivik.connexoon_access.R;
import com.lorvivik.connexoon_access.geofence.GeoFenceFusedService;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.lorvivik.connexoon_access.geofence.GeoFenceUtils;
import com.lorvivik.connexoon_access.widgets.WidgetDialogActivity;

import java.util.Timer;
import java.util.TimerTask;

public class GeoFencingFragment extends ConnexoonFragment implements GeoFenceFusedService.GeoFenceFusedServiceListener {

    private static final String TAG = "GeoFencingFragment";

    private TextView mNbDistance;
    private TextView mUnitDistance;
    private TextView mCancel;
    private TextView mClose;
    private View mBackgroundCircle;
    private RippleBackground mRippleBackground;

    /**
     * Carries the delayed close task scheduled in onLocationChanged; onDestroy cancels it so a
     * pending close does not run after the fragment is gone.
     */
    private Timer timer = new Timer();
    /**
     * Set by the first launchGeoScenario call, so its logging and widget branch run at most once.
     */
    private boolean isScenarioRunned = false;

    /**
     * Fence centre; 0 for either coordinate, the default when a key is missing from the arguments,
     * makes onLocationChanged ignore every update.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;
    /**
     * Fence radius in metres, compared with Location.distanceTo results both for entering the
     * fence and for picking the short circle background.
     */
    private int mRadius = 0;
    private String oid = null;
    private String schOid = null;
    private int timeDelay = 0;
    /**
     * Read in onCreate, but getBundleForFragment never writes this key, so it is true only when a
     * caller adds "isFromWidget" to the bundle itself.
     */
    private boolean isFromWidget = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_geofencing, container, false);

        mCancel = v.findViewById(R.id.txt_back);
        mClose = v.findViewById(R.id.txt_close);
        mNbDistance = v.findViewById(R.id.txt_geo_nb_meter);
        mUnitDistance = v.findViewById(R.id.txt_geo_meter);
        mBackgroundCircle = v.findViewById(R.id.view_geo_background);
        mRippleBackground = v.findViewById(R.id.ripple_background);

        // Both buttons lead to the confirmation dialog; showCancelClose decides which of the two
        // is visible from the latest distance.
        mCancel.setOnClickListener(mBackListener);
        mClose.setOnClickListener(mBackListener);

        // Keeps running until launchGeoScenario or noDataConnection stops it.
        mRippleBackground.startRippleAnimation();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreate has read the arguments, so the service is started with the fence
        // values from the bundle rather than the zero defaults.
        connect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys must match those written by getBundleForFragment; missing numeric keys fall back to
        // 0 and missing strings to null.
        Bundle args = getArguments();
        if (args != null) {
            mLatitude           = args.getDouble("latitude"             , 0);
            mLongitude          = args.getDouble("longitude"            , 0);
            mRadius             = args.getInt("radius"                  , 0);
            oid                 = args.getString("oid");
            schOid              = args.getString("schOid");
            timeDelay           = args.getInt("timeDelay"               , 0);
            isFromWidget        = args.getBoolean("isFromWidget"        , false);
        }
    }

    /**
     * Builds the arguments that onCreate reads back under the same keys; radius is in metres and
     * timeDelay is passed to the service unchanged.
     */
    public static Bundle getBundleForFragment(double latitude, double longitude, int radius, String oid, String schOid, int timeDelay) {
        Bundle args = new Bundle();
        args.putDouble("latitude"   , latitude);
        args.putDouble("longitude"  , longitude);
        args.putInt("radius"        , radius);
        args.putString("oid"        , oid);
        args.putString("schOid"     , schOid);
        args.putInt("timeDelay"     , timeDelay);
        return args;
    }

    @Override
    public void onDestroy() {
        timer.cancel();
        // Clears the static listener only if it still points here, so a registration made by
        // another instance is left in place.
        if (GeoFenceFusedService.mLocationListener == this)
            GeoFenceFusedService.mLocationListener = null;
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Always consumes the back press by returning true. Only the Yes button stops the service
        // and closes the screen; No leaves tracking running.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Connexoon");
        alertDialogBuilder.setMessage(R.string.connexoon_ambiance_location_stop_disclaimer);
        alertDialogBuilder.setPositiveButton(R.string.config_common_js_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deactivateGeoLocation();
                        timer.purge();
                        dialog.dismiss();
                        close();
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.config_common_js_no, null);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return true;
    }

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Below 1000 m the value is shown in whole metres, otherwise in kilometres with one decimal.
     * For example, 842.6 shows "843 M", and 12345 shows roundToSingleDecimal(12.345) with "KM".
     * The test uses the raw float, so 999.6 still shows "1000 M".
     */
    private void setDistance(Float distance) {
        setBackgroundForDistance(distance);

        String unitValue;
        String nbValue = "" + Math.round(distance);

        if (distance > 999) {
            nbValue = GeoFenceUtils.roundToSingleDecimal(distance / 1000.0);
            unitValue = "KM";
        } else {
            unitValue = "M";
        }

        mNbDistance.setText(nbValue);
        mUnitDistance.setText(unitValue);

        mNbDistance.setTextColor(Connexoon.getColorFromRes(R.color.dark_grey));
        mUnitDistance.setTextColor(Connexoon.getColorFromRes(R.color.dark_grey));

    }

    private void setBackgroundForDistance(Float distance) {
        // getResources needs an attached context, so updates that arrive after detaching change
        // nothing here.
        if (getContext() == null) return;

        int drawable;
        // The first match wins. With a radius of 100, a distance of 50 gives the short circle and
        // Close, exactly 100 gives intermediate and Cancel, and 20000 gives the long circle. A
        // radius above 10000 can never reach the short branch for distances over 10000.
        if (distance > 10000) {
            drawable = R.drawable.geo_circle_long;
            showCancelClose(true);
        } else if (distance < mRadius) {
            drawable = R.drawable.geo_circle_short;
            showCancelClose(false);
        } else {
            drawable = R.drawable.geo_circle_intermediate;
            showCancelClose(true);
        }

        mBackgroundCircle.setBackgroundDrawable(getResources().getDrawable(drawable));
    }

    /**
     * Exactly one of the two buttons is visible at a time: true shows Cancel, false shows Close.
     */
    private void showCancelClose(boolean showCancel) {
        if (showCancel) {
            mClose.setVisibility(View.GONE);
            mCancel.setVisibility(View.VISIBLE);
        } else {
            mClose.setVisibility(View.VISIBLE);
            mCancel.setVisibility(View.GONE);
        }

    }


/********** CONNECTION.STUFF ************************************************/

    private void noDataConnection() {
        // Stops both the service and the ripple, leaving the screen static with the last shown
        // distance.
        Toast.makeText(getContext(), "No data connection", Toast.LENGTH_LONG).show();
        deactivateGeoLocation();
        mRippleBackground.stopRippleAnimation();
    }

    private void connect() {

        Log.i(TAG, "Geofencing Connect");
        // Location updates reach this fragment only through the static
        // GeoFenceFusedService.mLocationListener field, which is set right after the start
        // request.
        GeoFenceManager.getInstance().startService(getActivity(), oid, timeDelay, schOid, mLatitude, mLongitude, mRadius);
        GeoFenceFusedService.mLocationListener = this;
    }

    public void deactivateGeoLocation() {
        GeoFenceManager.getInstance().stopService(getActivity());
        Log.i(TAG, "Geofencing Deactivated");
    }

    /**
     * Whatever the flag or widget origin, the ripple animation ends up stopped. Only the first
     * call logs and sets isScenarioRunned.
     */
    private void launchGeoScenario() {
        if (!isScenarioRunned) {
            Log.i(TAG, "launchGeoScenario " + oid);
            isScenarioRunned = true;

            if (isFromWidget) {
                mRippleBackground.stopRippleAnimation();
                return;
            }
        }
        mRippleBackground.stopRippleAnimation();
    }

    // GeoFenceFusedService.GeoFenceFusedServiceListener
    @Override
    public void onLocationChanged(Location currentLocation) {
        // Both coordinates must be non-zero, so a fence exactly on the equator or the prime
        // meridian is treated as unset.
        if (mLatitude != 0 && mLongitude != 0) {
            // The provider name is left empty because distanceTo uses only the coordinates.
            Location fence = new Location("");
            fence.setLatitude(mLatitude);
            fence.setLongitude(mLongitude);

            float distanceInMeters = fence.distanceTo(currentLocation);
            setDistance(distanceInMeters);

            // The boundary counts as inside: with radius 100, a distance of exactly 100 triggers
            // this branch. Clearing the listener first stops further callbacks, so the close is
            // scheduled only once.
            if (distanceInMeters <= mRadius) {
                GeoFenceFusedService.mLocationListener = null; // stop listening location change

                // The scenario step runs only when online; the 15 s close is scheduled either way.
                if (Connexoon.isOnline(getActivity())) {
                    launchGeoScenario();
                }

                // after 15s, close the screen
                timer.schedule(new TimerTask() {
                    // Runs on the Timer's background thread; any exception thrown by close there
                    // is discarded.
                    public void run() {
                        try {
                            close();
                        } catch (Exception e) {
                        }
                    }
                }, 15000);

            }
        }
    }

    /**
     * The connection callbacks are left empty; only location updates drive this screen.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Inside WidgetDialogActivity the whole activity is finished; otherwise this fragment is
     * popped from the back stack, and any exception is printed and ignored.
     */
    private void close() {
        Activity activity = getActivity();
        if (activity instanceof WidgetDialogActivity) {
            activity.finish();
        } else {
            try {
                getSupport().popBackStack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
