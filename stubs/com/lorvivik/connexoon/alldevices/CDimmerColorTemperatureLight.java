/* Stand-in for the shared base library's CDimmerColorTemperatureLight device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CDimmerColorTemperatureLight extends CAmbianceDeviceBase {

    public CDimmerColorTemperatureLight(JSONObject json) {
        super(json, true);
    }
}
