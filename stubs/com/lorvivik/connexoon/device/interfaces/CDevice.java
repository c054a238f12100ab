/* Stand-in for the shared base library's common device interface. */
package com.lorvivik.connexoon.device.interfaces;

import com.modulotech.epos.models.Action;

public interface CDevice {

    /** The action matching the device's current state, or null. */
    Action getCurrentAction();
}
