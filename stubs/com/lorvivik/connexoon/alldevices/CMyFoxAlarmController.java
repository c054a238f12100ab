/* Stand-in for the shared base library's CMyFoxAlarmController device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CMyFoxAlarmController extends CAmbianceDeviceBase {

    public CMyFoxAlarmController(JSONObject json) {
        super(json);
    }
}
