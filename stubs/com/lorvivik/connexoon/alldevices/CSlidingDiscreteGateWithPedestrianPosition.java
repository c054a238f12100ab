/* Stand-in for the shared base library's CSlidingDiscreteGateWithPedestrianPosition device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CSlidingDiscreteGateWithPedestrianPosition extends CAmbianceDeviceBase {

    public CSlidingDiscreteGateWithPedestrianPosition(JSONObject json) {
        super(json);
    }
}
