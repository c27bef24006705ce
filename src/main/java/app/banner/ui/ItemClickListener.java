/*
 * Callback for a tapped list row, given the row's view and its adapter position.
 */
package app.banner.ui;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position);
}
