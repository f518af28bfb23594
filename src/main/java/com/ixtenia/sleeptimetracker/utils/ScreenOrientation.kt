/*
 * Pins the activity's requested orientation to the current one, and unlocking hands the choice
 * back to the system. AddEditTest checks that the time-range dialog locks on open and unlocks on
 * close; square or undefined configurations pin portrait.
 */
package com.ixtenia.sleeptimetracker.utils

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration

/**
 * Keeps the activity in the orientation it has now.
 */
fun lockScreenOrientation(activity: Activity) {
    activity.requestedOrientation =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}

fun unlockScreenOrientation(activity: Activity) {
    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}
