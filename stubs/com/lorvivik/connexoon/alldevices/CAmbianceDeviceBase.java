/* Stand-in for the shared base library's common base of its device classes (alldevices.C*). */
package com.lorvivik.connexoon.alldevices;

import com.lorvivik.connexoon.device.interfaces.CAmbianceDevice;
import com.lorvivik.connexoon.device.interfaces.CDevice;
import com.lorvivik.connexoon.enums.CEnums;
import com.modulotech.epos.device.Device;
import com.modulotech.epos.models.Action;

import org.json.JSONObject;

public abstract class CAmbianceDeviceBase extends Device implements CAmbianceDevice, CDevice {

    /** True for the classes whose default is "no command" rather than no action at all. */
    private final boolean emptyActionByDefault;

    protected CAmbianceDeviceBase(JSONObject json) {
        this(json, false);
    }

    protected CAmbianceDeviceBase(JSONObject json, boolean emptyActionByDefault) {
        super(json);
        this.emptyActionByDefault = emptyActionByDefault;
    }

    /** No default command; the app's device classes give theirs. */
    @Override
    public Action getDefaultActionForAmbiance(CEnums.AmbianceType type, boolean isUp) {
        return emptyActionByDefault ? new Action(getDeviceUrl()) : null;
    }

    @Override
    public Action getCurrentAction() {
        return null;
    }
}
