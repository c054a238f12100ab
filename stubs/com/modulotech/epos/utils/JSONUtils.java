/* Stand-in for the cloud SDK's JSONUtils (writes one "key":value entry of a JSON object). */
package com.modulotech.epos.utils;

import org.json.JSONObject;

public class JSONUtils {
    /** A string value is quoted and escaped; null is written as JSON null. */
    public static String formatParam(String key, String value, boolean trailingComma) {
        return entry(key, value == null ? "null" : JSONObject.quote(value), trailingComma);
    }

    public static String formatParam(String key, int value, boolean trailingComma) {
        return entry(key, String.valueOf(value), trailingComma);
    }

    private static String entry(String key, String value, boolean trailingComma) {
        return JSONObject.quote(key) + ":" + value + (trailingComma ? "," : "");
    }
}
