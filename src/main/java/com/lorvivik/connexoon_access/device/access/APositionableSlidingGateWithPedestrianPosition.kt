/*
 * Turns the ambiance type and an up or down flag into an open or close command for this sliding
 * gate and returns it as a single-command Action on deviceUrl. No branch sends a pedestrian
 * position, and other types use the parent class.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CPositionableSlidingGateWithPedestrianPosition
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class APositionableSlidingGateWithPedestrianPosition(jsonObject: JSONObject) :
    CPositionableSlidingGateWithPedestrianPosition(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // The top types read isUp, so TopRight with isUp true opens; the bottom types are fixed to
        // open on the left and close on the right.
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
