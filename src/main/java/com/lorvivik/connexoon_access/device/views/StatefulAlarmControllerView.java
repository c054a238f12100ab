/*
 * Subclass of the shared alarm controller view that adds no behaviour and only forwards its
 * Context constructor to the parent.
 */
package com.lorvivik.connexoon_access.device.views;

import android.content.Context;

public class StatefulAlarmControllerView extends com.lorvivik.connexoon.alldevices.views.StatefulAlarmControllerView
{

    public StatefulAlarmControllerView(Context context)
    {
        super(context);
    }


}
