/* Stand-in for the cloud SDK's GatewayManager (tells whether the home gateway took a change). */
package com.modulotech.epos.manager;

import com.modulotech.epos.listeners.GatewayManagerListener;

import java.util.ArrayList;
import java.util.List;

public class GatewayManager {
    private static GatewayManager instance;
    private final List<GatewayManagerListener> listeners = new ArrayList<>();

    public static GatewayManager getInstance() {
        if (instance == null) instance = new GatewayManager();
        return instance;
    }

    public void registerListener(GatewayManagerListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterListener(GatewayManagerListener listener) {
        listeners.remove(listener);
    }

    void fireSyncFailed() {
        for (GatewayManagerListener listener : new ArrayList<>(listeners)) listener.onGatewaySyncFailedEvent();
    }
}
