/*
 * Drives EditActivity through its controller to check that every form control carries a banner
 * unchanged through pause and resume. The tests also cover how spinners and seek bars map to
 * stored numbers, which controls show for each raster and blink mode, and the colour pickers'
 * palettes. The last test checks when the display and settings menu items start their activities.
 */
package com.calleno.lightbanner

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import app.banner.ui.BannerItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import picker.ColorPickerDialog

@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /**
     * The activity is built with setup in a field, so each test gets its own resumed activity.
     */
    private val controller = Robolectric.buildActivity(EditActivity::class.java).setup()
    private val activity = controller.get()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun grid(dialog: ColorPickerDialog): GridLayout {
        // Searches depth first for the first GridLayout under a view, which is the picker's swatch
        // grid.
        fun find(v: View): GridLayout? = v as? GridLayout
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The dialog must already exist, so callers idle after the click first.
        return find(dialog.dialog!!.window!!.decorView)!!
    }
    /**
     * Colour swatches show their colour as a ColorDrawable background.
     */
    private fun swatchColor(id: Int) = (view<View>(id).background as ColorDrawable).color

    /**
     * The values are in this order: font face, display mode, text colour, background, raster mode,
     * orientation, raster colour, speed, blink mode, blink colour and blink rate.
     */
    private fun banner(text: String, values: IntArray, bold: Boolean, italic: Boolean) = BannerItem().apply {
        this.text = text
        setStyle(bold, italic)
        setFontFace(values[0]); setDisplayMode(values[1]); textColor = values[2]; backgroundColor = values[3]
        setRasterizeMode(values[4]); setOrientation(values[5]); setRasterizeColor(values[6]); setSpeed(values[7])
        setBlinkMode(values[8]); setBlinkColor(values[9]); setBlinkRate(values[10])
    }

    @Test
    fun everyControlSurvivesPauseAndResume() {
        val first = banner("Hello", intArrayOf(1, 1, Color.YELLOW, Color.BLUE, 1, 1, 1, 4, 2, Color.GREEN, 2), true, false)
        val second = banner("Bye\nnow", intArrayOf(3, 3, Color.BLUE, Color.WHITE, 2, 0, 0, 20, 1, Color.RED, 7), false, true)
        for (item in listOf(first, second)) {
            // Pause writes the form into current and draft, and resume fills the form from
            // current.
            controller.pause()
            app().current = BannerItem(item)
            controller.resume()
            idle()
            controller.pause()
            // Equality after a resume and a pause means every field went through its control and
            // came back unchanged.
            assertEquals(item, app().current)
            assertEquals(item, app().draft)
            controller.resume()
        }
        // the form as it shows the second banner
        assertEquals("Bye\nnow", view<EditText>(R.id.edit_display_text_editor).text.toString())
        assertEquals(Color.BLUE, swatchColor(R.id.edit_text_color_button))
        // Each label takes the contrast colour of its swatch: white on blue and black on white.
        assertEquals(Color.WHITE, view<TextView>(R.id.edit_foreground_label).currentTextColor)
        assertEquals(Color.WHITE, swatchColor(R.id.edit_background_button))
        assertEquals(Color.BLACK, view<TextView>(R.id.edit_background_label).currentTextColor)
        assertEquals(Color.RED, swatchColor(R.id.edit_blink_color_button))
    }

    @Test
    fun formMapsFontFaceSpeedAndRateOntoItsControls() {
        controller.pause()
        app().current = banner("x", intArrayOf(3, 0, Color.RED, Color.BLACK, 0, 0, 0, 4, 1, Color.BLACK, 2), false, false)
        controller.resume()
        // Font face 3 shows as position 2, so the position is the face minus one, and position 0
        // stores face 1.
        assertEquals(2, view<Spinner>(R.id.edit_font_face_spinner).selectedItemPosition)
        assertEquals("Serif", view<Spinner>(R.id.edit_font_face_spinner).selectedItem)
        // Speed 4 shows as 20 and rate 2 as 6, while 24 and 8 map to 0 below. The pairs fit speed
        // = 24 − progress and rate = 8 − progress.
        assertEquals(20, view<SeekBar>(R.id.edit_speed_seekBar).progress)
        assertEquals(6, view<SeekBar>(R.id.edit_blink_rate_seekbar).progress)

        view<SeekBar>(R.id.edit_speed_seekBar).progress = 24
        view<SeekBar>(R.id.edit_blink_rate_seekbar).progress = 8
        view<Spinner>(R.id.edit_font_face_spinner).setSelection(0)
        controller.pause()
        assertEquals(0, app().current.speed())
        assertEquals(0, app().current.blinkRate())
        assertEquals(1, app().current.fontFace())
    }

    @Test
    fun visibilityFollowsRasterAndBlinkModes() {
        val rasterColor = view<ToggleButton>(R.id.edit_rasterize_color_check)
        val blinkColor = view<View>(R.id.edit_blink_color_button)
        val rate = view<SeekBar>(R.id.edit_blink_rate_seekbar)
        val rateLabel = view<TextView>(R.id.edit_rate_label)
        fun shown() = listOf(rasterColor, blinkColor, rate, rateLabel).map { it.visibility == View.VISIBLE }

        assertEquals(listOf(false, false, false, false), shown())
        // Any raster mode other than 0 shows the raster colour toggle. Blink mode 1 shows the rate
        // bar and its label, and blink mode 2 shows the blink colour as well.
        for ((raster, blink, expected) in listOf(
            Triple(1, 1, listOf(true, false, true, true)),
            Triple(2, 2, listOf(true, true, true, true)),
            Triple(0, 0, listOf(false, false, false, false)),
        )) {
            view<Spinner>(R.id.edit_rasterize_spinner).setSelection(raster)
            view<Spinner>(R.id.edit_blinking_spinner).setSelection(blink)
            // Spinner selection callbacks arrive through the looper, so the test idles before
            // checking.
            idle()
            assertEquals("raster $raster, blink $blink", expected, shown())
        }
    }

    @Test
    fun textColourComesFromTheBigPalette() {
        view<View>(R.id.edit_text_color_button).performClick()
        // The picker appears only after the main looper runs.
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("textColorPicker") as ColorPickerDialog
        val grid = grid(dialog)
        val palette = activity.resources.getIntArray(R.array.big_palette)
        assertEquals(palette.size, grid.childCount)
        val swatches = (0 until grid.childCount).map { grid.getChildAt(it) as TextView }
        // Only the swatch that matches the current text colour, red here, carries the check mark.
        assertEquals(listOf("✓"), swatches.filter { (it.background as ColorDrawable).color == Color.RED }.map { it.text })
        assertEquals(1, swatches.count { it.text.isNotEmpty() })

        val yellow = swatches.first { (it.background as ColorDrawable).color == Color.YELLOW }
        yellow.performClick()
        idle()
        assertEquals(Color.YELLOW, app().current.textColor)
        assertEquals(Color.YELLOW, swatchColor(R.id.edit_text_color_button))
        // Yellow text turns the label black, the contrast colour for a bright swatch.
        assertEquals(Color.BLACK, view<TextView>(R.id.edit_foreground_label).currentTextColor)
        // The tap dismissed the picker, which removed its fragment.
        assertNull(activity.supportFragmentManager.findFragmentByTag("textColorPicker"))
    }

    @Test
    fun backgroundAndBlinkColoursComeFromTheSmallPalette() {
        for ((swatch, tag) in listOf(R.id.edit_background_button to "backgroundPicker", R.id.edit_blink_color_button to "blinkColorPicker")) {
            view<View>(swatch).performClick()
            idle()
            val dialog = activity.supportFragmentManager.findFragmentByTag(tag) as ColorPickerDialog
            val grid = grid(dialog)
            assertEquals(activity.resources.getIntArray(R.array.small_palette).size, grid.childCount)
            // Swatch 4 of the small palette is green, as the checks after the loop expect.
            grid.getChildAt(4).performClick()
            idle()
            assertEquals(Color.GREEN, swatchColor(swatch))
        }
        assertEquals(Color.GREEN, app().current.backgroundColor)
        assertEquals(Color.GREEN, app().current.blinkColor())
    }

    @Test
    fun displayStartsWithACopyOfTheBannerOnlyWithText() {
        // With empty text, the display item only shows a snackbar and starts nothing.
        shadowOf(activity).clickMenuItem(R.id.action_display)
        assertEquals(activity.getString(R.string.edit_text_empty), snackbarText(activity))
        assertNull(nextStarted(activity))

        view<EditText>(R.id.edit_display_text_editor).setText("Go")
        shadowOf(activity).clickMenuItem(R.id.action_display)
        assertEquals(DisplayActivity::class.java.name, nextStarted(activity))
        assertEquals("Go", app().draft.text)
        // The draft handed to the display is a copy, not the edited banner itself.
        assertNotSame(app().current, app().draft)

        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, nextStarted(activity))
        assertFalse(app().current.text.isEmpty())
        // Opening settings leaves the draft equal to the edited banner.
        assertTrue(app().draft == app().current)
    }
}
