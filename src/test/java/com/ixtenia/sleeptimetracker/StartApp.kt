/*
 * Launches the app through the splash screen and prints the list title after "==", then one line
 * per visible row; it asserts nothing.
 */
package com.ixtenia.sleeptimetracker

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in Robolectric and prints the list screen: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val list = launchApp()
        println("== " + list.supportActionBar?.title)
        rows(list).forEach { println(it) }
    }
}
