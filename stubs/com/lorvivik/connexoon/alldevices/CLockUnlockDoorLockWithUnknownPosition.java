/* Stand-in for the shared base library's CLockUnlockDoorLockWithUnknownPosition device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CLockUnlockDoorLockWithUnknownPosition extends CAmbianceDeviceBase {

    public CLockUnlockDoorLockWithUnknownPosition(JSONObject json) {
        super(json);
    }
}
