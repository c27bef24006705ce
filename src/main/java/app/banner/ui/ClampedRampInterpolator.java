/*
 * Maps animation progress to 0 below 0.3 and to 1 above 0.7, with a straight line between. The
 * slope of 2.5 spans the 0.4-wide gap, so 0.5 gives 0.5.
 */
package app.banner.ui;

import android.animation.TimeInterpolator;

public final class ClampedRampInterpolator implements TimeInterpolator {
    @Override
    public float getInterpolation(float f) {
        float output;
        if (f < 0.3f) {
            output = 0;
        } else if (f > 0.7f) {
            output = 1;
        } else {
            output = (f - 0.3f) * 2.5f;
        }
        return output;
    }
}
