/* Stand-in for the cloud SDK's Light UI class. */
package com.modulotech.epos.uiclass.overkiz;

import com.modulotech.epos.enums.DeviceType;
import com.modulotech.epos.uiclass.UiClass;

public class Light extends UiClass {
    public Light(String name, DeviceType type) {
        super(name, type);
    }
}
