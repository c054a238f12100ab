/* Stand-in for the shared base library's CCyclicSlidingGarageOpener device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CCyclicSlidingGarageOpener extends CAmbianceDeviceBase {

    public CCyclicSlidingGarageOpener(JSONObject json) {
        super(json, true);
    }
}
