/*
 * Turns a long press into repeated calls. The first run is posted to the main thread. Each run
 * reschedules itself only while the view is still pressed, so releasing the view ends the chain at
 * the next run.
 */
package com.ixtenia.sleeptimetracker.utils

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Calls the handler at once on a long click, then every REPEAT_INTERVAL ms while the view stays
 * pressed.
 */
class LongClickContinuousNotifier(private val handler: () -> Unit) : View.OnLongClickListener {

    private val repeater = Handler(Looper.getMainLooper())

    companion object {
        private const val REPEAT_INTERVAL = 100L
    }

    override fun onLongClick(view: View): Boolean {
        repeater.post(object : Runnable {
            override fun run() {
                if (view.isPressed) {
                    handler()
                    repeater.postDelayed(this, REPEAT_INTERVAL)
                }
            }
        })
        // Returning true consumes the long click, so releasing the view does not also fire a
        // click.
        return true
    }
}
