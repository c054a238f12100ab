/* Stand-in for the shared base library's activity-start helpers. */
package com.lorvivik.connexoon.extension

import android.app.Activity
import android.content.Intent
import kotlin.reflect.KClass

fun startActivityFromClass(activity: Activity, cls: KClass<out Activity>) {
    activity.startActivity(Intent(activity, cls.java))
}

fun startActivityFromClassAndFinish(activity: Activity, cls: KClass<out Activity>) {
    startActivityFromClass(activity, cls)
    activity.finish()
}
