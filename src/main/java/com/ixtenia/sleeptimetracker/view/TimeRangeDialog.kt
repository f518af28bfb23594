/*
 * A dialog with two 24-hour time pickers for the start and end of a sleep. The Builder holds both
 * times, sets the pickers to them when it builds the dialog, and writes them to a Parcel so it can
 * be restored. Callers read startTime and endTime back and get the duration from
 * calculateDifference.
 */
package com.ixtenia.sleeptimetracker.view

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.widget.TimePicker
import com.ixtenia.sleeptimetracker.R
import com.rey.material.app.Dialog

/**
 * A dialog in which the user picks when the sleep started and when it ended.
 */
class TimeRangeDialog(context: Context, style: Int) : Dialog(context, style) {

    class Time(val hour: Int, val minute: Int) {
        /**
         * The duration from this time to the end time, across midnight when the end is earlier.
         */
        fun calculateDifference(endTime: Time): Time {
            // Adding a full day before the modulo keeps the value non-negative. For 22:45 to 07:00
            // it is (7 - 22) * 60 + 0 - 45 + 1440 = 495, that is 8 hours 15 minutes. Equal times
            // give 0.
            val minutes = ((endTime.hour - hour) * 60 + endTime.minute - minute + 24 * 60) % (24 * 60)
            return Time(minutes / 60, minutes % 60)
        }
    }

    private val startPicker: TimePicker
    private val endPicker: TimePicker

    init {
        contentView(R.layout.dialog_time_range)
        startPicker = findViewById(R.id.start_time) as TimePicker
        endPicker = findViewById(R.id.end_time) as TimePicker
        startPicker.setIs24HourView(true)
        endPicker.setIs24HourView(true)
    }

    /**
     * Read from the picker on each access, so it always shows the user's current choice.
     */
    val startTime: Time
        get() = Time(startPicker.currentHour, startPicker.currentMinute)

    val endTime: Time
        get() = Time(endPicker.currentHour, endPicker.currentMinute)

    private fun setTime(picker: TimePicker, time: Time) {
        picker.currentHour = time.hour
        picker.currentMinute = time.minute
    }

    open class Builder : Dialog.Builder {
        private lateinit var start: Time
        private lateinit var end: Time

        /**
         * Both times default to midnight when the caller sets none.
         */
        constructor() : super() {
            start = Time(0, 0)
            end = Time(0, 0)
        }

        protected constructor(parcel: Parcel) : super(parcel)

        fun startTime(hour: Int, minute: Int): Builder {
            start = Time(hour, minute)
            return this
        }

        fun endTime(hour: Int, minute: Int): Builder {
            end = Time(hour, minute)
            return this
        }

        override fun onBuild(context: Context, styleId: Int): Dialog {
            val dialog = TimeRangeDialog(context, styleId)
            dialog.setTime(dialog.startPicker, start)
            dialog.setTime(dialog.endPicker, end)
            return dialog
        }

        override fun onWriteToParcel(dest: Parcel, flags: Int) {
            // One int array holds start hour, start minute, end hour and end minute in that order,
            // and onReadFromParcel reads them back by index.
            dest.writeIntArray(intArrayOf(start.hour, start.minute, end.hour, end.minute))
        }

        override fun onReadFromParcel(source: Parcel) {
            val times = source.createIntArray()!!
            start = Time(times[0], times[1])
            end = Time(times[2], times[3])
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Builder> = object : Parcelable.Creator<Builder> {
                override fun createFromParcel(source: Parcel) = Builder(source)
                override fun newArray(size: Int) = arrayOfNulls<Builder>(size)
            }
        }
    }
}
