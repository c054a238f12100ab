/*
 * Shows the stored server choice as a checked radio button and, on OK, writes the checked choice
 * back to LocalPreferenceManager and closes; leaving the screen any other way keeps the stored
 * server.
 */
package com.lorvivik.connexoon_access.activities

import android.os.Bundle
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import com.lorvivik.connexoon.manager.LocalPreferenceManager
import com.lorvivik.connexoon.sso.SSOLoginManager
import com.lorvivik.connexoon_access.R

/**
 * Lets the user pick the server (prod, preprod or recette) that the next log-in uses.
 */
class Environment : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_environment)
        val group = findViewById<RadioGroup>(R.id.env_group)
        // Any stored value other than PREPROD or RECETTE, an unset one included, checks the prod
        // button.
        group.check(
            when (LocalPreferenceManager.getInstance().selectedServer) {
                SSOLoginManager.PREPROD -> R.id.env_preprod
                SSOLoginManager.RECETTE -> R.id.env_recette
                else -> R.id.env_prod
            }
        )
        findViewById<android.view.View>(R.id.env_ok).setOnClickListener {
            // The reverse mapping: any checked id other than the preprod and recette buttons saves
            // PROD, so this when and the one above must change together.
            LocalPreferenceManager.getInstance().setSelectedServer(
                when (group.checkedRadioButtonId) {
                    R.id.env_preprod -> SSOLoginManager.PREPROD
                    R.id.env_recette -> SSOLoginManager.RECETTE
                    else -> SSOLoginManager.PROD
                }
            )
            finish()
        }
    }
}
