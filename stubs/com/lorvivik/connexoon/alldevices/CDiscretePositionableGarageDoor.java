/* Stand-in for the shared base library's CDiscretePositionableGarageDoor device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CDiscretePositionableGarageDoor extends CAmbianceDeviceBase {

    public CDiscretePositionableGarageDoor(JSONObject json) {
        super(json, true);
    }
}
