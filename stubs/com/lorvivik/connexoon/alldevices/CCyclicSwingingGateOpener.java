/* Stand-in for the shared base library's CCyclicSwingingGateOpener device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CCyclicSwingingGateOpener extends CAmbianceDeviceBase {

    public CCyclicSwingingGateOpener(JSONObject json) {
        super(json, true);
    }
}
