/* Stand-in for the cloud SDK's InitManager (takes the app's factories, comparator and managers). */
package com.modulotech.epos.manager;

import android.content.Context;

import com.modulotech.epos.device.Device;
import com.modulotech.epos.device.DeviceFactory;
import com.modulotech.epos.uiclass.UiClassFactory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class InitManager {
    public enum InitError { BAD_CREDENTIALS, NETWORK }

    private static InitManager instance;
    private DeviceFactory deviceFactory = new DeviceFactory();
    private UiClassFactory uiClassFactory = new UiClassFactory();
    private Comparator<Device> comparator;
    private final List<EPOSManager> managers = new ArrayList<>();

    public static InitManager getInstance() {
        if (instance == null) instance = new InitManager();
        return instance;
    }

    public void init(Context context, DeviceFactory deviceFactory, UiClassFactory uiClassFactory, Comparator<Device> comparator) {
        if (deviceFactory != null) this.deviceFactory = deviceFactory;
        if (uiClassFactory != null) this.uiClassFactory = uiClassFactory;
        this.comparator = comparator;
    }

    public void registerManager(EPOSManager manager) {
        if (!managers.contains(manager)) managers.add(manager);
    }

    DeviceFactory getDeviceFactory() {
        return deviceFactory;
    }

    UiClassFactory getUiClassFactory() {
        return uiClassFactory;
    }

    Comparator<Device> getComparator() {
        return comparator;
    }

    List<EPOSManager> getManagers() {
        return new ArrayList<>(managers);
    }
}
