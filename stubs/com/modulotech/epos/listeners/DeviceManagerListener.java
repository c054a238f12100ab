/* Stand-in for the cloud SDK's DeviceManagerListener (hears device changes). */
package com.modulotech.epos.listeners;

import com.modulotech.epos.models.DeviceAttribute;
import com.modulotech.epos.models.DeviceState;

import java.util.List;

public interface DeviceManagerListener {
    void onDeviceStateChanged(String deviceOid, List<DeviceState> states);

    void onDeviceUpdated(String deviceOid);

    void onDeviceRemoved(String deviceOid);

    void onDeviceCreated(String deviceOid);

    void onDeviceEvent(List<String> deviceOids);

    void onDeviceAttributeChanged(String deviceOid, List<DeviceAttribute> attributes);
}
