/* Stand-in for the shared base library's CStatefulOnOff device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CStatefulOnOff extends CAmbianceDeviceBase {

    public CStatefulOnOff(JSONObject json) {
        super(json);
    }
}
