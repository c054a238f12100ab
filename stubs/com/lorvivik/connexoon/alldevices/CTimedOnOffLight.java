/* Stand-in for the shared base library's CTimedOnOffLight device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CTimedOnOffLight extends CAmbianceDeviceBase {

    public CTimedOnOffLight(JSONObject json) {
        super(json);
    }
}
