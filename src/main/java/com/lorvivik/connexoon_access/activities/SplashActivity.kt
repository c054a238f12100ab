/*
 * Adapts the shared splash screen with the same startup hooks as LoginActivity: the file manager
 * before login, the device library before the parent's login step, and widget sync before
 * HouseActivity opens. It also routes to the login or commercial screens and clears the geofence
 * scenario-launched notification.
 */
package com.lorvivik.connexoon_access.activities

import android.content.Intent
import com.lorvivik.connexoon.ConnexoonDeviceComparator
import com.lorvivik.connexoon.activities.ConnexoonSplashActivityNew
import com.lorvivik.connexoon.extension.startActivityFromClassAndFinish
import com.lorvivik.connexoon_access.Initialiser
import com.lorvivik.connexoon_access.geofence.GeoFenceNotification
import com.lorvivik.connexoon_access.manager.FileManager
import com.lorvivik.connexoon_access.widgets.WidgetsScenarioSyncManager

class SplashActivity : ConnexoonSplashActivityNew() {

    override fun proceedWithLoginn(): Boolean {
        Initialiser.initEpos(applicationContext, false, ConnexoonDeviceComparator())
        // The parent's answer is passed back unchanged, after initialisation has already run.
        return super.proceedWithLoginn()
    }

    override fun initBeforeLogin() {
        FileManager.getInstance().initialize()
    }

    override fun startActivity() {
        WidgetsScenarioSyncManager.getInstance().initialize()
        startActivity(Intent(this@SplashActivity, HouseActivity::class.java))
    }

    override fun startLoginActivity() {
        startActivityFromClassAndFinish(this, LoginActivity::class)
    }

    override fun startCommercialActivity() {
        startActivityFromClassAndFinish(this, CommercialActivity::class)
    }

    override fun clearNotification(){
        // Passes this activity as the context the notification helper needs.
        GeoFenceNotification.removeScenarioLaunchedNotification(this)
    }
}
