/*
 * Robolectric tests of the settings and about screens. The settings test opens the screen from the
 * list menu and enters values the way a confirmed preference dialog would. It checks that invalid
 * norms are refused, that switching the calculation type enables the matching norm field, and that
 * the activity result turns OK only after an accepted change. The result is then fed back to the
 * list, whose title must reflect the new weekly norm. The about test checks the logo's size and
 * that tapping the libraries text opens a dialog.
 */
package com.ixtenia.sleeptimetracker

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import com.ixtenia.sleeptimetracker.activity.AboutActivity
import com.ixtenia.sleeptimetracker.activity.SettingsActivity
import com.ixtenia.sleeptimetracker.activity.SettingsFragment
import com.ixtenia.sleeptimetracker.model.SleepTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsAboutTest {

    /** What the preference's own dialog does when the user confirms a value. */
    private fun enter(preference: Preference, value: String): Boolean {
        // The settings screen's change listener decides whether a value is accepted; the value is
        // stored only if it is, as the real dialog does.
        val accepted = preference.callChangeListener(value)
        if (accepted && preference is EditTextPreference) preference.text = value
        if (accepted && preference is ListPreference) preference.value = value
        shadowOf(Looper.getMainLooper()).idle()
        return accepted
    }

    @Test
    fun settingsRefuseNormsOutOfRangeOrNotNumbersAndTheListRedrawsItsTitle() {
        seed(SleepTime(daysAgo(0), 8, 0, ""))
        val list = launchApp()
        list.onOptionsItemSelected(RoboMenuItem(R.id.menu_settings))
        val started = shadowOf(list).nextStartedActivityForResult.intent
        // The intent must resolve to SettingsActivity; an intent that targets another activity
        // fails here.
        assertEquals(SettingsActivity::class.java.name, list.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(started)).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as SettingsFragment
        val type = fragment.findPreference("calculation_type") as ListPreference
        val week = fragment.findPreference("hours_in_a_week")
        val day = fragment.findPreference("hours_in_a_day")
        // The result stays cancelled until a change is accepted.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).resultCode)
        // With the daily default, only the day norm can be edited.
        assertEquals(listOf(false, true), listOf(week.isEnabled, day.isEnabled))

        // 25 is refused, and a message containing "lower than 24" is shown; a non-numeric value is
        // refused too and leaves the result cancelled.
        assertFalse(enter(day, "25"))
        assertEquals(1, viewsWithText(settings, "lower than 24").size)
        assertFalse(enter(day, "eight"))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).resultCode)

        assertTrue(enter(type, "weekly"))
        assertEquals(listOf(true, false), listOf(week.isEnabled, day.isEnabled))
        // The list preference's summary shows the label of the chosen entry.
        assertEquals(type.entries[0], type.summary)
        // 169 is refused, one more than the 168 hours in a week, while 40 is accepted and shown as
        // the summary.
        assertFalse(enter(week, "169"))
        assertTrue(enter(week, "40"))
        assertEquals("40", week.summary)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        // Handing the OK result to the list makes it redraw its title: 8.0 slept today against a
        // weekly norm of 40.0 over 7 days.
        shadowOf(list).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals("8.0/40.0 hours 7 days", list.supportActionBar!!.title.toString())
    }

    @Test
    fun aboutSizesTheLogoAndOpensTheLicences() {
        val list = launchApp()
        list.onOptionsItemSelected(RoboMenuItem(R.id.menu_about))
        val started = shadowOf(list).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, list.packageManager.resolveActivity(started, 0)!!.activityInfo.name)
        val about = Robolectric.buildActivity(AboutActivity::class.java, started).setup().get()

        val logo = about.findViewById<View>(R.id.logo).layoutParams
        val bitmapHeight = (about.getDrawable(R.drawable.logo) as BitmapDrawable).bitmap.height
        // The logo width is the screen width divided by 1.5, truncated; the height is the smaller
        // of that width and the bitmap's own height.
        assertEquals((about.resources.displayMetrics.widthPixels / 1.5).toInt(), logo.width)
        assertEquals(Math.min(logo.width, bitmapHeight), logo.height)

        val usedLibraries = about.findViewById<TextView>(R.id.used_libraries)
        // Exactly one underlined span marks the tappable part of the libraries text, and tapping
        // it shows a dialog.
        assertEquals(1, (usedLibraries.text as Spanned).getSpans(0, usedLibraries.text.length, UnderlineSpan::class.java).size)
        usedLibraries.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
