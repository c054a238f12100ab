package com.lorvivik.connexoon_access

import com.lorvivik.connexoon.Connexoon
import com.lorvivik.connexoon.manager.LocalPreferenceManager
import com.lorvivik.connexoon_access.manager.FileManager

/**
 * The application. Every process (app, widget, receivers, geofence service) starts here, so the
 * encrypted preferences get FileManager's key before anything reads them.
 */
class ConnexoonA : Connexoon() {

    override fun onCreate() {
        super.onCreate()
        LocalPreferenceManager.getInstance().setCryptKey(FileManager.getInstance().cryptKey)
    }

    companion object {
        /** The app's tag, written as "connexoonType" into the metadata of its ambiances. */
        const val TAG = "access"
    }
}
