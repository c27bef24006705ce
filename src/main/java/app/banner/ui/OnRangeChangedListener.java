/*
 * Callback that receives a new width and height pair.
 */
package app.banner.ui;

public interface OnRangeChangedListener {
    void onRangeChanged(int width, int height);
}
