/* Stand-in for the shared base library's CCyclicSlidingGateOpener device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CCyclicSlidingGateOpener extends CAmbianceDeviceBase {

    public CCyclicSlidingGateOpener(JSONObject json) {
        super(json, true);
    }
}
