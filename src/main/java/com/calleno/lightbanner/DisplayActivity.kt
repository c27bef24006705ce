/*
 * Shows the draft banner full screen and records it in the recent list. onCreate first updates and
 * saves the recent list. Only on a fresh start, and before super.onCreate, it then locks the
 * orientation from the banner. After that it hides the status bar and lets a long press on the
 * content close the activity.
 */
package com.calleno.lightbanner

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.WindowInsets
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import app.banner.ui.BannerItem

class DisplayActivity : FragmentActivity() {

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        val dataHolder = application as DataHolderApplication
        dataHolder.loadRecent()
        // This runs on every creation, including recreation after a configuration change, so an
        // equal entry is removed and put back at the front instead of being added twice. Example:
        // with 30 entries and a new draft, insertion gives 31 and the last entry is dropped,
        // leaving 30. A draft that is already present keeps the size unchanged.
        val recentLast = dataHolder.recent.indexOf(dataHolder.draft)
        // drop an earlier copy of the same banner so repeats don't pile up
        if (recentLast >= 0) dataHolder.recent.removeAt(recentLast)
        // add the current banner on the top of this array
        if (dataHolder.draft.text.isNotEmpty()) dataHolder.recent.add(0, BannerItem(dataHolder.draft))
        // limit at 30 last displayed
        if (dataHolder.recent.size > 30) dataHolder.recent.removeAt(dataHolder.recent.size - 1)
        dataHolder.saveRecent()

        if (savedInstanceState == null) { // first run of DisplayActivity
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
            // portrait when the banner's orientation is 1, landscape otherwise
            requestedOrientation = if (dataHolder.draft.getOrientation() != 1) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_display)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        findViewById<FragmentContainerView>(R.id.displayed_content_fragment).setOnLongClickListener {
            finish()
            true
        }

    }
}
