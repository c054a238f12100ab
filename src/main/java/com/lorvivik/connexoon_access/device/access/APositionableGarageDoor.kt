/*
 * Picks an open or close command for this garage door from the ambiance type and isUp, and returns
 * it inside a one-command Action targeting deviceUrl. Types it does not map are left to the parent
 * class.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CPositionableGarageDoor
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class APositionableGarageDoor(jsonObject: JSONObject) : CPositionableGarageDoor(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // TopLeft and TopRight open when isUp is true and close otherwise; BottomLeft always opens
        // and BottomRight always closes.
        val command = when (type) {
            CEnums.AmbianceType.TopLeft, CEnums.AmbianceType.TopRight -> {
                if (isUp) {
                    DeviceCommandUtils.getOpenCommand()
                } else {
                    DeviceCommandUtils.getCloseCommand()
                }
            }
            CEnums.AmbianceType.BottomLeft -> {
                DeviceCommandUtils.getOpenCommand()
            }
            CEnums.AmbianceType.BottomRight -> {
                DeviceCommandUtils.getCloseCommand()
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
