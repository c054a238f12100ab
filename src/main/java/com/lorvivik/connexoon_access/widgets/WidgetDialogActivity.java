/*
 * Runs a full-screen dialog activity, opened from the widget, that starts geofencing for position
 * 1. It first requires the GPS provider to be on, otherwise it offers the location settings. The
 * "fencetype" extra then picks the flow. With 1, `goToGeoFence` shows a GeoFencingFragment whose
 * arguments come from `getTopMetaData`. With 0, `launchGeoFence` starts the geofence service at
 * once and tells the widget to show its GPS indicator. Both flows scan the in-memory position 1
 * widget configs the same way, for one geofence group and one scheduled group.
 */
package com.lorvivik.connexoon_access.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.fragments.ConnexoonFragment;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon.widgets.ConnexoonWidgetManager;
import com.lorvivik.connexoon.widgets.WidgetConfig;
import com.lorvivik.connexoon.widgets.WidgetGroup;
import com.lorvivik.connexoon_access.R;
import com.lorvivik.connexoon_access.fragments.GeoFencingFragment;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.lorvivik.connexoon_access.helper.AmbianceHelper;

import java.util.List;

public class WidgetDialogActivity extends AppCompatActivity {

    /**
     * Set in `onCreate` and nulled by `closeActivity`. `launchGeoFence` passes it to the service,
     * so it must run before the activity is closed.
     */
    private Activity mActivity;

    /**
     * Launch geo fence service .
     *
     * @return launched
     */
    public boolean launchGeoFence() {
        // Defaults apply when no matching group is found: no delay and a 100 m radius.
        int delayValue = 0;
        int radiusValue = 100;
        double latitude = 0;
        double longitude = 0;
        String oid = null;
        String schOID = null;
        WidgetGroup widgetGroup = getWidgetGroup();
        if (widgetGroup == null)
            return false;

        // Configs are scanned when the list is null or non-empty. An empty list skips the scan,
        // and the method then returns false at the OID check.
        if (widgetGroup.getWidgets() == null || widgetGroup.getWidgets().size() > 0) {

            List<WidgetConfig> actionGroups = AppAmbianceWidgetProvider.getWidgetConfigForPosition(widgetGroup.getWidgets(), 1);

            // The `true` flag marks the geofence group and `false` the scheduled group. If several
            // configs match, the last one wins.
            for (WidgetConfig widgetConfig : actionGroups) {
                if (AmbianceHelper.isActionGroupValidForPosition(widgetConfig.getMetaData(), 1, true)) {
                    oid = widgetConfig.getOid();
                    // Latitude and longitude are parsed from the config's user ID, while the
                    // radius and delay come from its metadata.
                    latitude = ActionGroupMetaDataParser.getLatitude(widgetConfig.getUserId());
                    longitude = ActionGroupMetaDataParser.getLongitude(widgetConfig.getUserId());
                    radiusValue = ActionGroupMetaDataParser.getGeoFenceRadius(widgetConfig.getMetaData());
                } else if (AmbianceHelper.isActionGroupValidForPosition(widgetConfig.getMetaData(), 1, false)) {
                    schOID = widgetConfig.getOid();
                    delayValue = ActionGroupMetaDataParser.getScheduledTime(widgetConfig.getMetaData());
                }
            }
        }
        // Only a geofence OID is required. `schOID` may stay null and is passed on as is.
        if (TextUtils.isEmpty(oid)) {
            return false;
        }

        GeoFenceManager.getInstance().startService(mActivity, oid, delayValue, schOID, latitude, longitude, radiusValue);
        return true;
    }

    /**
     * Reads the widget group kept in memory by ConnexoonWidgetManager. It does not reload from
     * storage.
     */
    public static WidgetGroup getWidgetGroup() {
        return ConnexoonWidgetManager.getInstance().getConfigFromMemory();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before `setContentView` is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.widget_dialog_background);
        mActivity = this;

        // With no extras or no "fencetype" key the type is 0, so the service starts directly.
        int type = 0;
        if (getIntent().getExtras() != null) {
            type = getIntent().getIntExtra("fencetype", 0);
        }

        // With GPS off, "yes" closes this activity and opens the location settings. "no" only
        // cancels the dialog and leaves the activity open. Either way, no geofence dialog is
        // shown.
        if (!verifGPS()) {
            showGPSDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    closeActivity();
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
            return;
        }

