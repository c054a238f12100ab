/* Stand-in for the shared base library's CMyFoxSecurityCamera device class. */
package com.lorvivik.connexoon.alldevices;

import org.json.JSONObject;

public class CMyFoxSecurityCamera extends CAmbianceDeviceBase {

    public CMyFoxSecurityCamera(JSONObject json) {
        super(json);
    }
}
