/*
 * Converts an ambiance type and direction into an open or close command for this sliding door and
 * returns it in an Action addressed to deviceUrl. Whatever the mapping leaves null is answered by
 * the parent class.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CPositionableSlidingGarageDoor
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class APositionableSlidingGarageDoor(jsonObject: JSONObject) :
    CPositionableSlidingGarageDoor(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // For TopLeft and TopRight, isUp true opens and false closes; BottomLeft and BottomRight
        // ignore isUp and always open or close.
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
