/* Stand-in for the cloud SDK's DeviceFactory (builds a Device from the server's JSON; apps override it). */
package com.modulotech.epos.device;

import org.json.JSONObject;

public class DeviceFactory {
    public Device getDevice(JSONObject json) throws Exception {
        return new Device(json);
    }
}
