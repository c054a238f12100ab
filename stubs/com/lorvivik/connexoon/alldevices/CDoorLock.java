/* Stand-in for the shared base library's CDoorLock device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CDoorLock extends CAmbianceDeviceBase {

    public CDoorLock(JSONObject json) {
        super(json);
    }
}
