/* Stand-in for the shared base library's device detail dialog callbacks. */
package com.lorvivik.connexoon.dialog;

import com.modulotech.epos.models.Action;

public interface IDeviceDetailDialog {

    interface DeviceDialogListener {
        void onSave(String actionGroupId, Action action);

        void OnJSWListClicked(String tag);

        void onExit(String tag);
    }
}
