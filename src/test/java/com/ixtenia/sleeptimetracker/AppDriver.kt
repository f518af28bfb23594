/*
 * Test helpers that drive the app under Robolectric as a user would. launchApp builds the splash
 * screen from the package's launch intent, and follow picks up the activity it starts. follow
 * relies on waitFor, which keeps running the main looper until a condition yields a value. The
 * other helpers support the tests: rows reads the visible list rows, daysAgo builds dates, and
 * seed stores entries. viewsWithText and clickButton find and press on-screen controls, then run
 * the main looper so the click's effects are complete before the test checks them.
 */
package com.ixtenia.sleeptimetracker

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ixtenia.sleeptimetracker.activity.SleepTimeListActivity
import co.uk.zaltaza.android.RushAndroid
import com.ixtenia.sleeptimetracker.activity.SplashActivity
import com.ixtenia.sleeptimetracker.model.SleepTime
import java.util.Calendar
import java.util.Date
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Drives the app as Android would: the launcher intent starts the splash, and the activities it
 * starts are followed.
 */
fun launchApp(): SleepTimeListActivity {
    val context = SleepTimeTracker.getAppContext()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    return follow(splash, SleepTimeListActivity::class.java)
}

/**
 * Waits, running the main looper, until the activity starts another, then creates that one.
 */
fun <T : Activity> follow(from: Activity, to: Class<T>): T {
    val started = waitFor { shadowOf(from).nextStartedActivity }
    return Robolectric.buildActivity(to, started).setup().get()
}

fun <T> waitFor(what: () -> T?): T {
    // The wait is capped at 20 seconds and checks about every 10 ms; on timeout it throws
    // AssertionError, so the calling test fails rather than hangs.
    val deadline = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < deadline) {
        // Queued main-looper work, such as the splash screen's delayed start, runs before each
        // check, so the condition can change between iterations.
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun rows(list: SleepTimeListActivity): List<String> {
    val view = list.findViewById<RecyclerView>(R.id.sleep_time_list)
    // Only the rows the RecyclerView has laid out as child views are read, not every item in its
    // adapter.
    return (0 until view.childCount).map { i ->
        val row = view.getChildAt(i)
        row.findViewById<TextView>(R.id.title).text.toString() + " | " + row.findViewById<TextView>(R.id.description).text
    }
}


fun daysAgo(days: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.add(Calendar.DATE, -days)
    // Fixing the time at noon makes equal day counts give equal dates, whenever the test runs.
    calendar.set(Calendar.HOUR_OF_DAY, 12)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    return calendar.time
}

/**
 * Saves the given entries through the store, as the app does.
 */
fun seed(vararg entries: SleepTime): List<SleepTime> {
    RushAndroid.initialize(SleepTimeTracker.getAppContext())
    entries.forEach { it.save() }
    return entries.toList()
}

fun viewsWithText(activity: Activity, text: String): List<View> {
    val found = ArrayList<View>()
    activity.window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    return found
}

fun clickButton(activity: Activity, text: String) {
    // Android's text search matches case-insensitively on contained text; single() fails the test
    // unless exactly one Button matches.
    viewsWithText(activity, text).filterIsInstance<Button>().single().performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
