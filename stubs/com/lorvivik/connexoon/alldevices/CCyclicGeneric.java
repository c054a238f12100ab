/* Stand-in for the shared base library's CCyclicGeneric device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CCyclicGeneric extends CAmbianceDeviceBase {

    public CCyclicGeneric(JSONObject json) {
        super(json);
    }
}
