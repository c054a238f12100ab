/* Stand-in for the cloud SDK's Device (a home device as the home-automation server describes it). */
package com.modulotech.epos.device;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Device {
    private final String deviceUrl;
    private final String label;
    private final String widget;
    private final String uiClass;
    private final String placeOID;
    private final List<String> commandNames = new ArrayList<>();

    public Device(JSONObject json) {
        deviceUrl = json.optString("deviceURL", null);
        label = json.optString("label", null);
        widget = json.optString("widget", null);
        uiClass = json.optString("uiClass", null);
        placeOID = json.optString("placeOID", null);
        JSONArray commands = json.optJSONArray("commands");
        if (commands != null)
            for (int i = 0; i < commands.length(); i++) commandNames.add(commands.optString(i));
    }

    public String getDeviceUrl() {
        return deviceUrl;
    }

    public String getLabel() {
        return label;
    }

    public String getWidget() {
        return widget;
    }

    public String getUiClass() {
        return uiClass;
    }

    public String getPlaceOID() {
        return placeOID;
    }

    public List<String> getCommandNames() {
        return commandNames;
    }
}
