/*
 * Maps the ambiance type and direction to a full open or close command, never a partial position,
 * and wraps it in an Action for deviceUrl. A null mapping returns the parent class's action.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CPositionableGarageDoorWithPartialPosition
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class APositionableGarageDoorWithPartialPosition(jsonObject: JSONObject) :
    CPositionableGarageDoorWithPartialPosition(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // Example: TopRight with isUp false gives the close command, while BottomLeft gives open
        // whatever isUp is.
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
        // Only reached with a non-null command, since the null case has already returned.
        return Action(deviceUrl).apply {
            addCommand(command)
        }
    }
}
