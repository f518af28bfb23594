/*
 * Lists sleep records and shows an action-bar header that compares hours slept with a norm, and
 * opens the add/edit, settings and about screens. Records reach the list through SleepTimeAdapter,
 * and the totals and day counts come from RushSearch queries on SleepTime sorted by date. A
 * confirmed add/edit result refreshes the list, the empty label and the header. A confirmed
 * settings result refreshes only the header. Scroll position and the number of loaded records are
 * stored in the instance-state bundle and reused when the activity is recreated.
 */
package com.ixtenia.sleeptimetracker.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View

import co.uk.zaltaza.core.RushSearch

import com.ixtenia.sleeptimetracker.R
import com.ixtenia.sleeptimetracker.adapter.SleepTimeAdapter
import com.ixtenia.sleeptimetracker.model.SleepTime
import com.github.gist.DividerItemDecoration

import java.util.Calendar
import java.util.Formatter
import kotlin.properties.Delegates

class SleepTimeListActivity : AppCompatActivity() {
    /**
     * Request codes let onActivityResult tell whether the result came from settings or from
     * add/edit.
     */
    private val SETTINGS_CODE = 0
    private var sleepTimeAdapter: SleepTimeAdapter by Delegates.notNull()

    /**
     * These keys hold the saved scroll index, pixel offset and loaded-record count.
     */
    private val LIST_INDEX: String = "ListIndex"
    private val LIST_OFFSET: String = "ListOffset"
    private val LOADED_RECORDS: String = "LoadedRecords"
    private val ADD_EDIT_CODE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_time_list)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false)
        }
        setupListView(savedInstanceState)
        updateView()
    }

    private fun setupListView(savedState: Bundle?) {
        val sleepTimeListView = findViewById(R.id.sleep_time_list) as RecyclerView
        // Passing the saved count lets the adapter reload as many records as were loaded before
        // recreation.
        sleepTimeAdapter = if (savedState != null && savedState.containsKey(LOADED_RECORDS))
            SleepTimeAdapter(this, savedState.getInt(LOADED_RECORDS))
        else
            SleepTimeAdapter(this)
        sleepTimeListView.adapter = sleepTimeAdapter
        sleepTimeListView.setHasFixedSize(true)
        sleepTimeListView.layoutManager = LinearLayoutManager(this)
        sleepTimeListView.itemAnimator = DefaultItemAnimator()
        sleepTimeListView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
    }

    fun onAddSleepTimeButtonClicked(view: View) {
        showAddEditActivityForRecord(null)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true)
        }
        menuInflater.inflate(R.menu.menu_sleep_time_list, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        // A null item gives a null id, which falls through to the default handling.
        return when (id) {
            R.id.menu_about -> {
                startActivity(Intent("com.ixtenia.sleeptimetracker.about"))
                true
            }
            R.id.menu_settings -> {
                startActivityForResult(Intent("com.ixtenia.sleeptimetracker.settings"), SETTINGS_CODE)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored, so nothing is refreshed when settings were left
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == SETTINGS_CODE) {
                updateHeader()
            } else if (requestCode == ADD_EDIT_CODE) {
                updateView()
            }
        }
    }

    fun updateView() {
        sleepTimeAdapter.updateList()
        // INVISIBLE hides the empty-state label but keeps its layout space.
        if (sleepTimeAdapter.sleepTimeList.size == 0)
            findViewById<View>(R.id.no_entries).visibility = View.VISIBLE
        else
            findViewById<View>(R.id.no_entries).visibility = View.INVISIBLE

        updateHeader()
    }

    private fun updateHeader() {
        if (sleepTimeAdapter.sleepTimeList.size == 0) {
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setTitle(R.string.app_head)
            }
        } else {
            val realHourSum = getRealHourSum()
            val normHourSum = getStandardHourSum()
            // This yields a header such as "40.0/56.0 hours 7 days", with the unit words taken
            // from string resources.
            val wordToSpan = SpannableString(Formatter()
                    .format("%.1f/%.1f ${getString(R.string.hours)} %d ${getString(R.string.days)}",
                            realHourSum, normHourSum, getDaysNumber()).toString())
            val color =
                    when {
                        // Any total within ±5% of the norm stays white. With a norm of 56, totals
                        // below 53.2 are red and totals above 58.8 are green.
                        realHourSum < normHourSum * 0.95 -> R.color.colorRed
                        realHourSum > normHourSum * 1.05 -> R.color.colorGreen
                        else -> android.R.color.white
                    }
            // The span covers only the first number; its length comes from formatting realHourSum
            // again with "%.1f", so "40.0" colours 4 characters.
            wordToSpan.setSpan(ForegroundColorSpan(getColorByResourceId(color)), 0, Formatter().format("%.1f", realHourSum).toString().length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setTitle(wordToSpan)
            }
        }
    }

    private fun getColorByResourceId(id: Int) :Int{
        // Context.getColor(int) exists only from API 23, so older devices use Resources.getColor.
        if (Build.VERSION.SDK_INT >= 23)
            return getColor(id)
        else
            return resources.getColor(id)
    }

    private fun isCalculationWeekly():Boolean{
        val settings = PreferenceManager.getDefaultSharedPreferences(this)
        // When no value is stored, the mode defaults to weekly.
        return settings.getString("calculation_type", "weekly") == "weekly";
    }

    private fun getDaysNumber(): Long {
        // Weekly mode always reports 7 days, matching the seven-day window in getRealHourSum.
        return if(isCalculationWeekly()) 7L else getTrackedDaysNumber()
    }

    /**
     * A descending query gives the latest record and an ascending query gives the earliest. An
     * empty table returns 0 before the second query runs.
     */
    private fun getTrackedDaysNumber(): Long {
        val sleepTimeList = RushSearch().orderDesc("date").limit(1).find(SleepTime::class.java)
        if (sleepTimeList.size == 0) return 0L
        val firstDate = sleepTimeList.first().date
        val lastDate = RushSearch().orderAsc("date").limit(1).find(SleepTime::class.java).first().date
        // The gap in milliseconds becomes days, is rounded, and gets +1 so both end days count.
        // For example, records 36 hours apart give 1.5, which rounds to 2, so the result is 3.
        return Math.round((firstDate.time - lastDate.time) / (1000 * 60 * 60 * 24.0)) + 1
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val listView = findViewById(R.id.sleep_time_list) as RecyclerView
        val layoutManager: LinearLayoutManager = listView.layoutManager as LinearLayoutManager

        // The first visible position and its pixel offset from the top padding let the restore
        // step land on the same spot.
        val index = layoutManager.findFirstVisibleItemPosition()
        val view = listView.getChildAt(0)
        val top = if (view == null) 0 else view.top - listView.paddingTop
        outState.putInt(LIST_INDEX, index)
        outState.putInt(LIST_OFFSET, top)
        // itemCount is saved so setupListView can rebuild the adapter with the same number of
        // loaded records.
        outState.putInt(LOADED_RECORDS, sleepTimeAdapter.itemCount)
    }

    override fun onRestoreInstanceState(savedState: Bundle) {
        super.onRestoreInstanceState(savedState)
        // Without both keys there is no position to restore, so the current scroll is left as it
        // is.
        if (!savedState.containsKey(LIST_INDEX) || !savedState.containsKey(LIST_OFFSET))
            return
        val listView = findViewById(R.id.sleep_time_list) as RecyclerView
        val layoutManager: LinearLayoutManager = listView.layoutManager as LinearLayoutManager
        layoutManager.scrollToPositionWithOffset(savedState.getInt(LIST_INDEX), savedState.getInt(LIST_OFFSET))
    }

    private fun getRealHourSum():Float{
        // The window runs from midnight six days ago through 23:59:59.999 today, which is seven
        // calendar days including today.
        val startDate = Calendar.getInstance()
        startDate.add(Calendar.DAY_OF_MONTH, -6)
        startDate.set(Calendar.HOUR_OF_DAY, 0)
        startDate.set(Calendar.MINUTE, 0)
        startDate.set(Calendar.SECOND, 0)
        startDate.set(Calendar.MILLISECOND, 0)

        val endDate = Calendar.getInstance()
        endDate.set(Calendar.HOUR_OF_DAY, 23)
        endDate.set(Calendar.MINUTE, 59)
        endDate.set(Calendar.SECOND, 59)
        endDate.set(Calendar.MILLISECOND, 999)

        // Daily mode adds up every record, because its norm scales with all tracked days.
        val list = if (isCalculationWeekly())
            RushSearch().orderDesc("date").whereAfter("date", startDate.time).and().whereBefore("date", endDate.time).find(SleepTime::class.java)
        else
            RushSearch().orderDesc("date").find(SleepTime::class.java)
        // Minutes become fractional hours, so 7 h 30 min counts as 7.5.
        return list.map { sleepTime -> sleepTime.hours + sleepTime.minutes / 60f}.sum()
    }

    private fun getStandardHourSum():Float{
        return if (isCalculationWeekly()) {
            // Defaults are "56" hours per week and "8" per day. The daily norm is multiplied by
            // the tracked days, so 8 × 10 days gives 80.
            PreferenceManager.getDefaultSharedPreferences(this).getString("hours_in_a_week", "56").toFloat()
        } else {
            PreferenceManager.getDefaultSharedPreferences(this).getString("hours_in_a_day", "8").toFloat() * getTrackedDaysNumber()
        }
    }

    fun showAddEditActivityForRecord(sleepTimeId:String?){
        val intent = Intent(this, AddEditSleepTimeActivity::class.java)
        // A null id opens the add/edit screen with no record id extra; otherwise the extra names
        // the record to edit.
        if (sleepTimeId != null) intent.putExtra(AddEditSleepTimeActivity.SLEEP_TIME_ID, sleepTimeId)
        startActivityForResult(intent, ADD_EDIT_CODE)
    }
}
