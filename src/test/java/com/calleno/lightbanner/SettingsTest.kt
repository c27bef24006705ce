/*
 * Robolectric tests of the settings screen: the font-size slider preference and its dialog, the
 * summaries of the two switches, and the menu. JUnit makes a new instance for each test, so each
 * test gets a fresh SettingsActivity, its preference fragment and the default SharedPreferences.
 * Rows are found by position in the fragment's list, in the order slider, scroll switch, push
 * switch. The slider's effect is measured as the text size on a DisplayActivity built for a fixed
 * draft.
 */
package com.calleno.lightbanner

import android.content.DialogInterface
import android.util.TypedValue
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.banner.ui.BannerItem
import app.banner.ui.SliderPreferenceDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_fragment) as PreferenceFragmentCompat
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app())

    /** The summary that the row of the preference shows. */
    private fun summary(key: String): String {
        idle()
        // The key must be one of these three. Any other key gives -1, and getChildAt(-1) returns
        // null.
        val row = listOf("font_size_multiplier", "scroll_left_to_right", "push_direction_down").indexOf(key)
        return fragment.listView.getChildAt(row).findViewById<TextView>(android.R.id.summary).text.toString()
    }

    /** Taps the row of the preference at the given position. */
    private fun tap(position: Int) {
        idle()
        fragment.listView.getChildAt(position).performClick()
        idle()
    }

    private fun openSlider(): AlertDialog {
        tap(0)
        // The preference fragment shows its dialog under this fixed tag. The slider dialog
        // fragment holds an AlertDialog.
        val dialog = activity.supportFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")
        return (dialog as SliderPreferenceDialog).dialog as AlertDialog
    }

    private fun staticTextSize(): Float {
        // Sets the same draft text and display mode on every call, so readings differ only by the
        // stored slider value.
        app().draft = BannerItem().apply { text = "Size"; setDisplayMode(3) }
        val display = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        idle()
        return display.findViewById<TextView>(R.id.banner_text_view).textSize
    }

    @Test
    fun sliderStoresItsValueThroughItsDialogAndScalesTheText() {
        val before = staticTextSize()
        var offered = -1
        fragment.findPreference<SliderPreference>("font_size_multiplier")!!.setOnPreferenceChangeListener { _, v -> offered = v as Int; true }
        assertEquals("10", summary("font_size_multiplier"))
        for (value in listOf(20, 3)) {
            val dialog = openSlider()
            val bar = dialog.findViewById<SeekBar>(R.id.seekbar)!!
            // The bar runs from 0 to 20 and starts at the stored value, 10 when nothing is stored.
            // The dialog shows the same value as text.
            assertEquals(20, bar.max)
            assertEquals(prefs.getInt("font_size_multiplier", 10), bar.progress)
            assertEquals(summary("font_size_multiplier"), dialog.findViewById<TextView>(R.id.slider_value)!!.text.toString())
            bar.progress = value
            assertEquals("$value", dialog.findViewById<TextView>(R.id.slider_value)!!.text.toString())
            // The positive button offers the value to the change listener, and only then is it
            // stored.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertEquals(value, offered)
            // With 20, the text is (20 + 10) / 20 = 1.5 times its size at the default 10. With 3,
            // it is 0.65 times, within 0.02.
            assertEquals(value, prefs.getInt("font_size_multiplier", 0))
            assertEquals("$value", summary("font_size_multiplier"))
            // the text scale is (value + 10) / 20
            assertEquals((value + 10) / 20f, staticTextSize() / before, 0.02f)
        }
    }

    @Test
    fun cancelKeepsTheStoredValue() {
        val dialog = openSlider()
        dialog.findViewById<SeekBar>(R.id.seekbar)!!.progress = 17
        assertEquals("17", dialog.findViewById<TextView>(R.id.slider_value)!!.text.toString())
        // The negative button discards the moved bar, so the stored value and the summary stay at
        // 10.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(10, prefs.getInt("font_size_multiplier", 10))
        assertEquals("10", summary("font_size_multiplier"))
    }

    @Test
    fun switchSummariesFollowTheirValues() {
        assertEquals(activity.getString(R.string.pref_scroll_off), summary("scroll_left_to_right"))
        assertEquals(activity.getString(R.string.pref_push_off), summary("push_direction_down"))
        // Tapping a switch row turns it on, and its summary changes to the on text.
        tap(1)
        tap(2)
        assertEquals(true, prefs.getBoolean("scroll_left_to_right", false))
        assertEquals(activity.getString(R.string.pref_scroll_on), summary("scroll_left_to_right"))
        assertEquals(activity.getString(R.string.pref_push_on), summary("push_direction_down"))
    }

    @Test
    fun menuDisplaysTheDraftOnlyWithTextAndOpensTheEditor() {
        // With an empty draft, display shows edit_text_empty and starts nothing. Once the draft
        // has text, display opens DisplayActivity.
        shadowOf(activity).clickMenuItem(R.id.action_display)
        assertEquals(activity.getString(R.string.edit_text_empty), snackbarText(activity))
        assertNull(nextStarted(activity))
        app().draft.text = "Shown"
        shadowOf(activity).clickMenuItem(R.id.action_display)
        assertEquals(DisplayActivity::class.java.name, nextStarted(activity))
        shadowOf(activity).clickMenuItem(R.id.action_edit)
        assertEquals(EditActivity::class.java.name, nextStarted(activity))
    }
}
