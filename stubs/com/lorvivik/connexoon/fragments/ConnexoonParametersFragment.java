/* Stand-in for the shared base library's ConnexoonParametersFragment (user, home coordinates, log-out). */
package com.lorvivik.connexoon.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.modulotech.epos.manager.AuthenticationManager;

public class ConnexoonParametersFragment extends ConnexoonFragment {

    private EditText mLatitude;
    private EditText mLongitude;
    private TextView mError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        String user = ConfigManager.getInstance().getUserName();
        LinearLayout root = newColumn(context);
        root.setPadding(32, 32, 32, 32);
        root.setClickable(true);

        TextView userView = new TextView(context);
        userView.setTag("param_user");
        userView.setText(user != null ? user : "");
        root.addView(userView);
        mLatitude = coordinate(root, "param_latitude", "Latitude", ActionGroupMetaDataParser.getLatitude(user));
        mLongitude = coordinate(root, "param_longitude", "Longitude", ActionGroupMetaDataParser.getLongitude(user));
        root.addView(newButton(context, "param_save", "Save", v -> save()));
        mError = new TextView(context);
        mError.setTag("param_error");
        mError.setTextColor(Color.RED);
        mError.setVisibility(View.GONE);
        root.addView(mError);
        root.addView(newButton(context, "logout", "Log out", v -> logout()));
        return root;
    }

    private EditText coordinate(LinearLayout root, String tag, String caption, double value) {
        TextView label = new TextView(root.getContext());
        label.setText(caption);
        root.addView(label);
        EditText field = new EditText(root.getContext());
        field.setTag(tag);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.setText(String.valueOf(value));
        root.addView(field);
        return field;
    }

    private void save() {
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(mLatitude.getText().toString().trim());
            longitude = Double.parseDouble(mLongitude.getText().toString().trim());
        } catch (NumberFormatException e) {
            latitude = Double.NaN;
            longitude = Double.NaN;
        }
        if (Double.isNaN(latitude) || Double.isNaN(longitude) || Double.isInfinite(latitude) || Double.isInfinite(longitude)) {
            mError.setText("Latitude and longitude must be numbers.");
            mError.setVisibility(View.VISIBLE);
            return;
        }
        mError.setVisibility(View.GONE);
        String user = ConfigManager.getInstance().getUserName();
        double oldLatitude = ActionGroupMetaDataParser.getLatitude(user);
        double oldLongitude = ActionGroupMetaDataParser.getLongitude(user);
        ActionGroupMetaDataParser.setHomeLocation(user, latitude, longitude);
        onlatitudeLongitudeChanged(oldLatitude, oldLongitude);
    }

    /** Called after the home coordinates were saved, with the previous ones. */
    protected void onlatitudeLongitudeChanged(double oldLatitude, double oldLongitude) {
    }

    private void logout() {
        AuthenticationManager.getInstance().logout();
        LocalPreferenceManager.getInstance().removeKey(LocalPreferenceManager.KEY_PASSWORD);
        ConfigManager.getInstance().setUserName(null);
        Context context = requireContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        requireActivity().finish();
    }
}
