/* Stand-in for the shared base library's CPositionableSlidingGarageDoor device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CPositionableSlidingGarageDoor extends CAmbianceDeviceBase {

    public CPositionableSlidingGarageDoor(JSONObject json) {
        super(json);
    }
}
