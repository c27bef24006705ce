/*
 * Sizes the preview box for FavoritesActivity and RecentActivity from its container. The listener
 * waits for the first layout with a non-zero size, then unregisters itself and derives the box's
 * two sides. It passes them to the activity-specific subclass, which stores them and lays the
 * preview out again.
 */
package com.calleno.lightbanner

import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.max
import kotlin.math.min

/**
 * Reads the preview container's size once it is laid out and hands on the preview box's sides,
 * in the container's proportions, so that the box fits the container tall or wide.
 */
abstract class PreviewLayoutListener(private val container: View) : ViewTreeObserver.OnGlobalLayoutListener {
    /** Stores the box's short and long side and lays the preview out again. */
    abstract fun setSizes(small: Int, large: Int)

    override fun onGlobalLayout() {
        val width = container.width
        val height = container.height
        // A zero side means there has been no layout yet, so the listener stays registered and
        // tries again on the next pass.
        if (width == 0 || height == 0) return
        container.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val large = min(width, height)
        // For example, with 1080 by 720, large = 720 and small = 720 * 720 / 1080 = 480, which
        // gives a 720 by 480 box in the container's 3:2 shape.
        setSizes(large * large / max(width, height), large)
    }
}

class FavoritesPreviewLayoutListener(container: View, private val activity: FavoritesActivity) :
    PreviewLayoutListener(container) {
    override fun setSizes(small: Int, large: Int) {
        FavoritesActivity.setSmallSize(activity, small)
        FavoritesActivity.setLargeSize(activity, large)
        FavoritesActivity.refreshPreviewLayout(activity)
    }
}

class RecentPreviewLayoutListener(container: View, private val activity: RecentActivity) :
    PreviewLayoutListener(container) {
    override fun setSizes(small: Int, large: Int) {
        RecentActivity.setSmallSize(activity, small)
        RecentActivity.setLargeSize(activity, large)
        RecentActivity.refreshPreviewLayout(activity)
    }
}
