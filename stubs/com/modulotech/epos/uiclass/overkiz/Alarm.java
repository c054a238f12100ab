/* Stand-in for the cloud SDK's Alarm UI class. */
package com.modulotech.epos.uiclass.overkiz;

import com.modulotech.epos.enums.DeviceType;
import com.modulotech.epos.uiclass.UiClass;

public class Alarm extends UiClass {
    public Alarm(String name, DeviceType type) {
        super(name, type);
    }
}
