/*
 * Maps each ambiance type and direction to an open or close command for this gate and wraps it in
 * an Action addressed to deviceUrl. Cases the mapping leaves null return the parent class's action
 * instead.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CSlidingDiscreteGateWithPedestrianPosition
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class ASlidingDiscreteGateWithPedestrianPosition(jsonObject: JSONObject) :
    CSlidingDiscreteGateWithPedestrianPosition(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // TopLeft or TopRight with isUp true opens and with false closes; BottomLeft opens and
        // BottomRight closes without looking at isUp.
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
