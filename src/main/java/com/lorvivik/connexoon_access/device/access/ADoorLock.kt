/*
 * Turns an ambiance type plus an up or down flag into a single lock or unlock command for this
 * door lock and wraps it in an Action addressed to deviceUrl. Any case the mapping leaves null
 * goes to the parent class's implementation instead.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.lorvivik.connexoon.alldevices.CDoorLock
import com.lorvivik.connexoon.enums.CEnums
import org.json.JSONObject

class ADoorLock(jsonObject: JSONObject) : CDoorLock(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action? {
        // The top types follow isUp, so TopRight with isUp false gives the lock command;
        // BottomLeft always unlocks and BottomRight always locks.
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
