/*
 * Forwards every size change of the layout to one registered listener, which receives only the new
 * width and height.
 */
package com.calleno.lightbanner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import app.banner.ui.OnRangeChangedListener

/**
 * A FrameLayout that reports each change of its size as onRangeChanged(width, height).
 */
class ResizeLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Null until it is set, and only the latest listener is kept; size changes before that are not
     * reported.
     */
    private var sizeChangeListener: OnRangeChangedListener? = null

    fun setSizeChangeListener(listener: OnRangeChangedListener) {
        sizeChangeListener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        sizeChangeListener?.onRangeChanged(w, h)
    }
}
