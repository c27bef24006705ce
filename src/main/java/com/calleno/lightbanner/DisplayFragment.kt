/*
 * Shows the draft banner text across the screen and keeps it animated. Whenever the ResizeLayout
 * reports a size through onRangeChanged, the fragment does five things in order: it reapplies the
 * typeface, colours and raster mask; it cancels every running animator; it sizes the TextView for
 * the new bounds; then it starts the animators for the chosen mode. The modes are static fit,
 * horizontal scroll, one line at a time pushed vertically, and one character at a time faded in.
 * Push and fade modes advance through the nested listeners, which share lineIndex and fullText
 * with the fragment. When blinking is on, the motion animator runs together with an endless colour
 * animator.
 */
package com.calleno.lightbanner

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import kotlin.math.min
import app.banner.ui.ClampedRampInterpolator
import app.banner.ui.OnRangeChangedListener
import app.banner.ui.TrapezoidInterpolator

class DisplayFragment : Fragment(), OnRangeChangedListener {

    private lateinit var app: DataHolderApplication

    /**
     * Preference value plus 10 (20 by default). Every size formula multiplies by it and then
     * divides by 20, so the default keeps the computed size unchanged and each step changes it by
     * 5 percent.
     */
    private var fontSizeScale: Int = 0
    private var scrollLeftToRight: Boolean = false
    private var pushDirectionDown: Boolean = false

    /**
     * Index of the visible line in push mode, and of the visible character of fullText in flash
     * mode.
     */
    private var lineIndex: Int = 0
    /**
     * Vertical step in pixels between pushed lines. After the push layout it equals the view
     * height.
     */
    private var lineHeight: Int = 0
    private var lineTopOffset: Int = 0

    /**
     * Flash-mode text with separators replaced by spaces and one trailing space, so it is never
     * empty.
     */
    private var fullText: String? = null

    /**
     * Calls onRangeChanged with its new size once this fragment is registered as its listener.
     */
    private var resizeLayout: ResizeLayout? = null
    private lateinit var textView: TextView
    private lateinit var maskView: FrameLayout

    private var scrollAnimator: ValueAnimator? = null
    private var lineAnimator: ValueAnimator? = null
    private var fadeAnimator: ValueAnimator? = null
    private var colorAnimator: ValueAnimator? = null
    /**
     * Runs the mode's motion animator and a colour animator together when blinkMode is not 0.
     */
    private var animatorSet: AnimatorSet? = null

    /**
     * Creates and stores, but does not start, an endless text-colour pulse. It runs from textColor
     * to backgroundColor when blinkMode is 1, and to blinkColor otherwise, then reverses back.
     */
    private fun createColorAnimator(): ValueAnimator? {
        colorAnimator = ObjectAnimator.ofInt(
            textView, "textColor",
            app.draft.textColor,
            if (app.draft.blinkMode() == 1) app.draft.backgroundColor else app.draft.blinkColor()
        )
        // For example, blinkRate 4 gives 4*100+100 = 500 ms per half cycle.
        colorAnimator?.duration = (app.draft.blinkRate() * 100 + 100).toLong()
        colorAnimator?.repeatMode = ValueAnimator.REVERSE
        colorAnimator?.interpolator = ClampedRampInterpolator()
        // ArgbEvaluator blends each colour channel. Plain int interpolation of packed colours
        // would pass through unrelated hues.
        colorAnimator?.setEvaluator(ArgbEvaluator())
        colorAnimator?.repeatCount = ValueAnimator.INFINITE
        return colorAnimator
    }

