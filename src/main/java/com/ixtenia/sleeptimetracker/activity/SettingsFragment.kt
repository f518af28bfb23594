/*
 * Shows the app's settings screen from an XML preference resource and tells the launching activity
 * whether any value was accepted. The calculation-type list decides which of the two norm fields
 * can be edited. Each norm is checked against an upper bound before it is stored. The activity
 * result starts as cancelled and is switched to OK only inside change listeners that accept a
 * value. initFields must run before the setup methods, because they read the notNull fields it
 * assigns.
 */
package com.ixtenia.sleeptimetracker.activity

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.PreferenceFragmentCompat
import android.view.ViewGroup
import com.ixtenia.sleeptimetracker.R
import kotlin.properties.Delegates

class SettingsFragment : PreferenceFragmentCompat() {
    private var weekNormPreference: EditTextPreference by Delegates.notNull()
    private var dayNormPreference: EditTextPreference by Delegates.notNull()
    private var calculationTypePreference: ListPreference by Delegates.notNull()
    private var calculationTypes: List<String> by Delegates.notNull()

    override fun onCreatePreferences(savedInstanceState: Bundle?, parameter: String?) {
        // Cancelled is the default, so closing the screen without an accepted change makes the
        // caller skip its header refresh.
        activity.setResult(Activity.RESULT_CANCELED)
        addPreferencesFromResource(R.xml.preferences)

        // Reading a Delegates.notNull property before it is assigned throws, so this call has to
        // come before the setup calls.
        initFields()
        setupCalculationTypePreference()
        // The week limit is 168 (24 × 7) and the day limit is 24; the text argument is only used
        // in the rejection message.
        setupNormPreference(weekNormPreference, 168, "24*7")
        setupNormPreference(dayNormPreference, 24, "24")
    }

    private fun initFields() {
        weekNormPreference = findPreference("hours_in_a_week") as EditTextPreference
        dayNormPreference = findPreference("hours_in_a_day") as EditTextPreference
        calculationTypePreference = findPreference("calculation_type") as ListPreference
        // Order matters here: updateNormPreferencesAvailability treats index 0 as the week type
        // and index 1 as the day type.
        calculationTypes = calculationTypePreference.entryValues.map { it.toString() }
    }

    private fun setupCalculationTypePreference() {
        calculationTypePreference.summary = calculationTypePreference.entry
        calculationTypePreference.setOnPreferenceChangeListener { modifiedPreference, newCalculationType ->
            updateNormPreferencesAvailability(newCalculationType.toString())
            // The position of the chosen value in entryValues picks the matching display text from
            // entries for the summary.
            val typeDescriptionIndex = calculationTypes.indexOf(newCalculationType)
            modifiedPreference.summary = calculationTypePreference.entries[typeDescriptionIndex]
            activity.setResult(Activity.RESULT_OK)
            // Returning true lets the preference store the new value; false would discard it.
            true
        }
        // Sets the enabled state once for the stored value, because the listener only fires on
        // later changes.
        updateNormPreferencesAvailability(calculationTypePreference.value.toString())
    }

    private fun setupNormPreference(preference: EditTextPreference, threshold: Int, thresholdDescription: String) {
        preference.summary = preference.text
        preference.setOnPreferenceChangeListener { modifiedPreference, norm ->
            return@setOnPreferenceChangeListener try {
                // For example, 170 for the week norm is above 168 and is rejected, while 8.5 for
                // the day norm is stored and shown as the summary. A value equal to the limit is
                // accepted, and text that is not a number throws NumberFormatException and reaches
                // the catch.
                if (norm.toString().toFloat() > threshold) {
                    showSnackBar(getString(R.string.lower_than) + " " + thresholdDescription)
                    false
                } else {
                    modifiedPreference.summary = norm.toString()
                    activity.setResult(Activity.RESULT_OK)
                    true
                }
            } catch (e: NumberFormatException) {
                showSnackBar(getString(R.string.norm_should_be_a_digit))
                false
            }
        }
    }

    private fun showSnackBar(text: String) {
        // The snackbar is anchored to the activity's root content view, not to the preference
        // list.
        val view = this.activity.window.findViewById(android.R.id.content) as ViewGroup
        // The cancel action's empty lambda only dismisses the bar.
        Snackbar.make(view, text, Snackbar.LENGTH_LONG)
                .setAction(android.R.string.cancel, {})
                .show()
    }

    private fun updateNormPreferencesAvailability(calculationType: String) {
        // At most one norm field is enabled; a value that matches neither of the first two entries
        // disables both.
        weekNormPreference.isEnabled = calculationType == calculationTypes[0]
        dayNormPreference.isEnabled = calculationType == calculationTypes[1]
    }
}
