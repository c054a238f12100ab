/*
 * Light UI class with its own place lookups: a null place or list returns every device, otherwise
 * the area lookup filters them.
 */
package com.lorvivik.connexoon_access.uiclass

import com.modulotech.epos.device.Device
import com.modulotech.epos.enums.DeviceType
import com.modulotech.epos.uiclass.overkiz.Light

class CLight(name: String, deviceType: DeviceType) : Light(name, deviceType), CUIClass {

    override fun getDevicesByPlace(placeOID: String?): List<Device> {
        return if (placeOID == null) devices else getDevicesByAreaOID(placeOID)
    }

    /**
     * A null list means no filter, while an empty list still goes to the area lookup.
     */
    override fun getDevicesByPlace(placeOIDs: List<String>?): List<Device> {
        return if (placeOIDs == null) devices else getDevicesByAreaOIDs(placeOIDs)
    }

}
