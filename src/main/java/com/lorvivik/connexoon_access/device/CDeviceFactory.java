package com.lorvivik.connexoon_access.device;

import android.util.Log;

import com.modulotech.epos.device.Device;
import com.modulotech.epos.device.DeviceFactory;

import org.json.JSONObject;

/**
 * Builds a device by reflection. The "widget" field picks the class: a value W maps to
 * com.lorvivik.connexoon_access.device.access.AW, which needs a public constructor taking a
 * JSONObject.
 */
public class CDeviceFactory extends DeviceFactory
{

    private String TAG = CDeviceFactory.class.getName();

    @Override
    public Device getDevice(JSONObject jsonObject) throws Exception
    {
        if(jsonObject == null)
        {
            throw new IllegalArgumentException("json objects should not be null");
        }

        String type = jsonObject.optString("widget");
        Log.d(TAG, "into device factory JSON : " + type);
        // A missing or empty widget gives the class name ending in "A". An unknown class throws
        // ClassNotFoundException to the caller.
        final String className = "com.lorvivik.connexoon_access.device.access.A" + type;
        return (Device)Class.forName(className).getConstructor(JSONObject.class).newInstance(jsonObject);


    }
}
