/*
 * Drives ParametersFragment through a subclass that records its post-save hook. After logging in
 * and passing through the geofence log screen, it attaches the fragment to the house activity and
 * reads the fields it fills. It then saves a non-number and a valid pair, and checks the error
 * view, the hook's arguments, and the coordinates ActionGroupMetaDataParser stores for each login.
 */
package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon_access.fragments.ParametersFragment;
import com.lorvivik.connexoon_access.geofence.logs.GeoFenceLogActivity;

import org.junit.Test;

/** The parameters screen keeps the home's coordinates; HouseActivity leads to the geofence log. */
public class ParametersTest extends AppTest {

    /** Records the hook the base calls after a save. */
    public static class Recording extends ParametersFragment {
        /**
         * Stays null until the hook runs, so null after a save proves the hook was not called.
         */
        double[] old;

        @Override
        protected void onlatitudeLongitudeChanged(double oldLatitude, double oldLongitude) {
            old = new double[]{oldLatitude, oldLongitude};
        }
    }

    private static String field(View root, String tag) {
        // Fields are found by tag; a missing tag throws NullPointerException here.
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }

    private static void save(View root, String latitude, String longitude) {
        ((TextView) root.findViewWithTag("param_latitude")).setText(latitude);
        ((TextView) root.findViewWithTag("param_longitude")).setText(longitude);
        // The click performs the save, so both fields must be set before it.
        root.findViewWithTag("param_save").performClick();
    }

    @Test
    public void theHomeCoordinatesAreKeptForTheUserAndANonNumberIsRefused() {
        AppCompatActivity house = (AppCompatActivity) logIn(LOGIN, PASSWORD);
        // The geofence log button must start GeoFenceLogActivity before the fragment is examined.
        house.findViewById(R.id.btn_geofence_log).performClick();
        next(house, GeoFenceLogActivity.class);

        Recording parameters = new Recording();
        // commitNow attaches the fragment synchronously, so requireView has a view to return on
        // the next line.
        house.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parameters).commitNow();
        View root = parameters.requireView();
        assertEquals(LOGIN, field(root, "param_user"));
        assertEquals(45.764, Double.parseDouble(field(root, "param_latitude")), 1e-9);
        assertEquals(4.8357, Double.parseDouble(field(root, "param_longitude")), 1e-9);

        // "north" is not a number, so the save is refused: the error shows, the hook is not called
        // and the stored latitude keeps 45.764.
        save(root, "north", "2.35");
        assertEquals(View.VISIBLE, root.findViewWithTag("param_error").getVisibility());
        assertNull(parameters.old);
        assertEquals(45.764, ActionGroupMetaDataParser.getLatitude(LOGIN), 1e-9);

        save(root, "48.85", "2.35");
        assertEquals(View.GONE, root.findViewWithTag("param_error").getVisibility());
        // The hook receives the coordinates held before the save, not the new ones.
        assertArrayEquals(new double[]{45.764, 4.8357}, parameters.old, 1e-9);
        assertEquals(48.85, ActionGroupMetaDataParser.getLatitude(LOGIN), 1e-9);
        assertEquals(2.35, ActionGroupMetaDataParser.getLongitude(LOGIN), 1e-9);
        // A different login still reads the old latitude, so the save only changes the coordinates
        // stored for LOGIN.
        assertEquals(45.764, ActionGroupMetaDataParser.getLatitude("other@home.example"), 1e-9);
    }
}
