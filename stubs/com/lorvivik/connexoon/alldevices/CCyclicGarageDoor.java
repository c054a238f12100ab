/* Stand-in for the shared base library's CCyclicGarageDoor device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CCyclicGarageDoor extends CAmbianceDeviceBase {

    public CCyclicGarageDoor(JSONObject json) {
        super(json, true);
    }
}
