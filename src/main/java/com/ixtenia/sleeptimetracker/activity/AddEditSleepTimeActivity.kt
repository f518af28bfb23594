/*
 * Lets the user create a new sleep record or edit a stored one, found by an id from the intent or
 * from saved state. onCreate calls initializeFieldsAndViews, which loads or creates the SleepTime
 * and then fills the date labels, the hour and minute pickers and the note field, preferring
 * values restored from a Bundle over those of the record. The date Calendar is shared by the arrow
 * buttons, the time-range dialog and the save handler. Saving copies the picker values, date and
 * note into the record and persists it, but a zero duration is rejected. onSaveInstanceState
 * writes the same keys that onCreate reads back.
 */
package com.ixtenia.sleeptimetracker.activity

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import co.uk.zaltaza.core.RushSearch

import com.ixtenia.sleeptimetracker.R
import com.ixtenia.sleeptimetracker.model.SleepTime
import com.ixtenia.sleeptimetracker.utils.LongClickContinuousNotifier
import com.ixtenia.sleeptimetracker.utils.lockScreenOrientation
import com.ixtenia.sleeptimetracker.utils.unlockScreenOrientation
import com.ixtenia.sleeptimetracker.view.TimeRangeDialog
import com.rey.material.app.DialogFragment
import com.rey.material.widget.ImageButton

import eu.rekisoft.android.numberpicker.NumberPicker

import java.text.SimpleDateFormat
import java.util.Calendar

import kotlin.properties.Delegates

class AddEditSleepTimeActivity : AppCompatActivity() {
    /**
     * These notNull delegates throw IllegalStateException if they are read before
     * initializeFieldsAndViews assigns them.
     */
    private var sleepTime: SleepTime    by Delegates.notNull<SleepTime>()
    private var date: Calendar          by Delegates.notNull<Calendar>()
    private var hoursPicker: NumberPicker   by Delegates.notNull<NumberPicker>()
    private var minutesPicker: NumberPicker by Delegates.notNull<NumberPicker>()

    companion object {
        // This public key serves as both the intent extra name and a saved-state key.
        val SLEEP_TIME_ID = "SleepTimeId"

        private val DATE = "Date"
        private val MINUTES = "Minutes"
        private val HOURS = "Hours"
        private val NOTE = "Note"
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)

        setContentView(R.layout.activity_add_edit_time)

