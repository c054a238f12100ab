/* Stand-in for the vendor library's SteerType (what a device dialog edits). */
package com.lorvivik.modulotech.enums;

public enum SteerType {
    SteerTypeScenario
}
