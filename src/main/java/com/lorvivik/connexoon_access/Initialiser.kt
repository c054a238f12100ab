/*
 * Prepares the SDK and the base library for this app: initEpos gives InitManager the app's device
 * and UI-class factories and the device comparator, registers three of the app's managers with it,
 * then sets the SSO delegate, the ambiance helper and the widgets flag on the base library.
 */
package com.lorvivik.connexoon_access

import android.content.Context
import com.lorvivik.connexoon.Connexoon
import com.lorvivik.connexoon.sso.SSOLoginManager
import com.lorvivik.connexoon_access.device.CDeviceFactory
import com.lorvivik.connexoon_access.geofence.GeoFenceManager
import com.lorvivik.connexoon_access.helper.AmbianceHelper
import com.lorvivik.connexoon_access.manager.FileManager
import com.lorvivik.connexoon_access.manager.SSOManagerHelper
import com.lorvivik.connexoon_access.uiclass.CUIClassFactory
import com.lorvivik.connexoon_access.widgets.WidgetsScenarioSyncManager
import com.modulotech.epos.device.Device
import com.modulotech.epos.manager.InitManager

/**
 * Hands the app's parts to the SDK and the base library before a log-in.
 */
object Initialiser {

    fun initEpos(context: Context, demo: Boolean, comparator: Comparator<Device>) {
        InitManager.getInstance().init(context, CDeviceFactory(), CUIClassFactory(), comparator)
        InitManager.getInstance().registerManager(FileManager.getInstance())
        InitManager.getInstance().registerManager(GeoFenceManager.getInstance())
        InitManager.getInstance().registerManager(WidgetsScenarioSyncManager.getInstance())
        SSOLoginManager.delegate = SSOManagerHelper
        // AppTest puts AMBIANCE_HELPER back to null and widgets back to false before each test;
        // this method is where both are set again.
        Connexoon.AMBIANCE_HELPER = AmbianceHelper()
        Connexoon.widgets = true
    }
}
