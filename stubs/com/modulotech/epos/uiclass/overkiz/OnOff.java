/* Stand-in for the cloud SDK's OnOff UI class. */
package com.modulotech.epos.uiclass.overkiz;

import com.modulotech.epos.enums.DeviceType;
import com.modulotech.epos.uiclass.UiClass;

public class OnOff extends UiClass {
    public OnOff(String name, DeviceType type) {
        super(name, type);
    }
}
