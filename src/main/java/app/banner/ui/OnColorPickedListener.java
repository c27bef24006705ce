/*
 * Callback that receives one chosen color as an int.
 */
package app.banner.ui;

public interface OnColorPickedListener {
    void onColorPicked(int color);
}
