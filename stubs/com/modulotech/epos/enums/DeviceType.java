/* Stand-in for the cloud SDK's DeviceType (the kind of thing a UI class groups). */
package com.modulotech.epos.enums;

public enum DeviceType {
    DEVICE
}
