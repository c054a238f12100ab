/* Stand-in for the shared base library's CDimmerHueSatOrCTLight device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CDimmerHueSatOrCTLight extends CAmbianceDeviceBase {

    public CDimmerHueSatOrCTLight(JSONObject json) {
        super(json, true);
    }
}
