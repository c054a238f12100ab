/* Stand-in for the shared base library's IfThenDeviceAdapter (the home's devices, marking those with an action in a list). */
package com.lorvivik.connexoon.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.modulotech.epos.device.Device;
import com.modulotech.epos.manager.DeviceManager;
import com.modulotech.epos.models.Action;

import java.util.ArrayList;
import java.util.List;

public class IfThenDeviceAdapter extends BaseAdapter {

    private final List<Action> mSelected;
    private final int mSelectedRes;
    private final int mNotSelectedRes;

    /** selected is read live: the caller changes it in place and calls notifyDataSetChanged. */
    public IfThenDeviceAdapter(List<Action> selected, int selectedRes, int notSelectedRes, boolean first) {
        mSelected = selected;
        mSelectedRes = selectedRes;
        mNotSelectedRes = notSelectedRes;
    }

    private List<Device> devices() {
        List<Device> devices = DeviceManager.getInstance().getDevices();
        return devices != null ? devices : new ArrayList<Device>();
    }

    private boolean isSelected(Device device) {
        if (mSelected == null) {
            return false;
        }
        for (Action action : mSelected) {
            if (action != null && device.getDeviceUrl().equals(action.getDeviceUrl())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return devices().size();
    }

    @Override
    public Device getItem(int position) {
        return devices().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** A row: icon (tag "icon") and label (tag "label"); the row is activated when selected. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Device device = getItem(position);
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setPadding(16, 12, 16, 12);
        ImageView icon = new ImageView(parent.getContext());
        icon.setTag("icon");
        boolean selected = isSelected(device);
        int res = selected ? mSelectedRes : mNotSelectedRes;
        if (res != -1) {
            icon.setImageResource(res);
        }
        row.addView(icon);
        TextView label = new TextView(parent.getContext());
        label.setTag("label");
        label.setText(device.getLabel());
        label.setPadding(16, 0, 0, 0);
        row.addView(label);
        row.setActivated(selected);
        return row;
    }
}
