package com.calleno.lightbanner

import android.view.View
import android.view.ViewTreeObserver
import kotlin.math.max
import kotlin.math.min

/**
 * Reads the preview container's size once it is laid out and sizes FavoritesActivity's preview box
 * to the container's proportions, so that it fits the container tall or wide.
 */
class FavoritesPreviewLayoutListener(private val container: View, private val activity: FavoritesActivity) :
    ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val width = container.width
        val height = container.height
        if (width == 0 || height == 0) return
        container.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val large = min(width, height)
        FavoritesActivity.setLargeSize(activity, large)
        FavoritesActivity.setSmallSize(activity, large * large / max(width, height))
        FavoritesActivity.refreshPreviewLayout(activity)
    }
}
