/* Stand-in for the cloud SDK's DoorLock UI class. */
package com.modulotech.epos.uiclass.overkiz;

import com.modulotech.epos.enums.DeviceType;
import com.modulotech.epos.uiclass.UiClass;

public class DoorLock extends UiClass {
    public DoorLock(String name, DeviceType type) {
        super(name, type);
    }
}
