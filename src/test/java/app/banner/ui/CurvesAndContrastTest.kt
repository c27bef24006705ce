/*
 * Samples two interpolation curves at fixed inputs and checks where the contrast helper switches
 * from white to black.
 */
package app.banner.ui

import android.animation.TimeInterpolator
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In Robolectric's sandbox, so that the Android classes these reach are never loaded outside it. */
@RunWith(RobolectricTestRunner::class)
class CurvesAndContrastTest {
    /**
     * Each point pairs an input with its expected output, is checked within 1e-5, and is labelled
     * by its input.
     */
    private fun assertCurve(curve: TimeInterpolator, vararg points: Pair<Float, Float>) =
        points.forEach { (input, output) -> assertEquals("at $input", output, curve.getInterpolation(input), 1e-5f) }

    /**
     * Between 0.3 and 0.7 the output is linear, so 0.5 maps to (0.5 - 0.3) / 0.4 = 0.5.
     */
    @Test
    fun clampedRampIsFlatOutsideThirtyToSeventyPercent() =
        assertCurve(ClampedRampInterpolator(), 0f to 0f, 0.3f to 0f, 0.5f to 0.5f, 0.7f to 1f, 0.8f to 1f)

    /**
     * The curve rises from 0.05 to 0.25, passing 0.5 at 0.15. It holds 1 at least until 0.5, then
     * falls through 0.5 at 0.85 to reach 0 by 0.95.
     */
    @Test
    fun trapezoidRisesHoldsAndFalls() = assertCurve(
        TrapezoidInterpolator(),
        0f to 0f, 0.05f to 0f, 0.15f to 0.5f, 0.25f to 1f, 0.5f to 1f, 0.85f to 0.5f, 0.95f to 0f, 1f to 0f
    )

    @Test
    fun contrastColorIsBlackFromBrightness128AndWhiteBelow() {
        val contrast = { color: Int -> ContrastColorUtil.getContrastColor(ContrastColorUtil(null), color) }
        assertEquals(Color.WHITE, contrast(Color.RED))
        // Grey 127 still gets white and grey 128 gets black, which fixes the boundary between
        // them.
        assertEquals(Color.WHITE, contrast(Color.rgb(127, 127, 127)))
        assertEquals(Color.BLACK, contrast(Color.rgb(128, 128, 128)))
        assertEquals(Color.BLACK, contrast(Color.YELLOW))
    }
}
