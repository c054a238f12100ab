/* Stand-in for the shared base library's CDiscreteGateWithPedestrianPosition device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CDiscreteGateWithPedestrianPosition extends CAmbianceDeviceBase {

    public CDiscreteGateWithPedestrianPosition(JSONObject json) {
        super(json, true);
    }
}
