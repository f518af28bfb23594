/*
 * Feeds a RecyclerView with SleepTime records, newest date first, read through RushSearch in
 * pages. The constructor and updateList fetch the first rows and the total count. When binding
 * nears the end of the list, onBindViewHolder starts an AsyncRecordLoader, which hands the next
 * page to a Handler that appends it and refreshes the list. isLoadingExecuted allows one page load
 * at a time, and maxRecordNumber stops paging once all rows are loaded. Each row's popup menu
 * edits or deletes its record through the owning activity.
 */
package com.ixtenia.sleeptimetracker.adapter

import android.os.AsyncTask
import android.os.Handler
import android.os.Message
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.uk.zaltaza.core.RushSearch
import com.ixtenia.sleeptimetracker.R
import com.ixtenia.sleeptimetracker.activity.SleepTimeListActivity
import com.ixtenia.sleeptimetracker.model.SleepTime
import com.rey.material.drawable.RippleDrawable
import com.rey.material.widget.ImageButton
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Formatter
import kotlin.properties.Delegates

public class SleepTimeAdapter(activity: SleepTimeListActivity, initRecordNumber: Int = UPLOADING_RECORDS_COUNT) : RecyclerView.Adapter<SleepTimeAdapter.ViewHolder>() {

    private var activity: SleepTimeListActivity by Delegates.notNull()
    public var sleepTimeList: MutableList<SleepTime> = ArrayList()
        private set
    /**
     * Total number of SleepTime rows in the database, so paging stops once the list size equals
     * it.
     */
    private var maxRecordNumber: Long by Delegates.notNull()

    /**
     * Set in onPreExecute and cleared in onPostExecute, so binding more rows does not start a
     * second loader while one is running.
     */
    private var isLoadingExecuted = false

    companion object {
        private val UPLOADING_RECORDS_COUNT = 100
    }

    init {
        this.activity = activity
        sleepTimeList = getRecordsWithLimit(initRecordNumber)
        maxRecordNumber = RushSearch().count(SleepTime::class.java)
        notifyDataSetChanged()
    }

    /**
     * Reloads at least 100 rows, or as many as are already shown, so pages added by scrolling stay
     * in the list.
     */
    public fun updateList() {
        sleepTimeList = getRecordsWithLimit(Math.max(sleepTimeList.size, UPLOADING_RECORDS_COUNT))
        maxRecordNumber = RushSearch().count(SleepTime::class.java)
        notifyDataSetChanged()
    }

    private fun getRecordsWithLimit(limit: Int): MutableList<SleepTime> {
        return RushSearch().orderDesc("date").limit(limit).find(SleepTime::class.java)
    }

    public override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_sleep_time, viewGroup, false)
        return ViewHolder(view)
    }

    public override fun getItemCount(): Int = sleepTimeList.size

    public override fun onBindViewHolder(viewHolder: SleepTimeAdapter.ViewHolder, position: Int) {
        (viewHolder.itemView.getBackground() as RippleDrawable).cancel()
        val sleepTime = sleepTimeList[position]
        viewHolder.title.setText(SimpleDateFormat("dd MMM yyyy, EEEE").format(sleepTime.date))

        // Hours and minutes fill the two %d slots around the localized words, for example 7 and
        // 30. A non-empty note is appended after a comma.
        var body = "%d " + activity.getString(R.string.hours) + " %d " + activity.getString(R.string.minutes)
        if (sleepTime.note.length != 0) {
            body += ", " + sleepTime.note
        }

        viewHolder.description.setText(Formatter().format(body, sleepTime.hours, sleepTime.minutes).toString())
        viewHolder.moreButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showPopupMenu(sleepTime, view)
            }

        })

        // Load the next page of records when the list is scrolled close to its end
        if (!isLoadingExecuted && maxRecordNumber != sleepTimeList.size.toLong()
                && position > sleepTimeList.size - 30 && sleepTimeList.size > UPLOADING_RECORDS_COUNT - 30) {
            // Example: with 100 rows loaded and 250 in total, binding position 71 loads rows 100
            // to 199. At 200 rows, position 171 loads the last 50, and then size equals
            // maxRecordNumber, so no more loads start. A list of 70 rows or fewer never pages.
            AsyncRecordLoader().execute()
        }
    }

    private fun showPopupMenu(sleepTime: SleepTime, view: View) {
        val popupMenu = PopupMenu(activity, view);
        popupMenu.inflate(R.menu.menu_list_popup);
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.getItemId()) {
                    R.id.action_edit -> {
                        // Only the record id is handed to the activity.
                        activity.showAddEditActivityForRecord(sleepTime.id)
                        return true
                    }
                    R.id.action_delete -> {
                        // Looks the record up again by id, deletes it, then asks the activity to
                        // refresh.
                        RushSearch().whereId(sleepTime.id).find(SleepTime::class.java).first().delete()
                        activity.updateView()
                        return true
                    }
                    else -> {
                        return false
                    }
                }
            }
        })
        popupMenu.show();
    }

    public class ViewHolder : RecyclerView.ViewHolder {
        public val title: TextView
        public val description: TextView
        public val moreButton: ImageButton

        /**
         * Finds the row's views once per inflated item, so binding only sets their contents.
         */
        public constructor(itemView: View) : super(itemView) {
            title = itemView.findViewById(R.id.title) as TextView
            description = itemView.findViewById(R.id.description) as TextView
            moreButton = itemView.findViewById(R.id.moreover_button) as ImageButton
        }
    }

    /**
     * Handler() binds to the Looper of the thread that creates the adapter. The loaded page is
     * appended and notifyDataSetChanged runs there, not on the loader's background thread.
     */
    private val notifyDataChangedHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            @Suppress("UNCHECKED_CAST")
            sleepTimeList.addAll(msg.obj as List<SleepTime>)
            notifyDataSetChanged();
        }
    }

    private inner class AsyncRecordLoader : AsyncTask<Void, Void, Unit>() {
        override fun doInBackground(vararg voids: Void?) {
            // Runs on the background thread. The offset is the list size at that moment, so the
            // query returns the next 100 rows after those already shown, and the result travels as
            // the message object to notifyDataChangedHandler.
            notifyDataChangedHandler.obtainMessage(0, RushSearch().orderDesc("date").limit(UPLOADING_RECORDS_COUNT)
                    .offset(sleepTimeList.size).find(SleepTime::class.java)).sendToTarget()
        }

        override fun onPreExecute() {
            isLoadingExecuted = true
        }

        override fun onPostExecute(result: Unit?) {
            isLoadingExecuted = false
        }
    }

}
