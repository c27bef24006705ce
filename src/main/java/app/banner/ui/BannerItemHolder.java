/*
 * Keeps the text and icon views of one list row for the adapter to fill. A click on the row is
 * passed to the adapter's item click listener with the row's current adapter position.
 */
package app.banner.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calleno.lightbanner.R;

public final class BannerItemHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {
    private final TextView textView;
    private final ImageView imageView;

    final BannerListAdapter adapter;

    /**
     * The row layout must give these ids to a TextView and an ImageView.
     */
    public BannerItemHolder(BannerListAdapter adapter, View v) {
        super(v);
        this.adapter = adapter;
        this.textView = v.findViewById(R.id.listItemText);
        this.imageView = v.findViewById(R.id.listItemImage);
    }

    public final ImageView getImageView() {
        return this.imageView;
    }

    public final TextView getTextView() {
        return this.textView;
    }

    @Override
    public void onClick(View v) {
        // Read through the adapter at click time, so a listener set after this holder was created
        // is still used. With no listener set, the click is dropped.
        ItemClickListener clickListener = BannerListAdapter.getClickListener(this.adapter);
        if (clickListener != null) {
            clickListener.onItemClick(v, getAdapterPosition());
        }
    }
}
