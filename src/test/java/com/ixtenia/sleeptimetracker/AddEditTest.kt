/*
 * Drives the add and edit screen through Robolectric. It covers adding an entry and seeing the
 * list reload, refusing a zero duration, repeating the day arrow while held, and keeping fields
 * across recreation. It also checks that the time-range dialog fills in hours, minutes and time of
 * day. Store checks go through RushSearch, and the main looper is idled wherever posted work must
 * run.
 */
package com.ixtenia.sleeptimetracker

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.TimePicker
import co.uk.zaltaza.core.RushSearch
import com.ixtenia.sleeptimetracker.activity.AddEditSleepTimeActivity
import com.ixtenia.sleeptimetracker.model.SleepTime
import com.ixtenia.sleeptimetracker.view.TimeRangeDialog
import com.rey.material.app.Dialog
import com.rey.material.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AddEditTest {

    /**
     * Opens the list, presses Add and returns the activity that the press started.
     */
    private fun openAddScreen(): AddEditSleepTimeActivity {
        val list = launchApp()
        clickButton(list, "Add")
        return follow(list, AddEditSleepTimeActivity::class.java)
    }

    private fun picker(activity: Activity, id: Int) = activity.findViewById<NumberPicker>(id)

    private fun dayLabel(activity: Activity) = activity.findViewById<TextView>(R.id.day_of_week).text.toString()

    /**
     * Zero-padded to two digits so it matches the %td format of a stored date.
     */
    private fun dayOfMonth(daysFromNow: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DATE, daysFromNow)
        return "%02d".format(calendar.get(Calendar.DAY_OF_MONTH))
    }

    @Test
    fun addStoresTheEnteredNightAndTheListReloads() {
        val list = launchApp()
        clickButton(list, "Add")
        val add = follow(list, AddEditSleepTimeActivity::class.java)
        assertEquals("Add sleep time", add.supportActionBar!!.title)
        assertEquals(6, picker(add, R.id.hours).value)
        assertEquals(0, picker(add, R.id.minutes).value)

        // Moves one day back, so the stored date should fall on yesterday's day of the month.
        add.findViewById<View>(R.id.day_minus).performClick()
        picker(add, R.id.hours).value = 7
        picker(add, R.id.minutes).value = 15
        add.findViewById<EditText>(R.id.note).setText("nap")
        clickButton(add, "Save")

        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertTrue(add.isFinishing)
        val stored = RushSearch().find(SleepTime::class.java).single()
        assertEquals(listOf(7, 15, "nap"), listOf(stored.hours, stored.minutes, stored.note))
        assertEquals(dayOfMonth(-1), "%td".format(stored.date))
        // Hands the add screen's result back to the list as the platform would; idling lets the
        // reload run.
        shadowOf(list).receiveResult(add.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        // %<t reuses the previous argument, so one date fills the row's day, month, year and
        // weekday.
        assertEquals(listOf("%td %<tb %<tY, %<tA".format(stored.date) + " | 7 hours 15 minutes, nap"), rows(list))
    }

    @Test
    fun zeroSleepTimeShowsASnackbarAndStoresNothing() {
        val add = openAddScreen()
        // Minutes stay at their default of 0, so the total is zero.
        picker(add, R.id.hours).value = 0
        clickButton(add, "Save")

        assertFalse(add.isFinishing)
        assertEquals(1, viewsWithText(add, "can't be zero").size)
        assertEquals(0L, RushSearch().count(SleepTime::class.java))
    }

    @Test
    fun dayArrowRepeatsWhileHeldAndFieldsSurviveRecreation() {
        seed()
        val controller = Robolectric.buildActivity(AddEditSleepTimeActivity::class.java).setup()
        val add = controller.get()
        val plus = add.findViewById<View>(R.id.day_plus)
        // The repeater keeps going only while the view is pressed.
        plus.isPressed = true
        plus.performLongClick()
        // Within 250 ms the handler runs at 0, 100 and 200 ms and moves the day three times. After
        // release, the run at 300 ms sees the view unpressed and stops, so the label ends three
        // days ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        plus.isPressed = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(dayOfMonth(3), dayLabel(add))

        picker(add, R.id.hours).value = 3
        add.findViewById<EditText>(R.id.note).setText("kept")
        // recreate destroys and rebuilds the activity, so hours, note and day must come back from
        // saved state.
        controller.recreate()
        assertEquals(3, picker(controller.get(), R.id.hours).value)
        assertEquals("kept", controller.get().findViewById<EditText>(R.id.note).text.toString())
        assertEquals(dayOfMonth(3), dayLabel(controller.get()))
    }

    @Test
    fun timeRangeOkPutsTheDurationAndEndIntoTheScreenAndCancelChangesNothing() {
        val add = openAddScreen()
        picker(add, R.id.hours).value = 8
        picker(add, R.id.minutes).value = 30

        // Opening the dialog must lock the orientation, which pins portrait in this test's
        // portrait configuration.
        fun open(): TimeRangeDialog {
            clickButton(add, "Specify time")
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, add.requestedOrientation)
            return (add.supportFragmentManager.fragments.last() as DialogFragment).dialog as TimeRangeDialog
        }

        var dialog = open()
        // The dialog opens with its start 510 minutes, the screen's 8 hours 30, before its end,
        // wrapped across midnight.
        val end = dialog.endTime.hour * 60 + dialog.endTime.minute
        assertEquals((end - 510 + 24 * 60) % (24 * 60), dialog.startTime.hour * 60 + dialog.startTime.minute)
        // pick reads the variable dialog each time it is called, so after dialog is reassigned it
        // acts on the second dialog.
        fun pick(id: Int, hour: Int, minute: Int) {
            dialog.findViewById<TimePicker>(id).currentHour = hour
            dialog.findViewById<TimePicker>(id).currentMinute = minute
        }
        pick(R.id.start_time, 22, 45)
        pick(R.id.end_time, 7, 0)
        dialog.findViewById<TextView>(Dialog.ACTION_POSITIVE).performClick()
        // Idling lets the dialog close and its result reach the screen before the checks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, add.requestedOrientation)
        // 22:45 to 07:00 is 8 hours 15 minutes, as calculateDifference gives.
        assertEquals(listOf(8, 15), listOf(picker(add, R.id.hours).value, picker(add, R.id.minutes).value))

        dialog = open()
        // Cancelling after changing the start must leave the screen's 8 hours 15 unchanged.
        pick(R.id.start_time, 1, 0)
        dialog.findViewById<TextView>(Dialog.ACTION_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, add.requestedOrientation)
        assertEquals(listOf(8, 15), listOf(picker(add, R.id.hours).value, picker(add, R.id.minutes).value))

        clickButton(add, "Save")
        // The test expects the 07:00 end chosen earlier to become the stored date's time of day,
        // printed by %tR as hours and minutes.
        assertEquals("07:00", "%tR".format(RushSearch().find(SleepTime::class.java).single().date))
    }
}
