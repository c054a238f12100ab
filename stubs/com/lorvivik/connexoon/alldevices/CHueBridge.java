/* Stand-in for the shared base library's CHueBridge device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CHueBridge extends CAmbianceDeviceBase {

    public CHueBridge(JSONObject json) {
        super(json);
    }
}
