/* Stand-in for the shared base library's CDimmerLight device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CDimmerLight extends CAmbianceDeviceBase {

    public CDimmerLight(JSONObject json) {
        super(json, true);
    }
}
