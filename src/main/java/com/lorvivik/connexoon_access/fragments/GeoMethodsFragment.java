/*
 * Inflates the geo methods layout and wires its back image button to popAllImmediate(1); the
 * screen keeps no state of its own.
 */
package com.lorvivik.connexoon_access.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvivik.connexoon.fragments.ConnexoonFragment;
import com.lorvivik.connexoon_access.R;

public class GeoMethodsFragment extends ConnexoonFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_geo_methods, container, false);

        // The result of findViewById is used directly, so the layout must contain imgbtn_back or
        // onCreateView throws a NullPointerException.
        v.findViewById(R.id.imgbtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popAllImmediate(1);
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