    /**
     * Stops and drops every animator so a new layout starts from a clean state. The line, fade and
     * set animators have their listeners removed first, because end() reports onAnimationEnd.
     * LinePushListener would then call animateNextLine and start a fresh animator.
     */
    private fun cancelAnimations() {
        scrollAnimator?.let {
            it.end()
            it.cancel()
            scrollAnimator = null
        }
        lineAnimator?.let {
            it.removeAllListeners()
            it.end()
            it.cancel()
            lineAnimator = null
        }
        fadeAnimator?.let {
            it.removeAllListeners()
            it.end()
            it.cancel()
            fadeAnimator = null
        }
        colorAnimator?.let {
            it.end()
            it.cancel()
            colorAnimator = null
        }
        animatorSet?.let {
            it.removeAllListeners()
            it.end()
            it.cancel()
            animatorSet = null
        }
    }

    /**
     * Animates one push step and moves lineIndex to the next line. LinePushListener calls it again
     * when the step ends, so the pushes chain until cancelAnimations removes that listener.
     */
    private fun animateNextLine() {
        if (pushDirectionDown) {
            // Down: moves the text from showing line lineIndex+1 to showing line lineIndex, so the
            // earlier line comes in from above.
            lineAnimator = ObjectAnimator.ofFloat(
                textView,
                View.TRANSLATION_Y,
                (lineTopOffset - (1 + lineIndex) * lineHeight).toFloat(),
                (lineTopOffset - lineIndex * lineHeight).toFloat()
            )
            lineIndex--
            if (lineIndex < 0) {
                // Going below 0 wraps to the last line, so the cycle restarts from the bottom.
                lineIndex = textView.lineCount - 1
            }
        } else {
            // Up: starts with line lineIndex centred and ends with line lineIndex+1 centred. With
            // height 500 and lineTopOffset 200, index 0 runs from 200 to -300.
            lineAnimator = ObjectAnimator.ofFloat(
                textView,
                View.TRANSLATION_Y,
                (lineTopOffset - lineIndex * lineHeight).toFloat(),
                (lineTopOffset - (++lineIndex) * lineHeight).toFloat()
            )
            if (lineIndex >= textView.lineCount) {
                lineIndex = 0
            }
        }
        lineAnimator?.startDelay = 0L
        // For example, speed 5 gives 500+80*5 = 900 ms per push.
        lineAnimator?.duration = (500 + 80 * app.draft.speed()).toLong()
        lineAnimator?.repeatCount = 0
        lineAnimator?.addListener(LinePushListener(this))
        if (app.draft.blinkMode() != 0) {
            animatorSet = AnimatorSet()
            // A new set and colour animator are built for each push, because each step uses its
            // own lineAnimator.
            animatorSet?.play(lineAnimator)?.with(createColorAnimator())
            animatorSet?.start()
        } else {
            lineAnimator?.start()
        }
    }

