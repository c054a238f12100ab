/* Stand-in for the cloud SDK's DeviceState (a device state value; only named as a listener parameter type). */
package com.modulotech.epos.models;

public class DeviceState {
}
