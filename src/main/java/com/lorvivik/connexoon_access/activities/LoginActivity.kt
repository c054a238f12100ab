/*
 * Adapts the shared login screen to this app. On create it sets the header logo and a red login
 * button, and the file manager is set up before login. The device library is initialised just
 * before the parent's login step, and once logged in it starts widget scenario sync and opens
 * HouseActivity.
 */
package com.lorvivik.connexoon_access.activities

import android.content.Intent
import android.os.Bundle
import com.lorvivik.connexoon.ConnexoonDeviceComparator
import com.lorvivik.connexoon.activities.ConnexoonLoginActivity
import com.lorvivik.connexoon.extension.startActivityFromClass
import com.lorvivik.connexoon.extension.startActivityFromClassAndFinish
import com.lorvivik.connexoon_access.Initialiser
import com.lorvivik.connexoon_access.R
import com.lorvivik.connexoon_access.manager.FileManager
import com.lorvivik.connexoon_access.widgets.WidgetsScenarioSyncManager

class LoginActivity : ConnexoonLoginActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLogo(R.drawable.icon_access_connection_header)
        setLoginButtonColor(ButtonColor.RED)
    }

    /**
     * Initialisation runs first, so the parent's login step sees it done; the parent's result is
     * returned unchanged.
     */
    override fun proceesWithLoginn() : Boolean {
        Initialiser.initEpos(applicationContext, false, ConnexoonDeviceComparator())
        return super.proceesWithLoginn()
    }

    /**
     * Empty body without a super call, so this hook does nothing in this app.
     */
    override fun initCrashlyticsWithLogin(login: String, isDemo: Boolean) {}

    override fun initBeforeLogin() {
        FileManager.getInstance().initialize()
    }

    override fun startActivity() {
        // Sync is initialised before HouseActivity opens; finish() then drops the login screen, so
        // Back from the house screen does not return to it.
        WidgetsScenarioSyncManager.getInstance().initialize()
        startActivity(Intent(this@LoginActivity, HouseActivity::class.java))
        finish()
    }

    override fun startCommercial() {
        startActivityFromClassAndFinish(this, CommercialActivity::class)
    }

    override fun openEnvironmentActivity() {
        startActivityFromClass(this, Environment::class)
    }

}
