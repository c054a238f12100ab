/* Stand-in for the shared base library's CTimedOnOff device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CTimedOnOff extends CAmbianceDeviceBase {

    public CTimedOnOff(JSONObject json) {
        super(json);
    }
}
