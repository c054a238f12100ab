/*
 * Holds one geofence log entry as a tag, a time and a value string, and converts it to and from a
 * JSON object keyed TAG, TIME and VALUE.
 */
package com.lorvivik.connexoon_access.geofence.logs;

import com.lorvivik.connexoon.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GFLog {
    String tag;
    String time;
    String values;

    public GFLog(String tag, String values) {
        this.tag = tag;
        this.values = values;
        // The time text is two separate readings of the clock, the second formatted on its own
        // line.
        this.time = DateUtils.getFormattedTimeHourAndMinAndSec(System.currentTimeMillis()) + "\n" + DateUtils.getFormattedDay(System.currentTimeMillis());
    }

    public GFLog(JSONObject json) {
        // A null object leaves all three fields null.
        if (json == null) return;
        this.tag = json.optString("TAG");
        this.time = json.optString("TIME");
        this.values = json.optString("VALUE");
    }

    public String toJSON() {
        try {
            JSONObject log = new JSONObject();
            log.put("TAG", tag);
            log.put("TIME", time);
            log.put("VALUE", values);
            return log.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // A failed build yields an empty string instead of JSON.
            return "";
        }
    }

}
