package com.ixtenia.sleeptimetracker

import android.app.Activity
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.ixtenia.sleeptimetracker.activity.SleepTimeListActivity
import com.ixtenia.sleeptimetracker.activity.SplashActivity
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
    val deadline = System.currentTimeMillis() + 20000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        what()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

fun rows(list: SleepTimeListActivity): List<String> {
    val view = list.findViewById<RecyclerView>(R.id.sleep_time_list)
    return (0 until view.childCount).map { i ->
        val row = view.getChildAt(i)
        row.findViewById<TextView>(R.id.title).text.toString() + " | " + row.findViewById<TextView>(R.id.description).text
    }
}

