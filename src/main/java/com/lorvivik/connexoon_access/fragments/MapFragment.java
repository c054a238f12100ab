/*
 * Dialog showing a Google Map centred on the user's stored location, with a marker and a filled
 * circle whose radius the user picks on an 8-step seek bar. Step i sets the radius to
 * ScenarioEditGPSFragment.seekBarProgress[i] and the zoom to sZoomProgress[i]. Each change redraws
 * the circle, moves the camera and reports the radius to the registered listener. The map loads
 * asynchronously, so until onMapReady creates the circle, radius changes only update the label and
 * the seek bar. MapView lifecycle calls are forwarded, and their exceptions are printed.
 */
package com.lorvivik.connexoon_access.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.modulotech.epos.manager.EPSetupManager;
import com.modulotech.epos.models.UserLocation;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon_access.R;

public class MapFragment extends DialogFragment implements OnMapReadyCallback, SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {

    public static String TAG  = MapFragment.class.getSimpleName();

    private MapView mMapView;
    private LatLng mCurrentLocation;
    private GoogleMap mMap;
    private Circle mCircle;
    private SeekBar mSeekBar;
    private TextView mRadius;
    /**
     * Default radius in metres; setDistance(int) replaces it before the dialog is shown.
     */
    private int mRadiusInMetres = 100;
    /**
     * Starting camera zoom; onActivityCreated replaces it when the radius matches one of the seek
     * bar steps.
     */
    private float mInitZoom = 17;

    private MapFragmentListener mListener;
    /**
     * Indexed by seek bar step, aligned with ScenarioEditGPSFragment.seekBarProgress; the zoom
     * falls from 17 at step 0 to 14.6 at step 7 as the radius grows.
     */
    public static float[] sZoomProgress = {17, 16, 15.8f, 15.4f, 15.2f, 15, 14.8f, 14.6f};

    interface MapFragmentListener {
        void onDistanceChanged(int dis);
    }

    public void registerListener(MapFragmentListener listener) {
        this.mListener = listener;
    }

    /**
     * Only stores the radius. It must be called before onActivityCreated to choose the starting
     * step and zoom, and it does not redraw an existing circle.
     */
    public void setDistance(int dis) {
        mRadiusInMetres = dis;


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_map_fence, container, false);

        mMapView = v.findViewById(R.id.mapview);
        mSeekBar = v.findViewById(R.id.seek);
        mRadius  = v.findViewById(R.id.tv_radius);

        v.findViewById(R.id.btn_ok).setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getDialog().getWindow() != null){
            // Clears the dim flag so the screen behind the dialog is not darkened.
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        mRadius.setText(mRadiusInMetres + "m");


        // Looks for an exact match. A radius that is not one of the steps keeps zoom 17 and leaves
        // the seek bar at its layout position.
        for (int i = 0; i < ScenarioEditGPSFragment.seekBarProgress.length; ++i) {
            if(ScenarioEditGPSFragment.seekBarProgress[i] == mRadiusInMetres) {
                mInitZoom = sZoomProgress[i];
                // mCircle is still null here, so this only moves the seek bar. The change listener
                // is attached further down, so mListener is not notified of this starting value.
                setDistance(mRadiusInMetres, i);
                break;
            }
        }



        try {
            mMapView.onCreate(savedInstanceState);
            mMapView.getMapAsync(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Max 7 gives eight positions, 0 to 7, one for each entry of sZoomProgress.
        mSeekBar.setMax(7);
        mSeekBar.setOnSeekBarChangeListener(this);

        // onMapReady uses this location for the marker, the circle and the camera.
        mCurrentLocation = getBoxLatLng();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            mMapView.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            mMapView.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            mMapView.onLowMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user and programmatic changes alike; progress indexes both step arrays, so
        // every step must have an entry in seekBarProgress.
        mRadiusInMetres = ScenarioEditGPSFragment.seekBarProgress[progress];
        setDistance(mRadiusInMetres, progress);
        if (mListener != null) {
            mListener.onDistanceChanged(mRadiusInMetres);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void setDistance(int distance, int index) {
        // A radius of 0 falls back to 100 m. For example, index 3 sets the zoom to 15.4 and
        // redraws the circle at seekBarProgress[3].
        mRadiusInMetres = distance != 0 ? distance : 100;
        mRadius.setText(mRadiusInMetres + "m");

        // Before the map is ready there is no circle or camera to update, so only the seek bar is
        // moved.
        if (mCircle == null) {
            mSeekBar.setProgress(index);
            return;
        }

        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mCurrentLocation, sZoomProgress[index]));
        // The old circle is removed before a new one is added, so only one circle is ever shown.
        mCircle.remove();
        mCircle = addCircle(mMap, mCurrentLocation, mRadiusInMetres);
    }

    /* GoogleMap.OnMapReadyCallback **********************************************************************************/
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        // Caps the zoom at 18.
        mMap.setMaxZoomPreference(18);

        MapsInitializer.initialize(getActivity());
        addMarker(mMap, mCurrentLocation);
        // The circle is created here, after which setDistance redraws it instead of only moving
        // the seek bar.
        mCircle = addCircle(mMap, mCurrentLocation, mRadiusInMetres);

        CameraUpdate center = CameraUpdateFactory.newLatLngZoom(mCurrentLocation, mInitZoom);
        mMap.animateCamera(center);
    }

    /* Map drawing ***************************************************************************************************/
    private Marker addMarker(GoogleMap map, LatLng latLng) {
        return map.addMarker(new MarkerOptions()
                .position(latLng));
    }
    /**
     * The radius is in metres, as CircleOptions expects. The stroke is transparent, so only the
     * fill colour marks the area.
     */
    private Circle addCircle(GoogleMap map, LatLng latLng, int radius) {
        return map.addCircle(new CircleOptions()
                .center(latLng)
                .radius(radius)
                .strokeColor(ContextCompat.getColor(Connexoon.CONTEXT, R.color.transparent))  // transparent
                .fillColor(ContextCompat.getColor(Connexoon.CONTEXT, R.color.map_circle_fill))
                .clickable(false));
    }

    private LatLng getBoxLatLng(){
        UserLocation location = EPSetupManager.getInstance().getCurrentUserLocation();
        // The stored coordinates are strings; Double.parseDouble throws on null or non-numeric
        // text, and that exception is not caught here.
        double latitude = Double.parseDouble(location.getLatitude());
        double longitude = Double.parseDouble(location.getLongitude());
        return new LatLng(latitude, longitude);
    }
}
