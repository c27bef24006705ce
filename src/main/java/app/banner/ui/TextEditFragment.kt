/*
 * Lets the user edit the settings held in appState.current through a form. onResume copies the
 * stored values into the text field, spinners, toggles, seek bars and color buttons, and
 * saveSettings, which onPause also calls, reads them back using the reverse mappings. Each color
 * button opens a ColorPickerDialog whose listener writes the picked color straight into
 * appState.current and repaints that button. Spinner choices show or hide the rasterize-color
 * toggle and the blink color, rate bar and label, which onCreateView caches in fields.
 * onCreateView must run before any other member touches appState or those cached views.
 */
package app.banner.ui

import androidx.fragment.app.Fragment
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton

import com.calleno.lightbanner.DataHolderApplication
import com.calleno.lightbanner.R
import com.calleno.lightbanner.color_picker.ColorSelectWidget

import picker.ColorPickerDialog

class TextEditFragment : Fragment(), AdapterView.OnItemSelectedListener {
    companion object {
        // black or white, whichever stands out against the given color
        private fun getContrastColor(color: Int): Int {
            // Weighted sum of the 0..255 channels. Pure yellow (255,255,0) gives 76.245 + 149.685
            // = 225.93, so it gets black text, while pure blue (0,0,255) gives 29.07 and gets
            // white.
            val luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)
            // The test is strict, so a luminance of exactly 127 gets white.
            return if (luminance > 127) Color.BLACK else Color.WHITE
        }
    }

    /**
     * The color goes into app state before any view work, so it is kept even when the fragment has
     * no view and the repaint below is skipped.
     */
    private val textColorListener = OnColorPickedListener { color ->
        appState.current.textColor = color
        view?.let {
            // The button and its label are both repainted so the label keeps contrast against the
            // new color.
            it.findViewById<ColorSelectWidget>(R.id.edit_text_color_button).let { button ->
                button.setBackgroundColor(color)
                button.invalidate()
            }
            it.findViewById<TextView>(R.id.edit_foreground_label).let { label ->
                label.setTextColor(getContrastColor(color))
                label.invalidate()
            }
        }
    }

    /**
     * Same steps as textColorListener, but for the background button and its label.
     */
    private val backgroundColorListener = OnColorPickedListener { color ->
        appState.current.backgroundColor = color
        view?.let {
            it.findViewById<ColorSelectWidget>(R.id.edit_background_button).let { button ->
                button.setBackgroundColor(color)
                button.invalidate()
            }
            it.findViewById<TextView>(R.id.edit_background_label).let { label ->
                label.setTextColor(getContrastColor(color))
                label.invalidate()
            }
        }
    }

    /**
     * The blink button has no label of its own, so only the button is repainted, and the color is
     * stored through setBlinkColor.
     */
    private val blinkColorListener = OnColorPickedListener { color ->
        appState.current.setBlinkColor(color)
        view?.let {
            it.findViewById<ColorSelectWidget>(R.id.edit_blink_color_button).let { button ->
                button.setBackgroundColor(color)
                button.invalidate()
            }
        }
    }

    /**
     * Assigned in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appState: DataHolderApplication
    /**
     * Cached only for visibility changes; onResume and saveSettings still look up the same widget
     * by id for its checked state.
     */
    private lateinit var rasterizeCheck: ToggleButton
    private lateinit var blinkColorWidget: ColorSelectWidget
    private lateinit var blinkRateBar: SeekBar
    private lateinit var rateLabel: TextView

    /**
     * draft is assigned after saveSettings so it reflects the values just read from the widgets.
     */
    override fun onPause() {
        super.onPause()
        saveSettings()
        appState.draft = appState.current
    }

    override fun onResume() {
        super.onResume()
        view?.let {
            it.findViewById<EditText>(R.id.edit_display_text_editor).setText(appState.current.text)

            // set spinner selections and edit_fragment components from app state
            it.findViewById<Spinner>(R.id.edit_font_face_spinner).setSelection(appState.current.fontFace()-1)
            it.findViewById<ToggleButton>(R.id.edit_bold_check).isChecked = appState.current.isBold
            it.findViewById<ToggleButton>(R.id.edit_italic_check).isChecked = appState.current.isItalic
            it.findViewById<Spinner>(R.id.edit_mode_spinner).setSelection(appState.current.displayMode())
            it.findViewById<ColorSelectWidget>(R.id.edit_text_color_button).let { v ->
                v.setBackgroundColor(appState.current.textColor)
                // The click listeners are set again on every resume, and each call replaces the
                // previous listener.
                v.setOnClickListener { _: View -> showTextColorPicker() }
            }
            it.findViewById<TextView>(R.id.edit_foreground_label).let { v ->
                v.setTextColor(getContrastColor(appState.current.textColor))
            }

            it.findViewById<ColorSelectWidget>(R.id.edit_background_button).let { v ->
                v.setBackgroundColor(appState.current.backgroundColor)
                v.setOnClickListener { _: View -> showBackgroundPicker() }
            }
            it.findViewById<TextView>(R.id.edit_background_label).let { v ->
                v.setTextColor(getContrastColor(appState.current.backgroundColor))
            }

            it.findViewById<Spinner>(R.id.edit_rasterize_spinner).setSelection(appState.current.rasterizeMode())
            // Only the value 1 checks the toggle. Any other stored value shows unchecked, and
            // saveSettings then writes 0 back.
            val orientMode: Int = appState.current.getOrientation()
            it.findViewById<ToggleButton>(R.id.edit_orientation_check).isChecked = orientMode == 1
            // Same rule as orientation: only 1 counts as checked.
            val rasterChecked : Boolean = appState.current.rasterizeColor() == 1
            it.findViewById<ToggleButton>(R.id.edit_rasterize_color_check).isChecked = rasterChecked
            it.findViewById<SeekBar>(R.id.edit_speed_seekBar).let { bar ->
                bar.max = 24
                // Stored speed 4 shows as progress 20, and saveSettings turns 20 back into 4. Only speeds
                // 0..24 map onto the bar without clamping.
                bar.progress = 24-appState.current.speed() // the bar runs opposite to the stored speed
            }

            it.findViewById<Spinner>(R.id.edit_blinking_spinner).setSelection(appState.current.blinkMode())
            it.findViewById<ColorSelectWidget>(R.id.edit_blink_color_button).let { button ->
                button.setBackgroundColor(appState.current.blinkColor())
                button.setOnClickListener { _: View -> showBlinkColorPicker() }
            }
            // Stored rate 3 shows as progress 5, and saveSettings turns 5 back into 3. Only rates
            // 0..8 fit the bar without clamping.
            it.findViewById<SeekBar>(R.id.edit_blink_rate_seekbar).let { bar ->
                bar.max = 8
                bar.progress = 8-appState.current.blinkRate() // the bar runs opposite to the stored rate
            }

            // Applies the same visibility rules as onItemSelected, but from the stored modes, so
            // the hidden controls match the restored selections. INVISIBLE keeps the layout space
            // reserved.
            rasterizeCheck.visibility = if (appState.current.rasterizeMode() > 0) View.VISIBLE else View.INVISIBLE
            blinkColorWidget.visibility = if (appState.current.blinkMode() == 2) View.VISIBLE else View.INVISIBLE
            blinkRateBar.visibility = if (appState.current.blinkMode() > 0 ) View.VISIBLE else View.INVISIBLE
            rateLabel.visibility = if (appState.current.blinkMode() > 0) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun showBackgroundPicker() {
        // colors is null when the fragment has no activity, and it is passed to newInstance as-is.
        val colors = this.activity?.resources?.getIntArray(R.array.small_palette)
        ColorPickerDialog.newInstance(R.string.color_choose_descriptor,
            colors, appState.current.backgroundColor).let {
            it.setListener(backgroundColorListener)
            // Each picker uses its own tag, so the three dialogs are told apart in the fragment
            // manager.
            it.show(parentFragmentManager, "backgroundPicker")
        }
    }

    private fun showBlinkColorPicker() {
        val colors = this.activity?.resources?.getIntArray(R.array.small_palette)
        ColorPickerDialog.newInstance(R.string.color_choose_descriptor,
            colors, appState.current.blinkColor()).let {
            it.setListener(blinkColorListener)
            it.show(parentFragmentManager, "blinkColorPicker")
        }
    }

    private fun showTextColorPicker() {
        // The text color is chosen from big_palette, while the background and blink pickers use
        // small_palette.
        val colors = this.activity?.resources?.getIntArray(R.array.big_palette)
        ColorPickerDialog.newInstance(R.string.color_choose_descriptor,
                colors, appState.current.textColor).let {
                    it.setListener(textColorListener)
                    it.show(parentFragmentManager, "textColorPicker")
                }
    }

    /**
     * Does nothing when there is no view. Otherwise it writes every form field back into
     * appState.current, undoing the offsets and reversals that onResume applied.
     */
    fun saveSettings() {
        view?.let {
            it.findViewById<EditText>(R.id.edit_display_text_editor).let { ed ->
                    appState.current.text = ed.text.toString()
            }
            // Both toggles are read before the single call because setStyle takes the bold and
            // italic flags together.
            it.findViewById<ToggleButton>(R.id.edit_bold_check).let { tb ->
                it.findViewById<ToggleButton>(R.id.edit_italic_check).let { ti ->
                    appState.current.setStyle(tb.isChecked, ti.isChecked)
                }
            }
            // Adds back the 1 that onResume subtracts, so spinner position 0 is stored as font
            // face 1.
            appState.current.setFontFace(1 +
                    it.findViewById<Spinner>(R.id.edit_font_face_spinner).selectedItemPosition)
            appState.current.setDisplayMode(
                    it.findViewById<Spinner>(R.id.edit_mode_spinner).selectedItemPosition)
            appState.current.setRasterizeMode(
                    it.findViewById<Spinner>(R.id.edit_rasterize_spinner).selectedItemPosition)
            appState.current.setBlinkMode(
                    it.findViewById<Spinner>(R.id.edit_blinking_spinner).selectedItemPosition)

            // A checked toggle becomes 1 and an unchecked one 0, the same encoding onResume tests
            // for.
            appState.current.setOrientation(if (it.findViewById<ToggleButton>(R.id.edit_orientation_check).isChecked) 1 else 0)
            appState.current.setRasterizeColor(if (it.findViewById<ToggleButton>(R.id.edit_rasterize_color_check).isChecked) 1 else 0)
            appState.current.setSpeed(24 - it.findViewById<SeekBar>(R.id.edit_speed_seekBar).progress) // the bar runs opposite to the stored speed
            appState.current.setBlinkRate(8 - it.findViewById<SeekBar>(R.id.edit_blink_rate_seekbar).progress) // the bar runs opposite to the stored rate
        }
    }

    /**
     * Returns false when there is no view. Text made only of spaces still counts, because only the
     * length is tested.
     */
    fun hasText() : Boolean {
        return view?.let {
            val editor: EditText = it.findViewById(R.id.edit_display_text_editor)
            editor.text.isNotEmpty()
        } ?: run { false }
    }

    /**
     * All four spinners report here, but only the rasterize and blinking spinners change anything.
     * Selections in the display mode and font face spinners match no branch. The view parameter
     * hides the fragment's own view inside this method.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id:Long) {
        when (parent.id) {
            R.id.edit_rasterize_spinner -> {
                rasterizeCheck.visibility = if (pos>0) View.VISIBLE else View.INVISIBLE
            }

            R.id.edit_blinking_spinner -> {
                // Only position 2 shows the blink color button. Position 1 shows just the rate bar
                // and its label.
                blinkColorWidget.visibility = if (pos==2) View.VISIBLE else View.INVISIBLE
                blinkRateBar.visibility = if (pos>0) View.VISIBLE else View.INVISIBLE
                rateLabel.visibility = if (pos>0) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    /**
     * With no selection, the controls are hidden as they are for position 0.
     */
    override fun onNothingSelected(parent: AdapterView<*>) {
        when (parent.id) {
            R.id.edit_rasterize_spinner -> {
                rasterizeCheck.visibility = View.INVISIBLE
            }

            R.id.edit_blinking_spinner -> {
                blinkColorWidget.visibility = View.INVISIBLE
                blinkRateBar.visibility = View.INVISIBLE
                rateLabel.visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // appState is set here, before onResume, saveSettings or any color listener reads it.
        appState = activity?.application as DataHolderApplication

        // attachToRoot is false because the fragment system attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_edit, container, false)
        // Spinner positions index into these array resources, and the stored modes are those
        // positions.
        view.findViewById<Spinner>(R.id.edit_mode_spinner).let { spinner ->
            val displayAdapter = ArrayAdapter.createFromResource(view.context,
                R.array.display_mode_items,
                android.R.layout.simple_spinner_item)
            displayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = displayAdapter
            // The fragment is the listener for every spinner, and onItemSelected tells them apart
            // by parent.id.
            spinner.onItemSelectedListener = this
        }

        view.findViewById<Spinner>(R.id.edit_font_face_spinner).let { spinner ->
            val displayAdapter = ArrayAdapter.createFromResource(view.context,
                R.array.font_face_items,
                android.R.layout.simple_spinner_item)
            displayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = displayAdapter
            spinner.onItemSelectedListener = this
        }

        view.findViewById<Spinner>(R.id.edit_rasterize_spinner).let { spinner ->
            val rasterAdapter = ArrayAdapter.createFromResource(view.context,
                R.array.raster_mode_items,
                android.R.layout.simple_spinner_item)
            rasterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = rasterAdapter
            spinner.onItemSelectedListener = this
        }

        view.findViewById<Spinner>(R.id.edit_blinking_spinner).let { spinner ->
            val blinkerAdapter = ArrayAdapter.createFromResource(view.context,
                R.array.blink_mode_items,
                android.R.layout.simple_spinner_item)
            blinkerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = blinkerAdapter
            spinner.onItemSelectedListener = this
        }

        // These four views are cached so that the spinner callbacks and onResume can toggle their
        // visibility without looking them up again.
        rasterizeCheck = view.findViewById(R.id.edit_rasterize_color_check)
        blinkColorWidget = view.findViewById(R.id.edit_blink_color_button)
        blinkRateBar = view.findViewById(R.id.edit_blink_rate_seekbar)
        rateLabel = view.findViewById(R.id.edit_rate_label)
        return view
    }
}
