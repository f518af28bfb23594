/*
 * Start-up tests for migrating old data. The first test stores settings in the old keys and
 * inserts a row through the old content provider. It then checks that launching imports both,
 * shows the entry, empties the old table and writes the new settings keys. The second test checks
 * that with no old rows the list opens empty and no dialog is ever created.
 */
package com.ixtenia.sleeptimetracker

import android.content.ContentValues
import android.preference.PreferenceManager
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.ixtenia.sleeptimetracker.olddatabase.SleepTimeTrackerContentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = SleepTimeTracker.getAppContext()
    private val settings = PreferenceManager.getDefaultSharedPreferences(context)

    @Test
    fun startImportsOldPreferencesAndRowsThenOpensTheList() {
        settings.edit().putBoolean("use_week_norm", false).putString("day_norm", "7").commit()
        val row = ContentValues()
        row.put("date", "2015-03-01T23:00:00")
        // The decimal hours 7.75 become 7 hours 45 minutes in the row; the title shows them
        // rounded to 7.8.
        row.put("hours", 7.75)
        context.contentResolver.insert(SleepTimeTrackerContentProvider.SLEEP_TIME_URI, row)

        val list = launchApp()

        // A dialog was created during the import but has been dismissed by the time the list
        // shows.
        assertFalse((ShadowDialog.getLatestDialog() as MaterialDialog).isShowing)
        assertEquals(listOf("01 Mar 2015, Sunday | 7 hours 45 minutes"), rows(list))
        assertEquals("7.8/7.0 hours 1 days", list.supportActionBar!!.title.toString())
        // The old provider's table must be empty after the import.
        val old = context.contentResolver.query(SleepTimeTrackerContentProvider.SLEEP_TIME_URI, arrayOf("COUNT(*)"), null, null, null)!!
        old.moveToFirst()
        assertEquals(0, old.getInt(0))
        old.close()
        assertEquals("daily", settings.getString("calculation_type", null))
        assertEquals("7", settings.getString("hours_in_a_day", null))
        // The week norm gets 56 even though only the old day norm of 7 was set.
        assertEquals("56", settings.getString("hours_in_a_week", null))
    }

    @Test
    fun startWithoutOldRowsOpensTheEmptyListAtOnce() {
        settings.edit().putBoolean("use_week_norm", true).commit()
        val list = launchApp()

        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.no_entries).visibility)
        // With no entries, the title is the plain "Sleep time" with no totals.
        assertEquals("Sleep time", list.supportActionBar!!.title.toString())
        assertEquals("weekly", settings.getString("calculation_type", null))
    }
}
