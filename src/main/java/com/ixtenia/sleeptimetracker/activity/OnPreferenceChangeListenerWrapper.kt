/*
 * Adapts a Kotlin lambda to Preference.OnPreferenceChangeListener and returns the lambda's Boolean
 * result.
 */
package com.ixtenia.sleeptimetracker.activity

import android.support.v7.preference.Preference

internal class OnPreferenceChangeListenerWrapper(private val function: (Preference, Any?) -> Boolean) : Preference.OnPreferenceChangeListener {
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean = function.invoke(preference, newValue)
}
