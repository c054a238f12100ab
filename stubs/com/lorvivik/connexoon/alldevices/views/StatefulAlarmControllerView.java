/* Stand-in for the shared base library's StatefulAlarmControllerView (the alarm controller's command panel). */
package com.lorvivik.connexoon.alldevices.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.modulotech.epos.device.Device;

import java.util.List;
import com.lorvivik.connexoon.fragments.ConnexoonFragment;

public class StatefulAlarmControllerView extends LinearLayout {

    public interface CommandListener {
        void onCommand(String commandName);
    }

    public StatefulAlarmControllerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setTag("alarm_view");
    }

    /** One button per command of the device (tag "command_" + name). */
    public void bind(Device device, final CommandListener listener) {
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText("Alarm");
        addView(title);
        List<String> commands = device.getCommandNames();
        if (commands == null) {
            return;
        }
        for (final String name : commands) {
            addView(ConnexoonFragment.newButton(getContext(), "command_" + name, name, v -> listener.onCommand(name)));
        }
    }
}
