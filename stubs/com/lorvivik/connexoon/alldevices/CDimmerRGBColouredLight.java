/* Stand-in for the shared base library's CDimmerRGBColouredLight device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CDimmerRGBColouredLight extends CAmbianceDeviceBase {

    public CDimmerRGBColouredLight(JSONObject json) {
        super(json, true);
    }
}
