/* Stand-in for the cloud SDK's EPSetupManager (the home's setup as the server keeps it). */
package com.modulotech.epos.manager;

import com.modulotech.epos.models.UserLocation;
import com.modulotech.epos.server.HomeServer;

public class EPSetupManager {
    private static EPSetupManager instance;

    public static EPSetupManager getInstance() {
        if (instance == null) instance = new EPSetupManager();
        return instance;
    }

    /** The home's location from the server data, null when it has none. */
    public UserLocation getCurrentUserLocation() {
        return HomeServer.get().getLocation();
    }
}
