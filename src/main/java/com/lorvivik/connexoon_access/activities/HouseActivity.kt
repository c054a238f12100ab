/*
 * Hosts the dashboard fragment and, on demand, stacks the parameters fragment over the whole
 * content or opens the geofence log; the back key goes first to the top fragment and only
 * otherwise to the activity.
 */
package com.lorvivik.connexoon_access.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lorvivik.connexoon.fragments.ConnexoonFragment
import com.lorvivik.connexoon_access.R
import com.lorvivik.connexoon_access.fragments.HomeFragment
import com.lorvivik.connexoon_access.fragments.ParametersFragment
import com.lorvivik.connexoon_access.geofence.logs.GeoFenceLogActivity

/**
 * The screen after log-in: the ambiance dashboard (HomeFragment), with the ways to the parameters
 * and to the geofence log.
 */
class HouseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_house)
        // On re-creation the fragment manager restores HomeFragment itself, so adding it again
        // would stack a second dashboard.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.house_content, HomeFragment()).commit()
        }
        findViewById<android.view.View>(R.id.btn_parameters).setOnClickListener {
            // Added over android.R.id.content and to the back stack, so back removes it and the
            // dashboard shows again.
            supportFragmentManager.beginTransaction().add(android.R.id.content, ParametersFragment())
                .addToBackStack(null).commit()
        }
        findViewById<android.view.View>(R.id.btn_geofence_log).setOnClickListener {
            startActivity(Intent(this, GeoFenceLogActivity::class.java))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The last fragment in the list counts as the top one; when it handles back itself, as the
        // dashboard's edit mode does in the tests, the activity neither pops nor finishes.
        val top = supportFragmentManager.fragments.lastOrNull()
        if (top is ConnexoonFragment && top.onBackPressed()) return
        super.onBackPressed()
    }
}
