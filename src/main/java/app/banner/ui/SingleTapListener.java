/*
 * Reports only single-tap-up as handled, so a GestureDetector using it returns true for taps.
 */
package app.banner.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
    SingleTapListener() {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }
}
