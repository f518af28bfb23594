/*
 * Shows SettingsFragment over the whole content area, with an Up arrow in the action bar.
 */
package com.ixtenia.sleeptimetracker.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Hosts SettingsFragment; the fragment sets this activity's result for the list.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like Back, so the result the fragment set is delivered the same way.
        onBackPressed()
        return true
    }
}
