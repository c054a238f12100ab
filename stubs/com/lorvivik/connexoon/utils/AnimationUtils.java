/* Stand-in for the shared base library's AnimationUtils. */
package com.lorvivik.connexoon.utils;

import android.content.Context;
import android.view.animation.Animation;

public class AnimationUtils {

    public static Animation loadAnimation(Context context, int animRes) {
        return android.view.animation.AnimationUtils.loadAnimation(context, animRes);
    }
}
