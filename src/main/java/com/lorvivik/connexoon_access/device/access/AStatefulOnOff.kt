/*
 * Maps the ambiance type and isUp to an on or off command for this device, packaged in an Action
 * on deviceUrl. Unmapped types and null commands are answered by the parent class.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CStatefulOnOff
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class AStatefulOnOff(jsonObject: JSONObject) : CStatefulOnOff(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // Example: TopRight with isUp false switches off, BottomLeft always switches on and
        // BottomRight always off.
        val command = when (type) {
            CEnums.AmbianceType.TopLeft, CEnums.AmbianceType.TopRight -> {
                if (isUp) {
                    DeviceCommandUtils.getOnCommand()
                } else {
                    DeviceCommandUtils.getOffCommand()
                }
            }
            CEnums.AmbianceType.BottomLeft -> {
                DeviceCommandUtils.getOnCommand()
            }
            CEnums.AmbianceType.BottomRight -> {
                DeviceCommandUtils.getOffCommand()
            }
            else -> {
                null
            }
        } ?: return super.getDefaultActionForAmbiance(type, isUp)
        // Built only after a non-null command was chosen.
        return Action(deviceUrl).apply {
            addCommand(command)
        }
    }
}
