/*
 * Holds an int setting that is edited in a dialog. The maximum comes from android:max and the
 * stored value from SharedPreferences, and each assignment writes through and refreshes the shown
 * preference.
 */
package com.calleno.lightbanner

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * An int preference from 0 to android:max, set in SliderPreferenceDialog with a SeekBar.
 */
class SliderPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {
    val max: Int

    var value: Int = 0
        set(newValue) {
            field = newValue
            persistInt(newValue)
            notifyChanged()
        }

    /** The value as summary text. */
    val valueText: String
        get() = value.toString()

    init {
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.max))
        // The maximum is 100 when the attribute is absent.
        max = a.getInt(0, 100)
        a.recycle()
        dialogLayoutResource = R.layout.dialog_slider
    }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any = a.getInt(index, 0)

    override fun onSetInitialValue(defaultValue: Any?) {
        // The persisted value wins over the default, and a default that is not an Int falls back
        // to 0. Assigning value here also writes the value back.
        value = getPersistedInt(defaultValue as? Int ?: 0)
    }
}
