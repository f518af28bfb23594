/*
 * Shows the splash layout, then after onPostCreate runs first-launch setup on a background thread:
 * it initializes RushAndroid, converts older preference keys, and then hands the record migration
 * to SleepTimeBDMigration on the UI thread. onMigrationFinished opens SleepTimeListActivity and
 * finishes this activity, though nothing in this class calls it.
 */
package com.ixtenia.sleeptimetracker.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import co.uk.zaltaza.android.RushAndroid
import com.ixtenia.sleeptimetracker.R
import com.ixtenia.sleeptimetracker.SleepTimeTracker
import com.ixtenia.sleeptimetracker.olddatabase.SleepTimeBDMigration

class SplashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Initialization and the preference commit run off the UI thread, and the record migration
        // starts only after RushAndroid.initialize has returned.
        Thread(object : Runnable {
            public override fun run() {
                RushAndroid.initialize(this@SplashActivity)
                migratePreviousPreference()
                runOnUiThread(object : Runnable {
                    public override fun run() {
                        SleepTimeBDMigration.migrateRecordsToNewDatabase(this@SplashActivity)
                    }
                })
            }
        }).start()
    }

    public fun onMigrationFinished() {
        val mainIntent = Intent(this@SplashActivity, SleepTimeListActivity::class.java)
        startActivity(mainIntent)
        finish()
    }

    /**
     * Runs once, because settings_imported is saved together with the new keys. A true
     * use_week_norm maps to the first calculation_type_bounds entry and false to the second.
     * week_norm and day_norm carry over as strings, defaulting to 56 and 8.
     */
    private fun migratePreviousPreference() {
        val settings = PreferenceManager.getDefaultSharedPreferences(SleepTimeTracker.getAppContext())
        val settingsImported = settings.getBoolean("settings_imported", false)
        if (!settingsImported) {
            val useWeekNorm = settings.getBoolean("use_week_norm", false)
            val calculationBounds = getResources().getStringArray(R.array.calculation_type_bounds)
            val editor = settings.edit()
            editor.putBoolean("settings_imported", true)
            editor.putString("calculation_type", if (useWeekNorm) calculationBounds[0] else calculationBounds[1])
            editor.putString("hours_in_a_week", settings.getString("week_norm", "56"))
            editor.putString("hours_in_a_day", settings.getString("day_norm", "8"))
            editor.commit()
        }
    }
}