    /**
     * Rebuilds the whole display for the given size. Padding is subtracted for fitting, and in
     * push and flash modes it is added back to widen the text view beyond the bounds.
     */
    override fun onRangeChanged(width: Int, height: Int) {

        val padding = resources.getDimensionPixelSize(R.dimen.generic_padding)

        textView.typeface = app.draft.typeface()
        textView.setTextColor(app.draft.textColor)
        resizeLayout!!.setBackgroundColor(app.draft.backgroundColor)
        // The raster tint is the background colour when rasterizeColor is 1, and black otherwise.
        val maskColor = if (app.draft.rasterizeColor() == 1) app.draft.backgroundColor else Color.BLACK
        when (app.draft.rasterizeMode()) {
            0 -> maskView.visibility = View.INVISIBLE
            1 -> {
                maskView.setBackgroundResource(R.drawable.small_raster)
                // SRC_ATOP keeps the raster drawable's alpha pattern and paints it entirely in
                // maskColor.
                maskView.background.colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(maskColor, BlendModeCompat.SRC_ATOP)
            }
            2 -> {
                maskView.setBackgroundResource(R.drawable.big_raster)
                maskView.background.colorFilter =
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(maskColor, BlendModeCompat.SRC_ATOP)
            }
            else -> {
                maskView.visibility = View.INVISIBLE
            }
        }

        // Cancels only after the colours and mask are set, and before any new animator is created,
        // so none of the old animators survive a resize.
        cancelAnimations()

        when (app.draft.displayMode()) {

            // Static fit mode. This branch has the same sizing as the fallback branch.
            3 -> {

                textView.text = app.draft.text
                // Measuring at a known 256 px lets the ratio below be scaled straight back to a
                // pixel size.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 256f)
                textView.measure(0, 0)

                // These are percentage ratios of available space to measured text. A zero
                // measurement leaves the unscaled value in place.
                var sizeByWidth = (width - 2 * padding) * 100
                val textWidth = textView.measuredWidth
                if (textWidth > 0)
                    sizeByWidth /= textWidth
                var sizeByHeight = (height - 2 * padding) * 100
                val textHeight = textView.measuredHeight
                if (textHeight > 0)
                    sizeByHeight /= textHeight
                // Shifting left by 8 multiplies by 256, the measuring size. For example, width
                // 1000, height 500 and padding 20, with the text measured at 480 x 300, give
                // ratios 200 and 153. The smaller, 153, gives 39168/100*20 = 7820, and 7820/20 =
                // 391 px.
                val newSizePercent = (min(sizeByWidth, sizeByHeight)).shl(8) / 100 * fontSizeScale

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (newSizePercent / 20).toFloat())
                textView.measure(0, 0)

                with(textView.layoutParams as FrameLayout.LayoutParams) {
                    this.width = width
                    this.height = height
                    this.gravity = Gravity.CENTER
                    textView.layoutParams = this
                }

                // Static text only blinks, so the colour animator runs on its own.
                if (app.draft.blinkMode() != 0) {
                    colorAnimator = createColorAnimator()
                    colorAnimator?.start()
                }
            }

            // Flash mode: shows one character of the text at a time.
            2 -> {

                val strippedWhitespace = app.draft.text.trim()
                val lineSeparator = System.getProperty("line.separator")!!
                val separatorReplaced = strippedWhitespace
                    .replace(Regex(lineSeparator), " ")
                fullText = "$separatorReplaced "
                // Measuring a single "M" gives one character's width for sizing.
                textView.text = "M"
                textView.measure(0, 0)

                val pixelWidth = width * 85
                val subWidth = textView.measuredWidth - textView.paddingLeft - textView.paddingRight
                // The 85 scales toward 85 percent of the width. For example, width 1000 and "M" 50
                // px wide give 85000/50 = 1700. At textSize 40 that makes textSizeByWidth 68000.
                val textWidth = if (subWidth > 0) pixelWidth / subWidth else pixelWidth
                val textSizeByWidth = textWidth * textView.textSize.toInt()
                val pixelHeight = (height - 2 * padding) * 85
                // The width candidate is compared with 85 percent of the padded height, and the
                // smaller wins. With height 500 and padding 20, 68000 loses to 39100, which yields
                // 391 px at the default scale.
                val pixelSize = if (textSizeByWidth > pixelHeight) pixelHeight else textSizeByWidth

                val newSize = pixelSize / 100 * fontSizeScale
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (newSize / (20 * textView.lineCount)).toFloat())
                textView.measure(0, 0)

                with(textView.layoutParams as FrameLayout.LayoutParams) {
                    this.width = width + 2 * padding
                    this.height = height + 2 * padding
                    this.gravity = Gravity.CENTER
                    textView.layoutParams = this
                }

                // Starts at the last character when scrolling left to right and at the first
                // otherwise. fullText is at least one space, so the substring is always valid.
                lineIndex = if (scrollLeftToRight) fullText!!.length - 1 else 0
                textView.text = fullText!!.substring(lineIndex, lineIndex + 1)

                // Each repeat fades the character in from transparent. FadeListener swaps in the
                // next character at every restart.
                fadeAnimator = ObjectAnimator.ofFloat(textView, View.ALPHA, 0.0f, 1.0f).apply {
                    duration = (500 + 50 * app.draft.speed()).toLong()
                    repeatCount = ObjectAnimator.INFINITE
                    repeatMode = ObjectAnimator.RESTART
                    interpolator = TrapezoidInterpolator()
                    addListener(FadeListener(this@DisplayFragment))
                }

                if (app.draft.blinkMode() != 0) {
                    animatorSet = AnimatorSet().also {
                        it.play(fadeAnimator).with(createColorAnimator())
                        it.start()
                    }
                } else
                    fadeAnimator?.start()
            }

