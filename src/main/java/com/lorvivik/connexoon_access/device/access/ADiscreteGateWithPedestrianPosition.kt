/*
 * Overrides the default ambiance action for discrete gates that have a pedestrian position.
 * TopLeft and TopRight open when isUp is true and close otherwise. BottomLeft always opens and
 * BottomRight always closes. Any other ambiance type keeps command null and returns the parent's
 * default, so no pedestrian-specific command is chosen here.
 */
package com.lorvivik.connexoon_access.device.access

import com.modulotech.epos.device.DeviceCommandUtils
import com.modulotech.epos.models.Action
import com.modulotech.epos.models.Command
import com.lorvivik.connexoon.alldevices.CDiscreteGateWithPedestrianPosition
import com.lorvivik.connexoon.enums.CEnums
import com.lorvivik.connexoon.enums.CEnums.AmbianceType.BottomLeft
import com.lorvivik.connexoon.enums.CEnums.AmbianceType.BottomRight
import com.lorvivik.connexoon.enums.CEnums.AmbianceType.TopLeft
import com.lorvivik.connexoon.enums.CEnums.AmbianceType.TopRight
import org.json.JSONObject

/**
 * Specialized version of the standard CDiscreteGateWithPedestrianPosition to tweak ambiance default action
 */
class ADiscreteGateWithPedestrianPosition(jsonObject: JSONObject) :
    CDiscreteGateWithPedestrianPosition(jsonObject) {
    override fun getDefaultActionForAmbiance(type: CEnums.AmbianceType, isUp: Boolean): Action {
        var command: Command? = null
        when (type) {
            // Example: TopLeft with isUp false gives the close command; isUp does not affect the
            // bottom corners.
            TopLeft, TopRight -> command =
                if (isUp) DeviceCommandUtils.getOpenCommand() else DeviceCommandUtils.getCloseCommand()
            BottomLeft -> command = DeviceCommandUtils.getOpenCommand()
            BottomRight -> command = DeviceCommandUtils.getCloseCommand()
            else -> {}
        }

        // Types outside the four corner branches reach here with command null and take the
        // inherited action.
        if (command == null) {
            // drop back to default
            return super.getDefaultActionForAmbiance(type, isUp)
        }

        // Wraps the single open or close command in an Action addressed to deviceUrl.
        val action = Action(deviceUrl)
        action.addCommand(command)
        return action
    }
}
