/* Stand-in for the cloud SDK's DeviceManager (the session's devices and UI classes). */
package com.modulotech.epos.manager;

import com.modulotech.epos.device.Device;
import com.modulotech.epos.listeners.DeviceManagerListener;
import com.modulotech.epos.uiclass.UiClass;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
    private static DeviceManager instance;
    private List<Device> devices = new ArrayList<>();
    private List<UiClass> uiClasses = new ArrayList<>();
    private final List<DeviceManagerListener> listeners = new ArrayList<>();

    public static DeviceManager getInstance() {
        if (instance == null) instance = new DeviceManager();
        return instance;
    }

    void setSession(List<Device> devices, List<UiClass> uiClasses) {
        this.devices = devices;
        this.uiClasses = uiClasses;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public Device getDeviceByUrl(String url) {
        for (Device device : devices)
            if (device.getDeviceUrl() != null && device.getDeviceUrl().equals(url)) return device;
        return null;
    }

    public List<UiClass> getUiClasses() {
        return uiClasses;
    }

    public void registerListener(DeviceManagerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(DeviceManagerListener listener) {
        listeners.remove(listener);
    }
}