            // Scroll mode: one line of text moves horizontally across the view.
            0 -> {

                val strippedWhitespace = app.draft.text.trim()
                val lineSeparator = System.getProperty("line.separator")!!
                val separatorReplaced = strippedWhitespace
                    .replace(Regex(lineSeparator), " ")
                val pixelHeight = (height - 2 * padding) * 85
                textView.text = separatorReplaced

                // Height-only sizing: for example, (500-40)*85 = 39100, then /100*20 = 7820, and
                // /20 gives 391 px.
                var newSize = pixelHeight / 100 * fontSizeScale
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (newSize / 20).toFloat())
                textView.measure(0, 0)

                val textWidth = textView.measuredWidth
                val textHeight = textView.measuredHeight

                // Text width as a percentage of view width. A zero width is replaced by 1 to avoid
                // dividing by zero.
                val widthRatio = 100 * textWidth / if (width != 0) width else 1
                // Texts shorter than the view still take one full overallDelay per pass, so short
                // texts do not race across.
                val widthRatioLimited = if (widthRatio < 100) 100 else widthRatio
                val overallDelay = 500 + 100 * app.draft.speed()
                // For example, text 2500 px wide in a 1000 px view gives 250. At speed 5 that is
                // 250*1000/100 = 2500 ms per pass.
                val overallDuration = widthRatioLimited * overallDelay
                val verticalOffset = (height - textHeight) / 2

                if (scrollLeftToRight) {
                    // Starts fully hidden on the left and ends past the padded right edge. The
                    // else branch mirrors this.
                    scrollAnimator = ObjectAnimator.ofFloat(
                        textView,
                        View.TRANSLATION_X,
                        -textWidth.toFloat(),
                        (width + 2 * padding).toFloat()
                    )
                } else {
                    scrollAnimator = ObjectAnimator.ofFloat(
                        textView,
                        View.TRANSLATION_X,
                        (width + 2 * padding).toFloat(),
                        -textWidth.toFloat()
                    )
                }
                textView.y = verticalOffset.toFloat()
                scrollAnimator!!.repeatCount = ObjectAnimator.INFINITE
                // LinearInterpolator keeps the scroll speed constant across each pass.
                scrollAnimator!!.interpolator = LinearInterpolator()
                scrollAnimator!!.duration = (overallDuration / 100).toLong()

                // Fresh params sized to the measured text replace any gravity set by another mode.
                textView.layoutParams = FrameLayout.LayoutParams(textWidth, textHeight)

