/* Stand-in for the cloud SDK's Camera UI class. */
package com.modulotech.epos.uiclass.overkiz;

import com.modulotech.epos.enums.DeviceType;
import com.modulotech.epos.uiclass.UiClass;

public class Camera extends UiClass {
    public Camera(String name, DeviceType type) {
        super(name, type);
    }
}
