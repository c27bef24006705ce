/*
 * Runs DisplayActivity on a banner draft with frames paused, stepping the animation clock by hand.
 * It checks what the banner text, its mask and the recent list show for each display mode, setting
 * and option. Every show call builds a fresh activity, so the view getters look up their views
 * again each time.
 */
package com.calleno.lightbanner

import android.content.pm.ActivityInfo
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.banner.ui.BannerItem
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DisplayTest {
    private lateinit var activity: DisplayActivity
    private val text get() = activity.findViewById<TextView>(R.id.banner_text_view)
    private val mask get() = activity.findViewById<View>(R.id.banner_mask_view)
    private val height get() = activity.findViewById<View>(R.id.display_fragment_container).height

    /**
     * With frames paused, animations move only when the test advances the clock.
     */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    private fun item(text: String, mode: Int, speed: Int = 0) = BannerItem().apply {
        this.text = text
        setDisplayMode(mode)
        setSpeed(speed)
    }

    private fun show(item: BannerItem) {
        // The activity displays whatever draft is set before it is built.
        app().draft = item
        activity = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        // 20 ms lets the first frame run before anything is read.
        advance(20)
    }

    private fun setting(key: String, on: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, on).commit()

    @Test
    fun displayShowsTheDraftAndRecordsItNewestFirst() {
        show(item("Older", 3))
        show(item("Hello banner", 3))
        assertEquals("Hello banner", text.text.toString())
        assertTrue(text.isShown)
        assertTrue(File(app().filesDir, "recent").length() > 0)
        // Clearing the list in memory and then reloading it shows that the newest-first order
        // comes from the saved file.
        app().recent.clear()
        app().loadRecent()
        assertEquals(listOf("Hello banner", "Older"), app().recent.map { it.text })
    }

    @Test
    fun eachModeAnimatesItsOwnProperty() {
        // Mode 0 moves x, mode 1 moves y, mode 2 fades alpha, and mode 3 holds still; the empty
        // name stands for no property.
        for ((mode, expected) in listOf(0 to "x", 1 to "y", 2 to "alpha", 3 to "")) {
            show(item("AB\nCD", mode))
            val before = listOf(text.translationX, text.translationY, text.alpha)
            advance(300)
            val after = listOf(text.translationX, text.translationY, text.alpha)
            val moved = listOf("x", "y", "alpha").filterIndexed { i, _ -> before[i] != after[i] }
            // Filtering out the empty name turns mode 3's expectation into an empty list.
            assertEquals("mode $mode", listOf(expected).filter { it.isNotEmpty() }, moved)
            activity.finish()
        }
    }

    @Test
    fun scrollDirectionFollowsTheSetting() {
        for (leftToRight in listOf(false, true)) {
            setting("scroll_left_to_right", leftToRight)
            show(item("Scrolling text", 0))
            val start = text.translationX
            advance(200)
            // Right to left starts at or past 0 and moves left, while left to right starts left of
            // 0 and moves right.
            assertEquals(leftToRight, text.translationX > start)
            assertEquals(leftToRight, start < 0)
        }
    }

    /** Where the text stands, in lines of the view height, halfway through each push, in order. */
    private fun pushedLines(down: Boolean, pushes: Int): List<Float> {
        setting("push_direction_down", down)
        show(item("A\nB\nC", 1))
        // Going down adds the text's line count in view heights, so pushing down counts back from
        // the last line.
        val offset = text.translationY + (if (down) text.lineCount else 0) * height
        val duration = 500L
        // Sampling half a push in puts every reading strictly between two whole lines.
        advance(duration / 2)
        return (0 until pushes).map {
            val line = (offset - text.translationY) / height
            advance(duration)
            line
        }
    }

    @Test
    fun pushStepsLineByLineAndWrapsInBothDirections() {
        // the text's first line is blank, so four lines: pushing up runs 0→1 … 3→4, then 0→1 again
        val up = pushedLines(down = false, pushes = 6)
        for ((i, range) in listOf(0f to 1f, 1f to 2f, 2f to 3f, 3f to 4f, 0f to 1f, 1f to 2f).withIndex())
            assertTrue("up $i: ${up[i]}", up[i] > range.first && up[i] < range.second)
        val down = pushedLines(down = true, pushes = 6)
        for ((i, range) in listOf(3f to 4f, 2f to 3f, 1f to 2f, 0f to 1f, 3f to 4f, 2f to 3f).withIndex())
            assertTrue("down $i: ${down[i]}", down[i] > range.first && down[i] < range.second)
    }

    @Test
    fun flashStepsCharacterByCharacterAndWrapsInBothDirections() {
        // There are five readings: the first, one after 750 ms, and one after each of three
        // repeats. Right to left runs A, B, C, a blank, then A. Left to right runs a blank, C, B,
        // A, then a blank.
        for ((leftToRight, expected) in listOf(false to "ABC A", true to " CBA ")) {
            setting("scroll_left_to_right", leftToRight)
            show(item("ABC", 2))
            val shown = StringBuilder(text.text)
            advance(750)
            shown.append(text.text)
            // Robolectric repeats an endless animation only once: the later repeats are called here
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.displayed_content_fragment)
            // A FadeListener on the shown fragment is called directly, so each call steps the text
            // as a repeat of the animation would.
            val fade = DisplayFragment.FadeListener(fragment as DisplayFragment)
            repeat(3) {
                fade.onAnimationRepeat(android.animation.ValueAnimator())
                shown.append(text.text)
            }
            assertEquals(expected, shown.toString())
        }
    }

    @Test
    fun blinkAnimatesTheTextColourTowardsBackgroundOrBlinkColour() {
        // Mode 1 fades the text towards the background, blue, and mode 2 fades it towards the
        // blink colour, green.
        for ((blink, target) in listOf(1 to Color.BLUE, 2 to Color.GREEN)) {
            show(item("Blink", 3).apply {
                textColor = Color.RED; backgroundColor = Color.BLUE; setBlinkColor(Color.GREEN)
                setBlinkMode(blink); setBlinkRate(8)
            })
            assertEquals(Color.RED, text.currentTextColor)
            // By 900 ms at rate 8 the text colour has reached the target exactly.
            advance(900)
            assertEquals(target, text.currentTextColor)
        }
    }

    @Test
    fun rasterLaysItsPatternTintedBlackOrWithTheBackground() {
        show(item("Raster", 3))
        // With no raster set, the mask stays hidden.
        assertEquals(View.INVISIBLE, mask.visibility)
        // First the small raster tinted black, then the big raster tinted with the background
        // colour.
        for ((raster, colour) in listOf(1 to 0, 2 to 1)) {
            show(item("Raster", 3).apply { backgroundColor = Color.BLUE; setRasterizeMode(raster); setRasterizeColor(colour) })
            val background = mask.background as BitmapDrawable
            // the small raster has a line every 4 pixels, the big one every 16
            assertEquals(raster == 1, Color.alpha(background.bitmap.getPixel(3, 0)) > 0)
            assertEquals(if (colour == 1) Color.BLUE else Color.BLACK, (background.colorFilter as BlendModeColorFilter).color)
            assertEquals(View.VISIBLE, mask.visibility)
        }
    }

    @Test
    fun recentListKeepsThirtyWithoutRepeats() {
        // Thirty entries are saved. Showing one that is already there moves it to the front
        // instead of adding a copy, so the list keeps thirty.
        repeat(30) { app().recent.add(item("Banner $it", 3)) }
        app().saveRecent()
        show(item("Banner 7", 3))
        assertEquals(30, app().recent.size)
        assertEquals("Banner 7", app().recent[0].text)
        assertEquals(1, app().recent.count { it.text == "Banner 7" })
        // A new entry drops the oldest. The list becomes New, Banner 7, Banner 0 to Banner 6, then
        // Banner 8 to Banner 28, losing Banner 29.
        show(item("New", 3))
        assertEquals(30, app().recent.size)
        assertEquals(listOf("New", "Banner 7", "Banner 0"), app().recent.take(3).map { it.text })
        assertEquals("Banner 28", app().recent.last().text)
        // An empty text is not recorded at the front.
        show(item("", 3))
        assertNotEquals("", app().recent[0].text)
    }

    @Test
    fun orientationOneAsksForPortraitElseLandscape() {
        show(item("Tall", 3).apply { setOrientation(1) })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        show(item("Wide", 3).apply { setOrientation(0) })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun longPressClosesTheDisplay() {
        show(item("Bye", 3))
        activity.findViewById<View>(R.id.displayed_content_fragment).performLongClick()
        assertTrue(activity.isFinishing)
    }
}
