/* Stand-in for the shared base library's interface of devices that take part in ambiances. */
package com.lorvivik.connexoon.device.interfaces;

import com.lorvivik.connexoon.enums.CEnums;
import com.modulotech.epos.models.Action;

public interface CAmbianceDevice {

    /** The device's default action for an ambiance corner, or null for none. */
    Action getDefaultActionForAmbiance(CEnums.AmbianceType type, boolean isUp);
}
