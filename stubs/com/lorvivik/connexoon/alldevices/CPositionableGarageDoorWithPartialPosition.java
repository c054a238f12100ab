/* Stand-in for the shared base library's CPositionableGarageDoorWithPartialPosition device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CPositionableGarageDoorWithPartialPosition extends CAmbianceDeviceBase {

    public CPositionableGarageDoorWithPartialPosition(JSONObject json) {
        super(json);
    }
}
