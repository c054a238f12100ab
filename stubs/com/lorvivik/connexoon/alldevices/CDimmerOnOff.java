/* Stand-in for the shared base library's CDimmerOnOff device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CDimmerOnOff extends CAmbianceDeviceBase {

    public CDimmerOnOff(JSONObject json) {
        super(json, true);
    }
}
