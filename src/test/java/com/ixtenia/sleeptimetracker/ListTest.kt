/*
 * Robolectric tests of the list screen. They seed entries, launch the app and check the row texts,
 * the action-bar title and the title's colour for the chosen norm. They also cover paging when
 * scrolling near the end and the row menu's Edit and Delete actions. Norms are set by writing
 * default shared preferences and then calling updateView or relaunching.
 */
package com.ixtenia.sleeptimetracker

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.ListView
import co.uk.zaltaza.core.RushSearch
import com.ixtenia.sleeptimetracker.activity.AddEditSleepTimeActivity
import com.ixtenia.sleeptimetracker.activity.SleepTimeListActivity
import com.ixtenia.sleeptimetracker.model.SleepTime
import com.rey.material.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class ListTest {
    private val settings = PreferenceManager.getDefaultSharedPreferences(SleepTimeTracker.getAppContext())

    private fun titleColor(list: SleepTimeListActivity): Int {
        // The title is expected to be Spanned with exactly one ForegroundColorSpan; single() fails
        // otherwise.
        val title = list.supportActionBar!!.title as Spanned
        return title.getSpans(0, title.length, ForegroundColorSpan::class.java).single().foregroundColor
    }

    private fun color(id: Int) = SleepTimeTracker.getAppContext().getColor(id)

    /**
     * This pattern has to match the row title's date format, or the row comparisons fail.
     */
    private fun day(daysAgo: Int) = SimpleDateFormat("dd MMM yyyy, EEEE").format(daysAgo(daysAgo))

    private fun choose(list: SleepTimeListActivity, row: Int, action: String) {
        // Pressing the row's overflow button opens a popup whose list holds the menu actions; that
        // action list is then searched by label.
        list.findViewById<RecyclerView>(R.id.sleep_time_list).getChildAt(row).findViewById<ImageButton>(R.id.moreover_button).performClick()
        val menu = shadowOf(list.application).latestPopupWindow.contentView as ListView
        // first() throws if no menu item's text equals the action.
        val position = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == action }
        menu.performItemClick(menu.getChildAt(position), position, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listShowsEntriesNewestFirstUnderTheWeeklyTitleAndItsColourBand() {
        settings.edit().putBoolean("use_week_norm", true).commit()
        // The entries are seeded out of order (10, 0 and 6 days ago) so that the newest-first
        // sorting is tested.
        seed(SleepTime(daysAgo(10), 9, 0, ""), SleepTime(daysAgo(0), 8, 0, ""), SleepTime(daysAgo(6), 7, 30, "late"))
        val list = launchApp()

        assertEquals(listOf(day(0) + " | 8 hours 0 minutes", day(6) + " | 7 hours 30 minutes, late", day(10) + " | 9 hours 0 minutes"), rows(list))
        // Weekly mode counts only the last 7 days: the entries from 0 and 6 days ago give 8 + 7.5
        // = 15.5, and the entry from 10 days ago is excluded.
        assertEquals("15.5/56.0 hours 7 days", list.supportActionBar!!.title.toString())
        assertEquals(color(R.color.colorRed), titleColor(list))
        // Changing the norm takes effect only after updateView. With a norm of 16 the title turns
        // white; with 14.7, below the 15.5 slept, it turns green.
        settings.edit().putString("hours_in_a_week", "16").commit()
        list.updateView()
        assertEquals(color(android.R.color.white), titleColor(list))
        settings.edit().putString("hours_in_a_week", "14.7").commit()
        list.updateView()
        assertEquals(color(R.color.colorGreen), titleColor(list))
    }

    @Test
    fun dailyTitleSumsAllEntriesAgainstTheDayNormTimesTrackedDays() {
        // A new install imports the defaults: daily, 8 hours a day.
        seed(SleepTime(daysAgo(10), 9, 0, ""), SleepTime(daysAgo(0), 8, 0, ""), SleepTime(daysAgo(6), 7, 30, ""))

        // Every entry counts here: 9 + 8 + 7.5 = 24.5. The tracked days run from the oldest entry
        // to today inclusive, 10 + 1 = 11 days, and 8 × 11 = 88.
        assertEquals("24.5/88.0 hours 11 days", launchApp().supportActionBar!!.title.toString())
    }

    @Test
    fun listLoadsTheNextHundredNearTheEndAndKeepsThemOnRecreation() {
        seed(*Array(150) { SleepTime(daysAgo(it), 8, 0, "") })
        val controller = Robolectric.buildActivity(SleepTimeListActivity::class.java).setup()
        val view = controller.get().findViewById<RecyclerView>(R.id.sleep_time_list)
        // Only the first page of 100 entries is loaded at start.
        assertEquals(100, view.adapter!!.itemCount)

        val loaders = ArrayList<Runnable>()
        // The AsyncTask's work is captured rather than run, so the test controls which thread runs
        // it and when.
        ShadowPausedAsyncTask.overrideExecutor { loaders.add(it) }
        // Scrolling to the 100th item is what triggers loading the next page.
        view.scrollToPosition(99)
        shadowOf(Looper.getMainLooper()).idle()
        Thread(loaders.single()).apply { start(); join() }
        // The loaded page joins the list on the UI thread, not on the loader's thread.
        assertEquals(100, view.adapter!!.itemCount)
        // Running the main looper delivers the loaded page, bringing the count to the remaining 50
        // on top of 100.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(150, view.adapter!!.itemCount)
        // After recreate, the new activity still shows all 150 entries rather than falling back to
        // the first page.
        controller.recreate()
        assertEquals(150, controller.get().findViewById<RecyclerView>(R.id.sleep_time_list).adapter!!.itemCount)
    }

    @Test
    fun editFromTheRowMenuUpdatesThatEntry() {
        seed(SleepTime(daysAgo(1), 8, 0, "old"))
        val list = launchApp()
        choose(list, 0, "Edit")
        val edit = follow(list, AddEditSleepTimeActivity::class.java)

        assertEquals("Edit sleep time", edit.supportActionBar!!.title)
        // The editor opens with the stored entry's hours already filled in.
        assertEquals(8, edit.findViewById<android.widget.NumberPicker>(R.id.hours).value)
        edit.findViewById<android.widget.NumberPicker>(R.id.hours).value = 9
        clickButton(edit, "Save")

        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // single() proves that the edit replaced the entry rather than adding a second one; the
        // unchanged note is kept.
        val stored = RushSearch().find(SleepTime::class.java).single()
        assertEquals(9, stored.hours)
        assertEquals("old", stored.note)
    }

    @Test
    fun deleteFromTheRowMenuRemovesTheEntryAndRefreshesTheList() {
        seed(SleepTime(daysAgo(1), 8, 0, ""), SleepTime(daysAgo(2), 7, 0, ""))
        val list = launchApp()
        choose(list, 0, "Delete")

        assertEquals(listOf(day(2) + " | 7 hours 0 minutes"), rows(list))
        assertEquals(1L, RushSearch().count(SleepTime::class.java))
        // With one entry left, the tracked span is 1 day, so the daily norm is 8.0 against 7.0
        // slept.
        assertEquals("7.0/8.0 hours 1 days", list.supportActionBar!!.title.toString())
    }
}
