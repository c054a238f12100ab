/* Stand-in for the shared base library's CDimmerHueSaturationLight device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CDimmerHueSaturationLight extends CAmbianceDeviceBase {

    public CDimmerHueSaturationLight(JSONObject json) {
        super(json, true);
    }
}
