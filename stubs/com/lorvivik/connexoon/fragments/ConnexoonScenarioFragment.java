/* Stand-in for the shared base library's ConnexoonScenarioFragment (base of the ambiance editors). */
package com.lorvivik.connexoon.fragments;

import com.modulotech.epos.listeners.GatewayManagerListener;

public class ConnexoonScenarioFragment extends ConnexoonFragment implements GatewayManagerListener {

    /** The metadata JSON written with the edited group. */
    protected String getMetaData() {
        return "{}";
    }

    protected void parseMetaData(String metaData) {
    }

    @Override
    public void onGatewayEvent() {
    }

    @Override
    public void onGatewaySyncFailedEvent() {
    }
}