        // 1: open the geofence settings, 0: start the geofence directly
        if (type == 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.connexoon_gps_title_fence)
                    .setMessage(getString(R.string.connexoon_access_geo_fence_quality_warning))
                    .setCancelable(false)
                    .setPositiveButton(R.string.config_common_js_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The geofence-active preference is saved before the settings fragment
                            // is shown.
                            LocalPreferenceManager.getInstance().setGeoFenceActivate(true);
                            goToGeoFence();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.config_common_js_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            closeActivity();
                        }
                    })
                    .show();
        } else if (type == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.connexoon_gps_title_fence)
                    .setMessage(getString(R.string.connexoon_access_geo_fence_quality_warning))
                    .setPositiveButton(R.string.config_common_js_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The widget GPS indicator is turned on only when the service was
                            // started. The activity finishes in both cases.
                            if (launchGeoFence()) {
                                WidgetsScenarioSyncManager.showGps(mActivity, true);
                            }
                            dialog.dismiss();
                            mActivity.finish();
                        }
                    })
                    .setNegativeButton(R.string.config_common_js_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            closeActivity();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Drops the activity reference before finishing, so no later callback reuses it.
     */
    private void closeActivity() {
        mActivity = null;
        finish();
    }

    /**
     * Go to geo fence  which geo fence will happen.
     */
    public void goToGeoFence() {
        ConnexoonFragment fragment = new GeoFencingFragment();
        // The arguments are empty when no geofence group exists for position 1.
        fragment.setArguments(getTopMetaData());
        FragmentManager fragmentManager = getSupportFragmentManager();
        // `getSupportFragmentManager` is tried first. The fragment's own manager is only a
        // fallback, and the transaction is skipped with an error toast if both are null.
        if (fragmentManager == null) {
            fragmentManager = fragment.getFragmentManager();
            if (fragmentManager == null) {
                Toast.makeText(Connexoon.CONTEXT, "error", Toast.LENGTH_SHORT).show();
                Log.e("connexoon fragment", " fragment manager null");
                return;
            }
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment is added into `content_frame`, which has to exist in the layout set in
        // `onCreate`.
        fragmentTransaction.add(R.id.content_frame, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Uses the same scan as `launchGeoFence`, but the radius defaults to 0 here, not 100. If only
     * a scheduled group with a 30 delay is found, `oid` stays empty, so the filled bundle is
     * dropped and an empty one is returned.
     */
    private Bundle getTopMetaData() {
        Bundle bundle;
        String oid = null;
        String schOid = null;
        double longitude = 0;
        double latitude = 0;
        int radius = 0;
        int timeDelay = 0;
        WidgetGroup widgetGroup = getWidgetGroup();
        if (widgetGroup == null) {
            return new Bundle();
        }
        bundle = new Bundle();
        if (widgetGroup.getWidgets() == null || widgetGroup.getWidgets().size() > 0) {
            List<WidgetConfig> actionGroups = AppAmbianceWidgetProvider.getWidgetConfigForPosition(widgetGroup.getWidgets(), 1);

            for (WidgetConfig widgetConfig : actionGroups) {
                if (AmbianceHelper.isActionGroupValidForPosition(widgetConfig.getMetaData(), 1, true)) {
                    oid = widgetConfig.getOid();
                    latitude = ActionGroupMetaDataParser.getLatitude(widgetConfig.getUserId());
                    longitude = ActionGroupMetaDataParser.getLongitude(widgetConfig.getUserId());
                    radius = ActionGroupMetaDataParser.getGeoFenceRadius(widgetConfig.getMetaData());
                } else if (AmbianceHelper.isActionGroupValidForPosition(widgetConfig.getMetaData(), 1, false)) {
                    schOid = widgetConfig.getOid();
                    timeDelay = ActionGroupMetaDataParser.getScheduledTime(widgetConfig.getMetaData());
                }
            }
        }
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putInt("radius", radius);
        bundle.putString("oid", oid);
        bundle.putString("schOid", schOid);
        bundle.putInt("timeDelay", timeDelay);
        bundle.putBoolean("isFromWidget", true);
        // The keys are filled first, but an empty geofence OID still returns a new empty Bundle.
        if (TextUtils.isEmpty(oid)) {
            return new Bundle();
        }
        return bundle;
    }

    /**
     * Checks only the GPS provider. Network-based location being on does not count.
     */
    public boolean verifGPS() {
        final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The caller's listener handles "yes". "no" just cancels this dialog.
     */
    public void showGPSDialog(DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.connexoon_access_location_service_deny)
                .setCancelable(false)
                .setPositiveButton(R.string.config_common_js_yes, onClickListener)
                .setNegativeButton(R.string.config_common_js_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
