/* Stand-in for the cloud SDK's ExtensionManager (the server that out-of-session operations address). */
package com.modulotech.epos.manager;

public class ExtensionManager {
    private static ExtensionManager instance;
    private String eposServer;

    public static ExtensionManager getInstance() {
        if (instance == null) instance = new ExtensionManager();
        return instance;
    }

    public void setEposServer(String serverId) {
        eposServer = serverId;
    }

    public String getEposServer() {
        return eposServer;
    }
}
