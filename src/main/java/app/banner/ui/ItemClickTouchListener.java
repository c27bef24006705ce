/*
 * Turns single taps on RecyclerView children into ItemClickListener calls. It watches touches
 * without consuming them, so scrolling and clicks on child views still work.
 */
package app.banner.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemClickTouchListener implements RecyclerView.OnItemTouchListener {
    private final ItemClickListener listener;

    private final GestureDetector gestureDetector;

    public ItemClickTouchListener(Context context, ItemClickListener itemClickListener) {
        this.listener = itemClickListener;
        this.gestureDetector = new GestureDetector(context, new SingleTapListener());
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // The detector sees an event only when it lands on a child and a listener exists. It
        // returns true on the up event of a single tap, which triggers the call.
        if (view != null && this.listener != null && this.gestureDetector.onTouchEvent(e)) {
            this.listener.onItemClick(view, recyclerView.getChildAdapterPosition(view));
        }
        // Always false, so RecyclerView never routes events to onTouchEvent and every touch still
        // reaches the children.
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
