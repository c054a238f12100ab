/*
 * Chooses a lock or unlock command from the ambiance type and isUp, then builds an Action for this
 * device's URL holding just that command. Unhandled types fall back to the parent class.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CLockUnlockDoorLockWithUnknownPosition
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class ALockUnlockDoorLockWithUnknownPosition(jsonObject: JSONObject) :
    CLockUnlockDoorLockWithUnknownPosition(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // Example: TopLeft with isUp true yields unlock, while BottomLeft and BottomRight ignore
        // isUp entirely.
        val command = when (type) {
            CEnums.AmbianceType.TopLeft, CEnums.AmbianceType.TopRight -> {
                if (isUp) {
                    DeviceCommandUtils.getCommandForUnlock()
                } else {
                    DeviceCommandUtils.getCommandForLock()
                }
            }
            CEnums.AmbianceType.BottomLeft -> {
                DeviceCommandUtils.getCommandForUnlock()
            }
            CEnums.AmbianceType.BottomRight -> {
                DeviceCommandUtils.getCommandForLock()
            }
            else -> {
                null
            }
        } ?: return super.getDefaultActionForAmbiance(type, isUp)
        return Action(deviceUrl).apply {
            addCommand(command)
        }
    }
}
