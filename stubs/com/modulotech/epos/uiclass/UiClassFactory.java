/* Stand-in for the cloud SDK's UiClassFactory (makes the UiClass for a UI class name; apps override it). */
package com.modulotech.epos.uiclass;

import com.modulotech.epos.enums.DeviceType;

public class UiClassFactory {
    public UiClass getUiClass(String targetUid, DeviceType type) throws Exception {
        return new UiClass(targetUid, type);
    }
}
