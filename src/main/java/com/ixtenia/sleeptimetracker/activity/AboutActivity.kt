/*
 * Shows the about screen. onCreate inflates the layout, turns on the up arrow, sizes the logo from
 * the display width and turns the used-libraries label into an underlined link that opens a
 * licences dialog. The display width comes from displayWidth, which calls the older Display.width
 * below HONEYCOMB_MR2 and Display.getSize otherwise. The up arrow is routed to the back action.
 */
package com.ixtenia.sleeptimetracker.activity

import android.annotation.TargetApi
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.ixtenia.sleeptimetracker.R
import de.psdev.licensesdialog.LicensesDialog

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setLogoHeight()
        setupUsedLibrariesTextView()
    }

    private fun setupUsedLibrariesTextView() {
        val usedLibrariesView = findViewById<TextView>(R.id.used_libraries)
        val content = SpannableString(usedLibrariesView.text)
        // The underline runs over the whole text, from index 0 to its length, with no span flags.
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        usedLibrariesView.text = content
        usedLibrariesView.setOnClickListener {
            showLicenceDialog()
        }
    }

    private fun showLicenceDialog() {
        // The notices come from the licences library's own raw resource, and the library's own
        // licence is added to the list.
        val licenceDialog = LicensesDialog.Builder(this)
                .setNotices(de.psdev.licensesdialog.R.raw.notices)
                .setIncludeOwnLicense(true)
                .build()
        licenceDialog.show()
    }

    /**
     * Display.getSize exists only from HONEYCOMB_MR2 on, so older devices read the deprecated
     * width instead.
     */
    private val displayWidth: Int
        get() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
            displayWidthForOldDevices
        else {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            size.x
        }

    @get:TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private val displayWidthForOldDevices: Int
        get() = windowManager.defaultDisplay.width

    private fun setLogoHeight() {
        val width = displayWidth
        val logo = ContextCompat.getDrawable(this, R.drawable.logo) as BitmapDrawable
        val layoutParams = LinearLayout.LayoutParams(0, 0)
        // The layout params replace any size set in the layout XML. Example: a 1080 px wide
        // display gives a width of 720 px; a logo bitmap 500 px tall then caps the height at 500
        // px.
        layoutParams.width = (width / 1.5).toInt()
        layoutParams.height = Math.min(layoutParams.width, logo.bitmap.height)
        layoutParams.gravity = Gravity.CENTER
        findViewById<View>(R.id.logo).layoutParams = layoutParams
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
