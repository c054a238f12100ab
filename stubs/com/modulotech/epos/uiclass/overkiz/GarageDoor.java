/* Stand-in for the cloud SDK's GarageDoor UI class. */
package com.modulotech.epos.uiclass.overkiz;

import com.modulotech.epos.enums.DeviceType;
import com.modulotech.epos.uiclass.UiClass;

public class GarageDoor extends UiClass {
    public GarageDoor(String name, DeviceType type) {
        super(name, type);
    }
}
