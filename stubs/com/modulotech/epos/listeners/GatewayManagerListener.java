/* Stand-in for the cloud SDK's GatewayManagerListener (hears whether the home gateway took a change). */
package com.modulotech.epos.listeners;

public interface GatewayManagerListener {
    void onGatewayEvent();

    void onGatewaySyncFailedEvent();
}
