/* Stand-in for the shared base library's enums. */
package com.lorvivik.connexoon.enums;

public class CEnums {

    /** The four ambiance corners of the dashboard (slots 1 to 4). */
    public enum AmbianceType {
        TopLeft, TopRight, BottomLeft, BottomRight
    }
}
