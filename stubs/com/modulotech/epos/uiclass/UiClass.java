/* Stand-in for the cloud SDK's UiClass (the devices of one UI class, e.g. all lights, and their places). */
package com.modulotech.epos.uiclass;

import com.modulotech.epos.device.Device;
import com.modulotech.epos.enums.DeviceType;

import java.util.ArrayList;
import java.util.List;

public class UiClass {
    private final String name;
    private final DeviceType type;
    private final List<Device> devices = new ArrayList<>();

    public UiClass(String name, DeviceType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public List<Device> getDevices() {
        return devices;
    }

    /** Called by the SDK when it loads the session's devices. */
    public void addDevice(Device device) {
        devices.add(device);
    }

    public List<Device> getDevicesByAreaOID(String placeOID) {
        List<Device> result = new ArrayList<>();
        for (Device device : devices)
            if (placeOID != null && placeOID.equals(device.getPlaceOID())) result.add(device);
        return result;
    }

    public List<Device> getDevicesByAreaOIDs(List<String> placeOIDs) {
        List<Device> result = new ArrayList<>();
        for (Device device : devices)
            if (placeOIDs != null && placeOIDs.contains(device.getPlaceOID())) result.add(device);
        return result;
    }
}
