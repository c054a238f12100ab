/* Stand-in for the shared base library's CPositionableSlidingGateWithPedestrianPosition device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CPositionableSlidingGateWithPedestrianPosition extends CAmbianceDeviceBase {

    public CPositionableSlidingGateWithPedestrianPosition(JSONObject json) {
        super(json);
    }
}
