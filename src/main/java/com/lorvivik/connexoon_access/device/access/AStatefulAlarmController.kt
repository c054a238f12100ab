/*
 * Returns an alarm-off Action for this device only when a top ambiance type comes with isUp true;
 * every other combination is left to the parent class.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CStatefulAlarmController
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class AStatefulAlarmController(jsonObject: JSONObject) : CStatefulAlarmController(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // TopLeft with isUp false yields null here, so it reaches super just as the bottom types
        // do.
        val command = when (type) {
            CEnums.AmbianceType.TopLeft,
            CEnums.AmbianceType.TopRight -> {
                if (isUp) {
                    DeviceCommandUtils.getCommandForAlarmOff()
                } else {
                    null
                }
            }
            else -> null
        } ?: return super.getDefaultActionForAmbiance(type, isUp)
        return Action(deviceUrl).apply {
            addCommand(command)
        }
    }
}
