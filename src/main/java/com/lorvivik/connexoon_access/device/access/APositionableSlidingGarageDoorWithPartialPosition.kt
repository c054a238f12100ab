/*
 * Selects a full open or close command, never a partial position, from the ambiance type and isUp,
 * then wraps it in a one-command Action for this device's URL. Unmapped types reach the parent
 * implementation.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CPositionableSlidingGarageDoorWithPartialPosition
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class APositionableSlidingGarageDoorWithPartialPosition(jsonObject: JSONObject) :
    CPositionableSlidingGarageDoorWithPartialPosition(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // Example: TopLeft with isUp false closes; BottomRight closes and BottomLeft opens
        // regardless of isUp.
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
        // The Action holds exactly one command, built for deviceUrl.
        return Action(deviceUrl).apply {
            addCommand(command)
        }
    }
}
