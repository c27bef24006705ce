/*
 * Shapes animation progress as a trapezoid that rises from 0 to 1, holds at 1, then falls back to
 * 0.
 */
package app.banner.ui;

import android.animation.TimeInterpolator;

public final class TrapezoidInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float input) {
        // 0 - 0.05 - 0.25 - 0.75 - 0.95 - 1
        float output;
        if (input < 0.05f) {
            output = 0;
        }
        else if (input < 0.25f) {
            // A slope of 5 covers the 0.2-wide ramp, so 0.15 gives 0.5; the falling ramp mirrors
            // it, and 0.85 gives 0.5.
            output = (input - 0.05f) * 5;
        }
        else if (input < 0.75f) {
            output = 1;
        }
        else if (input < 0.95f) {
            output = 1 - (input - 0.75f) * 5;
        }
        else {
            output = 0;
        }
        return output;
    }
}
