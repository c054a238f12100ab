/* Stand-in for the shared base library's device order (by label, then by device URL). */
package com.lorvivik.connexoon;

import com.modulotech.epos.device.Device;

import java.util.Comparator;

public class ConnexoonDeviceComparator implements Comparator<Device> {

    @Override
    public int compare(Device a, Device b) {
        int byLabel = compareText(a.getLabel(), b.getLabel());
        return byLabel != 0 ? byLabel : compareText(a.getDeviceUrl(), b.getDeviceUrl());
    }

    private static int compareText(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        return a.compareToIgnoreCase(b);
    }
}
