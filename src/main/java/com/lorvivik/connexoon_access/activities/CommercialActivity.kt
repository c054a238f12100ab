/*
 * Routes the shared commercial screen's login request to this app's LoginActivity, started with
 * this activity as context.
 */
package com.lorvivik.connexoon_access.activities

import com.lorvivik.connexoon.activities.ConnexoonCommercialActivity
import com.lorvivik.connexoon.extension.startActivityFromClass

class CommercialActivity : ConnexoonCommercialActivity() {

    override fun openLoginActivity() {
        startActivityFromClass(this, LoginActivity::class)
    }
}
