/* Stand-in for the shared base library's home-screen widget entry (one ambiance action group). */
package com.lorvivik.connexoon.widgets;

import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfig {

    private final String label;
    private final String oid;
    private final String metadata;
    private final String userId;

    public WidgetConfig(String label, String oid, String metadata, String userName) {
        this.label = label;
        this.oid = oid;
        this.metadata = metadata;
        this.userId = userName;
    }

    public WidgetConfig(JSONObject json) throws JSONException {
        this(json.getString("label"), json.getString("oid"),
                json.isNull("metadata") ? null : json.getString("metadata"),
                json.isNull("userId") ? null : json.getString("userId"));
    }

    public String getLabel() {
        return label;
    }

    public String getOid() {
        return oid;
    }

    public String getMetaData() {
        return metadata;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isGeoFenceEnabled() {
        return ActionGroupMetaDataParser.isGeoFenceEnabled(metadata);
    }

    public String toJSON() {
        return toJSONObject().toString();
    }

    JSONObject toJSONObject() {
        try {
            return new JSONObject().put("label", label).put("oid", oid).put("metadata", metadata).put("userId", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
