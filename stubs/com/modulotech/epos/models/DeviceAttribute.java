/* Stand-in for the cloud SDK's DeviceAttribute (a device attribute; only named as a listener parameter type). */
package com.modulotech.epos.models;

public class DeviceAttribute {
}
