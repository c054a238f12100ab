/* Stand-in for the shared base library's CStatefulOnOffLight device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CStatefulOnOffLight extends CAmbianceDeviceBase {

    public CStatefulOnOffLight(JSONObject json) {
        super(json);
    }
}
