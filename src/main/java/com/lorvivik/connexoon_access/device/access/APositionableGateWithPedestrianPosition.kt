/*
 * Chooses open or close for this gate from the ambiance type and isUp and returns a single-command
 * Action on deviceUrl. No branch uses a pedestrian position, and unmapped types go to the parent
 * class.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CPositionableGateWithPedestrianPosition
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class APositionableGateWithPedestrianPosition(jsonObject: JSONObject) :
    CPositionableGateWithPedestrianPosition(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // Top types depend on isUp (TopLeft with isUp true opens); bottom types are fixed,
        // BottomLeft to open and BottomRight to close.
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
