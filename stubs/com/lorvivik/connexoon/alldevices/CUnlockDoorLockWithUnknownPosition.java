/* Stand-in for the shared base library's CUnlockDoorLockWithUnknownPosition device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CUnlockDoorLockWithUnknownPosition extends CAmbianceDeviceBase {

    public CUnlockDoorLockWithUnknownPosition(JSONObject json) {
        super(json, true);
    }
}
