/*
 * Edits a SliderPreference with a SeekBar whose range and starting position come from the
 * preference, showing each position change as text and saving the position on confirm. seekBar and
 * valueText are lateinit, so onBindDialogView must run before currentValue is read or
 * onDialogClosed runs.
 */
package app.banner.ui

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.calleno.lightbanner.R
import com.calleno.lightbanner.SliderPreference
import androidx.preference.PreferenceDialogFragmentCompat

/**
 * A custom [PreferenceDialogFragmentCompat] meant for use by [SliderPreference].
 */
class SliderPreferenceDialog : PreferenceDialogFragmentCompat(), SeekBar.OnSeekBarChangeListener {

    private lateinit var seekBar: SeekBar
    private lateinit var valueText: TextView

    override fun onBindDialogView(v: View) {
        super.onBindDialogView(v)
        seekBar = v.findViewById(R.id.seekbar)
        valueText = v.findViewById(R.id.slider_value)
        seekBar.setOnSeekBarChangeListener(this)
        // max is set before progress because SeekBar clamps progress to its current max.
        seekBar.max = preference.max
        seekBar.progress = preference.value
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // The bar position is saved only on confirm and when preference.callChangeListener accepts
        // currentValue, the bar's position.
        if (positiveResult && preference.callChangeListener(currentValue)) {
            preference.value = seekBar.progress
        }
    }
    
    /**
     * Throws ClassCastException if this dialog is attached to any other preference type.
     */
    val preference: SliderPreference
        get() = super.getPreference() as SliderPreference

    val currentValue: Int
        get() = seekBar.progress

    override fun onProgressChanged(seek: SeekBar, newValue: Int, fromTouch: Boolean) {
        valueText.text = newValue.toString()
    }

    override fun onStartTrackingTouch(seek: SeekBar) {}

    override fun onStopTrackingTouch(seek: SeekBar) {}

    companion object {
        @JvmField
        val companion = SliderPreferenceDialogFactory(null)
    }
}
