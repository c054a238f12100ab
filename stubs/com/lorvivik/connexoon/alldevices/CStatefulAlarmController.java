/* Stand-in for the shared base library's CStatefulAlarmController device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CStatefulAlarmController extends CAmbianceDeviceBase {

    public CStatefulAlarmController(JSONObject json) {
        super(json);
    }
}
