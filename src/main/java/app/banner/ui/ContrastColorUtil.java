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
    public final static int getContrastColor(ContrastColorUtil contrastColorUtil, int color) {
        return contrastColorUtil.computeContrastColor(color);
    }

    // Black on light colors, white on dark ones, by perceived brightness.
    private int computeContrastColor(int color) {
        int[] rgb = {
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        };
        // Weights add up to 1000 and the division is integer, e.g. pure red gives 76, so white.
        return ((rgb[0] * 299) + (rgb[1] * 587) + (rgb[2] * 114)) / 1000 >= 128.0d ? Color.BLACK : Color.WHITE;
    }
}
