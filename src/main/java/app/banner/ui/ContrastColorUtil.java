package app.banner.ui;

import android.graphics.Color;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ContrastColorUtil {
    private ContrastColorUtil() {
    }

    public ContrastColorUtil(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Static entry point that forwards to the private instance method.
     */
    public final static int getContrastColor(ContrastColorUtil contrastColorUtil, int i) {
        return contrastColorUtil.computeContrastColor(i);
    }

    // Black on light colors, white on dark ones, by perceived brightness.
    private int computeContrastColor(int color) {
        int [] red = {
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        };
        // Weights add up to 1000 and the division is integer, e.g. pure red gives 76, so white
        // (-1).
        return ((red[0] * 299) + (red[1] * 587) + (red[2] * 114)) / 1000 >= 128.0d ? Color.BLACK : -1;
    }
}
