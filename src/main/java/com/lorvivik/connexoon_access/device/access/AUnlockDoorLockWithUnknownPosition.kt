/*
 * Picks the default lock or unlock command a door lock sends for an ambiance slot and wraps it in
 * an Action for this device; slots not mapped here use the parent class's action.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CUnlockDoorLockWithUnknownPosition
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class AUnlockDoorLockWithUnknownPosition(jsonObject: JSONObject) :
    CUnlockDoorLockWithUnknownPosition(jsonObject) {

    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action {
        // Top slots follow isUp, so true unlocks and false locks; any other type yields null, and
        // the elvis then returns super's action.
        val command = when (type) {
            CEnums.AmbianceType.TopLeft, CEnums.AmbianceType.TopRight ->
                if (isUp) DeviceCommandUtils.getCommandForUnlock() else DeviceCommandUtils.getCommandForLock()

            CEnums.AmbianceType.BottomLeft -> DeviceCommandUtils.getCommandForUnlock()
            CEnums.AmbianceType.BottomRight -> DeviceCommandUtils.getCommandForLock()
            else -> null
        } ?: return super.getDefaultActionForAmbiance(type, isUp)

        return Action(deviceUrl).apply { addCommand(command) }
    }
}
