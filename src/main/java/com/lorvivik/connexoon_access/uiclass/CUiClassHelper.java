/*
 * Formats a label with a count, so "Doors" and 3 give "Doors (3)".
 */
package com.lorvivik.connexoon_access.uiclass;

public class CUiClassHelper {
    public static String getUiLabel(String label, int count) {
        return label + " (" + count + ")";
    }
}
