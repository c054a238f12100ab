package com.lorvivik.connexoon_access.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This receiver allows to resolve an action after the scheduled time of execution
 */

public class WidgetTimerScheduleCheckerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Without the extra, the position is 0 and nothing happens.
        int position = intent.getIntExtra(AppAmbianceWidgetProvider.EXTRA_POSITION, 0);

        // Only positions 1 and 2 have timers; this hides the timer once the scheduled time has
        // passed.
        if (position == 1 || position == 2) {
            WidgetsScenarioSyncManager.showTimer(context, position, false);
        }

    }
}