                if (app.draft.blinkMode() != 0) {
                    animatorSet = AnimatorSet()
                    animatorSet?.play(scrollAnimator)?.with(createColorAnimator())
                    animatorSet?.start()
                } else
                    scrollAnimator?.start()
            }

            // Push mode: one line of text is visible at a time, with lines replacing each other
            // vertically.
            1 -> {

                textView.text = String.format("%s%s", System.getProperty("line.separator"), app.draft.text)
                textView.measure(0, 0)

                val pixelWidth = width * 85
                val subWidth = textView.measuredWidth - textView.paddingLeft - textView.paddingRight
                val textWidth = if (subWidth > 0) pixelWidth / subWidth else pixelWidth
                val textSizeByWidth = textWidth * textView.textSize.toInt()
                val pixelHeight = (height - 2 * padding) * 85
                val pixelSize = if (textSizeByWidth > pixelHeight) pixelHeight else textSizeByWidth

                val newSize = pixelSize / 100 * fontSizeScale
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (newSize / 20).toFloat())
                textView.measure(0, 0)

                // height of a single line, used to center one line in the view
                lineHeight = textView.measuredHeight / textView.lineCount
                lineTopOffset = (height - lineHeight) / 2
                // space the lines so that only one line is visible at a time
                textView.setLineSpacing((height - lineHeight).toFloat(), 1.0f)
                textView.measure(0, 0)
                val totalHeight = textView.measuredHeight
                lineHeight = height

                with(textView.layoutParams as FrameLayout.LayoutParams) {
                    this.width = width + 2 * padding
                    this.height = totalHeight
                    // Only horizontal centring: the text stays top-aligned, so the translationY
                    // values in animateNextLine count from the top.
                    this.gravity = Gravity.CENTER_HORIZONTAL
                    textView.layoutParams = this
                }

                lineIndex = if (pushDirectionDown) textView.lineCount - 1 else 0
                animateNextLine()
            }

            else -> {

                textView.text = app.draft.text
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 256f)
                textView.measure(0, 0)

                var sizeByWidth = (width - 2 * padding) * 100
                val textWidth = textView.measuredWidth
                if (textWidth > 0)
                    sizeByWidth /= textWidth
                var sizeByHeight = (height - 2 * padding) * 100
                val textHeight = textView.measuredHeight
                if (textHeight > 0)
                    sizeByHeight /= textHeight
                val newSizePercent = (min(sizeByWidth, sizeByHeight)).shl(8) / 100 * fontSizeScale

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (newSizePercent / 20).toFloat())
                textView.measure(0, 0)

                with(textView.layoutParams as FrameLayout.LayoutParams) {
                    this.width = width
                    this.height = height
                    this.gravity = Gravity.CENTER
                    textView.layoutParams = this
                }

                if (app.draft.blinkMode() != 0) {
                    colorAnimator = createColorAnimator()
                    colorAnimator?.start()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Preferences are read here, so a change only takes effect when the view is created again.
        app = activity?.application as DataHolderApplication
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        fontSizeScale = prefs.getInt("font_size_multiplier", 10) + 10
        scrollLeftToRight = prefs.getBoolean("scroll_left_to_right", false)
        pushDirectionDown = prefs.getBoolean("push_direction_down", false)

        return inflater.inflate(R.layout.fragment_display, container, false).apply {

            resizeLayout = findViewById(R.id.display_fragment_container)
            // From here on, each size report from this layout rebuilds the display through
            // onRangeChanged.
            resizeLayout?.setSizeChangeListener(this@DisplayFragment)

            textView = findViewById(R.id.banner_text_view)
            maskView = findViewById(R.id.banner_mask_view)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the endless and self-restarting animators once the view they animate is gone.
        cancelAnimations()
    }

    /** Push mode: when one line's animation ends, the next line is pushed in. */
    class LinePushListener(private val fragment: DisplayFragment) : AnimatorListenerAdapter() {
        /**
         * This is the only link in the push chain, so removing this listener in cancelAnimations
         * ends it.
         */
        override fun onAnimationEnd(animation: Animator) {
            fragment.animateNextLine()
        }
    }

    /**
     * Flash mode: each repeat of the fade shows the next character of fullText, the one before it
     * when scrolling left to right, wrapping round at either end.
     */
    class FadeListener(private val fragment: DisplayFragment) : AnimatorListenerAdapter() {
        override fun onAnimationRepeat(animation: Animator) {
            with(fragment) {
                val text = fullText ?: return
                // Adding length-1 modulo the length steps back one place without going negative.
                // For "HI " (length 3), forward goes 0,1,2,0 and backward goes 2,1,0,2.
                lineIndex = (lineIndex + (if (scrollLeftToRight) text.length - 1 else 1)) % text.length
                textView.text = text.substring(lineIndex, lineIndex + 1)
            }
        }
    }
}
