/* Stand-in for the shared base library's CPositionableGarageDoor device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CPositionableGarageDoor extends CAmbianceDeviceBase {

    public CPositionableGarageDoor(JSONObject json) {
        super(json);
    }
}
