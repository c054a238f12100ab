/* Stand-in for the shared base library's DeviceDetailDialogFragment (picks a command of one device for an ambiance). */
package com.lorvivik.connexoon.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvivik.connexoon.alldevices.views.StatefulAlarmControllerView;
import com.lorvivik.connexoon.dialog.ConnexoonDialogFragment;
import com.lorvivik.connexoon.dialog.IDeviceDetailDialog;
import com.lorvivik.modulotech.enums.SteerType;
import com.modulotech.epos.device.Device;
import com.modulotech.epos.manager.DeviceManager;
import com.modulotech.epos.models.Action;
import com.modulotech.epos.models.Command;

public class DeviceDetailDialogFragment extends DialogFragment {

    public static String TAG = DeviceDetailDialogFragment.class.getSimpleName();

    private String mDeviceUrl;
    private IDeviceDetailDialog.DeviceDialogListener mListener;
    private boolean mShowOkButton;
    private SteerType mSteerType;

    public DeviceDetailDialogFragment() {
    }

    public DeviceDetailDialogFragment(String deviceUrl, IDeviceDetailDialog.DeviceDialogListener listener, boolean unused) {
        mDeviceUrl = deviceUrl;
        mListener = listener;
    }

    public void showOkButtonOnInit(boolean show, SteerType steerType) {
        mShowOkButton = show;
        mSteerType = steerType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        LinearLayout root = ConnexoonFragment.newColumn(context);
        root.setPadding(16, 16, 16, 16);
        Device device = mDeviceUrl != null ? DeviceManager.getInstance().getDeviceByUrl(mDeviceUrl) : null;
        TextView label = new TextView(context);
        label.setTag("device_label");
        label.setText(device != null ? device.getLabel() : "Unknown device");
        root.addView(label);
        if (device != null) {
            View custom = customView(context, device);
            if (custom != null) {
                root.addView(custom);
            } else if (device.getCommandNames() != null) {
                for (final String name : device.getCommandNames()) {
                    root.addView(ConnexoonFragment.newButton(context, "command_" + name, name, v -> onCommand(name)));
                }
            }
        }
        root.addView(ConnexoonFragment.newButton(context, "cancel", "Cancel", v -> dismiss()));
        ConnexoonDialogFragment.IS_SHOWING = true;
        return root;
    }

    @Override
    public void onDestroyView() {
        ConnexoonDialogFragment.IS_SHOWING = false;
        super.onDestroyView();
    }

    /** The app's "<package>.device.views.<widget>View" for this device, if it has one. */
    private View customView(Context context, Device device) {
        String className = context.getPackageName() + ".device.views." + device.getWidget() + "View";
        try {
            Class<?> cls = Class.forName(className);
            if (!StatefulAlarmControllerView.class.isAssignableFrom(cls)) {
                return null;
            }
            StatefulAlarmControllerView view = (StatefulAlarmControllerView) cls.getConstructor(Context.class).newInstance(context);
            view.bind(device, this::onCommand);
            return view;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private void onCommand(String name) {
        Action action = new Action(mDeviceUrl);
        action.addCommand(new Command(name));
        if (mListener != null) {
            mListener.onSave(null, action);
        }
        dismiss();
    }
}
