package com.calleno.lightbanner.color_picker

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The colour swatch of the editor: its background shows the colour, a click opens the picker.
 */
class ColorSelectWidget(context: Context, attrs: AttributeSet?) : View(context, attrs)
