/* Stand-in for the shared base library's fragment transition names. */
package com.lorvivik.connexoon.device.helper;

public class FragmentAnimationHelper {

    public enum FragmentAnimation {
        LEFTRIGHT_RIGHTLEFT
    }
}
