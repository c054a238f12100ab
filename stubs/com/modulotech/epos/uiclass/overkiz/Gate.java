/* Stand-in for the cloud SDK's Gate UI class. */
package com.modulotech.epos.uiclass.overkiz;

import com.modulotech.epos.enums.DeviceType;
import com.modulotech.epos.uiclass.UiClass;

public class Gate extends UiClass {
    public Gate(String name, DeviceType type) {
        super(name, type);
    }
}
