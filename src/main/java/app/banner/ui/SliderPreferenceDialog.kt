package app.banner.ui

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.calleno.lightbanner.R
import com.calleno.lightbanner.SliderPreference
import x0.m_2

/**
 * A custom [m_2] meant for use by [SliderPreference].
 */
class SliderPreferenceDialog : m_2(), SeekBar.OnSeekBarChangeListener {

    private lateinit var seekBar: SeekBar
    private lateinit var valueText: TextView

    override fun Y1(v: View) {
        super.Y1(v)
        seekBar = v.findViewById<View>(R.id.seekbar) as SeekBar
        // The bar's range and start position come from the preference before any input.
        seekBar.max = preference.H0()
        seekBar.progress = preference.I0()
    }

    override fun a2(positiveResult: Boolean) {
        // The bar position is saved only on confirm and when preference.b accepts currentValue,
        // the stored value rather than the bar's.
        if (positiveResult && preference.b(currentValue)) {
            preference.K0(seekBar.progress)
        }
    }
    
    val preference: SliderPreference
        get() = super.W1() as SliderPreference

    val currentValue: Int
        get() = preference.I0()

    override fun onProgressChanged(seek: SeekBar, newValue: Int, fromTouch: Boolean) {
        // Runs on every change, programmatic or touch, since fromTouch is ignored.
        valueText.text = preference.J0()
    }

    override fun onStartTrackingTouch(seek: SeekBar) {}

    override fun onStopTrackingTouch(seek: SeekBar) {}

    companion object
}
