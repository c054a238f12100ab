/* Stand-in for the shared base library's CPositionableGateWithPedestrianPosition device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CPositionableGateWithPedestrianPosition extends CAmbianceDeviceBase {

    public CPositionableGateWithPedestrianPosition(JSONObject json) {
        super(json);
    }
}
