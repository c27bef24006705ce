/*
 * Feeds a list of banner items to a RecyclerView, one row per item: the display icon, tinted with
 * the item's text color over its background color, beside its text. It also tracks one selected
 * position. Binding marks that row's view as selected and remembers it, and clears the selection
 * on every other bound row. The position and view can be read and set from outside, but setting
 * them does not rebind any row, so the highlight changes only when rows are bound again.
 */
package app.banner.ui;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.calleno.lightbanner.R;

import java.util.List;

public final class BannerListAdapter extends RecyclerView.Adapter<BannerItemHolder> {
    private ItemClickListener clickListener;
    private List<? extends BannerItem> items;
    /**
     * Starts at 0, so the first row shows as selected until this is changed.
     */
    private int selectedPosition;
    private View selectedView;

    public BannerListAdapter(List<? extends BannerItem> mItems) {
        this.items = mItems;
    }

    // Lets the view holders read the private click listener.
    public static final ItemClickListener getClickListener(BannerListAdapter adapter) {
        return adapter.clickListener;
    }

    public final int getSelectedPosition() {
        return this.selectedPosition;
    }

    public final View getSelectedView() {
        return this.selectedView;
    }

    @Override
    public void onBindViewHolder(BannerItemHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(BannerItemHolder holder, int position) {
        holder.getImageView().setImageResource(this.items.get(position).getDisplayIconRes());
        holder.getImageView().setBackgroundColor(this.items.get(position).backgroundColor);
        // MULTIPLY combines the icon's pixels with the text color, which tints the icon in that
        // color.
        holder.getImageView().setColorFilter(this.items.get(position).textColor, PorterDuff.Mode.MULTIPLY);
        holder.getTextView().setText(this.items.get(position).text);
        if (position == this.selectedPosition) {
            if (!holder.itemView.isSelected()) {
                holder.itemView.setSelected(true);
            }
            this.selectedView = holder.itemView;
            return;
        }
        // Needed because rows are recycled: a view that earlier showed the selected item would
        // otherwise keep its highlight.
        holder.itemView.setSelected(false);
    }

    @Override
    public BannerItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_list_item, parent, false);
        return new BannerItemHolder(this, v);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void setItems(List<? extends BannerItem> objects) {
        // selectedPosition is kept, so if it lies past the end of the new list, no row shows as
        // selected.
        this.items = objects;
        notifyDataSetChanged();
    }

    public final void setSelectedView(View view) {
        this.selectedView = view;
    }

    public final void setSelectedPosition(int i) {
        this.selectedPosition = i;
    }
}
