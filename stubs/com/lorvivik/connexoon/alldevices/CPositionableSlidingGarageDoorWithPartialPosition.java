/* Stand-in for the shared base library's CPositionableSlidingGarageDoorWithPartialPosition device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CPositionableSlidingGarageDoorWithPartialPosition extends CAmbianceDeviceBase {

    public CPositionableSlidingGarageDoorWithPartialPosition(JSONObject json) {
        super(json);
    }
}
