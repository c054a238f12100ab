/* Stand-in for the cloud SDK's AuthenticationManager (signs in to the home-automation server and loads the session). */
package com.modulotech.epos.manager;

import com.modulotech.epos.device.Device;
import com.modulotech.epos.enums.DeviceType;
import com.modulotech.epos.models.EPOvkApi;
import com.modulotech.epos.server.HomeServer;
import com.modulotech.epos.uiclass.UiClass;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AuthenticationManager {
    private static AuthenticationManager instance;
    private String login;

    public static AuthenticationManager getInstance() {
        if (instance == null) instance = new AuthenticationManager();
        return instance;
    }

    /** Null on success; a refused account loads nothing. */
    public InitManager.InitError login(String login, String password, EPOvkApi api) {
        HomeServer server = HomeServer.get();
        if (!server.signIn(login, password, api)) return InitManager.InitError.BAD_CREDENTIALS;
        InitManager init = InitManager.getInstance();
        List<Device> devices = new ArrayList<>();
        for (JSONObject json : server.getDeviceJsons()) {
            try {
                Device device = init.getDeviceFactory().getDevice(json);
                if (device != null) devices.add(device);
            } catch (Exception e) {
                // a device of an unknown kind is skipped
            }
        }
        if (init.getComparator() != null) Collections.sort(devices, init.getComparator());
        Map<String, UiClass> uiClasses = new LinkedHashMap<>();
        for (Device device : devices) {
            String name = device.getUiClass();
            if (name == null) continue;
            if (!uiClasses.containsKey(name)) {
                UiClass uiClass = null;
                try {
                    uiClass = init.getUiClassFactory().getUiClass(name, DeviceType.DEVICE);
                } catch (Exception e) {
                    // a UI class the app cannot make holds nothing
                }
                uiClasses.put(name, uiClass);
            }
            if (uiClasses.get(name) != null) uiClasses.get(name).addDevice(device);
        }
        uiClasses.values().removeAll(Collections.singleton(null));
        this.login = login;
        DeviceManager.getInstance().setSession(devices, new ArrayList<>(uiClasses.values()));
        for (EPOSManager manager : init.getManagers()) manager.initialize();
        return null;
    }

    public void logout() {
        for (EPOSManager manager : InitManager.getInstance().getManagers()) manager.clear();
        login = null;
        DeviceManager.getInstance().setSession(new ArrayList<Device>(), new ArrayList<UiClass>());
    }

    /** The signed-in login, null when logged out. */
    public String getLogin() {
        return login;
    }

    static boolean inSession() {
        return getInstance().login != null;
    }
}
