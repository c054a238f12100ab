/*
 * Keeps the base parameters screen and ignores its latitude/longitude change notification.
 */
package com.lorvivik.connexoon_access.fragments;

import com.lorvivik.connexoon.fragments.ConnexoonParametersFragment;

public class ParametersFragment extends ConnexoonParametersFragment {

    @Override
    protected void onlatitudeLongitudeChanged(double oldLatitude, double oldLongitude) {
    }

}
