/*
 * Default place lookups for UI classes: a null place returns all devices, and otherwise the area
 * lookup filters them. Implementers that are not a UiClass get an empty list.
 */
package com.lorvivik.connexoon_access.uiclass

import com.modulotech.epos.device.Device
import com.modulotech.epos.uiclass.UiClass

interface CUIClass {

    fun getDevicesByPlace(placeOID: String?): List<Device> {
        return if (this is UiClass) {
            if (placeOID == null) devices else getDevicesByAreaOID(placeOID)
        } else emptyList()
    }

    fun getDevicesByPlace(placeOIDs: List<String>?): List<Device> {
        return if (this is UiClass) {
            if (placeOIDs == null) devices else getDevicesByAreaOIDs(placeOIDs)
        } else emptyList()
    }
}