        // onSaveInstanceState always writes this key. So if the saved id is null or empty, the
        // new-record branch still runs, but the date, pickers and note take the saved values.
        if (savedState != null && savedState.containsKey(SLEEP_TIME_ID)) {
            initializeFieldsAndViews(
                    savedState.getString(SLEEP_TIME_ID),
                    savedState.getLong(DATE),
                    savedState.getInt(HOURS),
                    savedState.getInt(MINUTES),
                    savedState.getString(NOTE))
        } else {
            initializeFieldsAndViews(intent?.getStringExtra(SLEEP_TIME_ID))
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Initialize fields sleepTime, date and pickers with argument values or supplementary members.
     *
     * @param sleepTimeId a unique id of edited data value
     * @param dateInMillis time in milliseconds since January 1, 1970, 00:00:00.000 GMT
     * @param hours   number of hours of edited data value
     * @param minutes number of minutes of edited data value
     * @param note    title of the edited data value
     */
    private fun initializeFieldsAndViews(sleepTimeId: String?, dateInMillis: Long? = null, hours: Int? = null, minutes: Int? = null, note: String? = null) {
        // A new record starts at the current time with 6 hours, 0 minutes and an empty note. For
        // an edit, first() throws NoSuchElementException when no stored record has the id.
        if (sleepTimeId == null || sleepTimeId.isEmpty()) {
            supportActionBar?.setTitle(R.string.title_activity_add_sleep_time)
            val time = Calendar.getInstance().time
            sleepTime = SleepTime(time, 6, 0, "")
        } else {
            supportActionBar?.setTitle(R.string.title_activity_edit_add_time)
            sleepTime = RushSearch().whereId(sleepTimeId).find(SleepTime::class.java).first()
        }

        // This call must come after sleepTime is assigned, because a null dateInMillis falls back
        // to sleepTime.date.
        setupDatePicker(dateInMillis)

        hoursPicker = findViewById<NumberPicker>(R.id.hours)
        minutesPicker = findViewById<NumberPicker>(R.id.minutes)

        // The pickers are limited to 0–23 and 0–59. A restored argument wins over the record's
        // value through the elvis operator.
        setupPicker(hoursPicker, 23, hours ?: sleepTime.hours)
        setupPicker(minutesPicker, 59, minutes ?: sleepTime.minutes)

        findViewById<EditText>(R.id.note).setText(note ?: sleepTime.note)
    }

    private fun setupDatePicker(dateInMillis: Long?) {
        date = Calendar.getInstance()
        if (dateInMillis == null) date.time = sleepTime.date else date.timeInMillis = dateInMillis

        updateDatePicker()

        setupDateArrowHandlers(R.id.day_minus) {
            date.add(Calendar.DATE, -1)
            updateDatePicker()
        }

        setupDateArrowHandlers(R.id.day_plus) {
            date.add(Calendar.DATE, 1)
            updateDatePicker()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The pickers are looked up by id again here; these are the same views that hoursPicker
        // and minutesPicker hold.
        outState.putString(SLEEP_TIME_ID, sleepTime.id)
        outState.putLong(DATE, date.timeInMillis)
        outState.putInt(HOURS, findViewById<NumberPicker>(R.id.hours).value)
        outState.putInt(MINUTES, findViewById<NumberPicker>(R.id.minutes).value)
        outState.putString(NOTE, findViewById<EditText>(R.id.note).text.toString())
    }

    fun onSaveSleepTimeButtonClicked(view: View) {
        sleepTime.hours = findViewById<NumberPicker>(R.id.hours).value
        sleepTime.minutes = findViewById<NumberPicker>(R.id.minutes).value
        // Both pickers have a minimum of 0, so the sum is zero only when both are zero. For 0 h 0
        // m, a Snackbar is shown and nothing is saved; 0 h 15 m saves. The cancel action has an
        // empty listener, so it only dismisses the Snackbar.
        if (sleepTime.hours + sleepTime.minutes == 0) {
            val contentView = window.findViewById(android.R.id.content) as ViewGroup
            Snackbar.make(contentView, R.string.message_sleep_time_zero, Snackbar.LENGTH_LONG).setAction(android.R.string.cancel) { }.show()
        } else {
            sleepTime.date = date.time
            sleepTime.note = findViewById<EditText>(R.id.note).text.toString()
            sleepTime.save()
            // RESULT_OK is set only on this save path.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    fun onSpecifyTimeButtonClicked(view: View) {
        // Orientation stays locked while the dialog is open. It is unlocked in each of the three
        // exits below, positive, negative and cancel, so any new exit path must unlock it too.
        lockScreenOrientation(this)
        val builder = object : TimeRangeDialog.Builder() {
            override fun onPositiveActionClicked(fragment: DialogFragment) {
                val dialog = fragment.dialog as TimeRangeDialog
                val startTime = dialog.startTime
                val endTime = dialog.endTime
                val duration = startTime.calculateDifference(endTime)
                // The pickers take the duration that calculateDifference returns.
                hoursPicker.value = duration.hour
                minutesPicker.value = duration.minute
                // Only the hour and minute move to the end time; the day in date stays unchanged.
                date.set(Calendar.HOUR_OF_DAY, dialog.endTime.hour)
                date.set(Calendar.MINUTE, dialog.endTime.minute)

                unlockScreenOrientation(this@AddEditSleepTimeActivity)
                super.onPositiveActionClicked(fragment)
            }

            override fun onNegativeActionClicked(fragment: DialogFragment?) {
                unlockScreenOrientation(this@AddEditSleepTimeActivity)
                if (fragment != null) {
                    super.onNegativeActionClicked(fragment)
                }
            }

            override fun onCancel(dialog: DialogInterface) {
                unlockScreenOrientation(this@AddEditSleepTimeActivity)
                super.onCancel(dialog)
            }
        }
        // A copy is used so that subtracting the duration leaves date untouched. Example: an end
        // of 07:30 with 8 h 15 m gives a start of 23:15. The day rolls back in the copy, but only
        // the hour and minute reach the dialog.
        val calendar = Calendar.getInstance()
        calendar.time = date.time
        val hourEnd = calendar.get(Calendar.HOUR_OF_DAY)
        val minuteEnd = calendar.get(Calendar.MINUTE)
        calendar.add(Calendar.HOUR_OF_DAY, -hoursPicker.value)
        calendar.add(Calendar.MINUTE, -minutesPicker.value)
        val hourStart = calendar.get(Calendar.HOUR_OF_DAY)
        val minuteStart = calendar.get(Calendar.MINUTE)
        builder.endTime(hourEnd, minuteEnd)
                .startTime(hourStart, minuteStart)
                .positiveAction(getString(android.R.string.ok))
                .negativeAction(getString(android.R.string.cancel))
        DialogFragment.newInstance(builder).show(supportFragmentManager, null)

    }

    private fun updateDatePicker() {
        // Shows the two-digit day of the month, then the month name with the year, using
        // SimpleDateFormat's default locale.
        setupDateLabel(R.id.day_of_week, "dd")
        setupDateLabel(R.id.date_full, "MMMM, yyyy")
    }

    private fun setupDateLabel(labelId: Int, pattern: String) {
        val label = findViewById<TextView>(labelId)
        label.text = SimpleDateFormat(pattern).format(date.time)
    }

    private fun setupDateArrowHandlers(buttonResourceId: Int, handler: () -> Unit) {
        val button = findViewById<ImageButton>(buttonResourceId)
        button.setOnClickListener { handler() }
        // A long press passes the same handler to LongClickContinuousNotifier, so each repeated
        // step takes the same path as a tap.
        button.setOnLongClickListener(LongClickContinuousNotifier(handler))
    }

    private fun setupPicker(picker: NumberPicker, maxValue: Int, initialValue: Int) {
        with(picker) {
            // minValue and maxValue are set before value, so the initial value is applied against
            // the final range.
            minValue = 0
            this.maxValue = maxValue
            isFocusable = true
            isFocusableInTouchMode = true
            value = initialValue
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }
}
