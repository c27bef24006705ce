/*
 * Lists saved favorites in a RecyclerView and tracks the chosen row in both cursorLine and the
 * adapter's selectedPosition. Taps, restores and deletions rebuild dataHolder.draft from that row,
 * or use an empty BannerItem when no row is valid, and then ask FavoritesActivity to redraw its
 * preview. onCreateView must run first, because it sets the adapter, data holder and root view
 * that the other methods use. Deletions can be undone from a Snackbar.
 */
package app.banner.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calleno.lightbanner.DataHolderApplication
import com.calleno.lightbanner.FavoritesActivity
import com.calleno.lightbanner.R
import com.google.android.material.snackbar.Snackbar

class FavoritesFragment : Fragment() {
    private lateinit var dataHolder: DataHolderApplication
    private lateinit var adapter: BannerListAdapter
    /**
     * Index of the selected row. It is saved in onSaveInstanceState and clamped to the list size
     * before use.
     */
    private var cursorLine: Int = 0
    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dataHolder = activity?.application as DataHolderApplication
        adapter = BannerListAdapter(dataHolder.favorites)
        rootView = inflater.inflate(R.layout.layout_list_fragment, container, false)
        val layoutListView: RecyclerView = rootView.findViewById(R.id.layoutListView)
        layoutListView.adapter = adapter
        layoutListView.setHasFixedSize(true)
        layoutListView.layoutManager = LinearLayoutManager(activity)
        layoutListView.addItemDecoration(DividerItemDecoration(dataHolder, DividerItemDecoration.VERTICAL))
        layoutListView.addOnItemTouchListener(
            ItemClickTouchListener(dataHolder, object : ItemClickListener {
                override fun onItemClick(view: View, position: Int) {
                    if (view.isSelected) return
                    view.isSelected = true
                    cursorLine = position
                    adapter.selectedPosition = cursorLine
                    // Clears the highlight of the previously tapped view before the new view is
                    // stored, so only one row appears selected.
                    adapter.selectedView?.isSelected = false
                    adapter.selectedView = view
                    dataHolder.draft = BannerItem(dataHolder.favorites[adapter.selectedPosition])
                    (activity as FavoritesActivity).updatePreviewFragment()
                }
            })
        )
        if (savedInstanceState != null) {
            // Restored before the draft below is built, so after recreation the draft follows the
            // saved row, or the first row if the list has since shrunk past it.
            cursorLine = savedInstanceState.getInt("cursorLine", 0)
        }
        dataHolder.loadFavorites()
        // A saved row beyond the reloaded list falls back to the first row; for example,
        // cursorLine 5 with three favorites becomes 0.
        if (cursorLine >= dataHolder.favorites.size) cursorLine = 0
        // With no favorites the draft is an empty BannerItem, since index 0 would not exist.
        dataHolder.draft = when (dataHolder.favorites.isEmpty()) {
            true -> BannerItem()
            else -> BannerItem(dataHolder.favorites[cursorLine])
        }
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("cursorLine", cursorLine)
    }

    override fun onResume() {
        super.onResume()
        // Skips the refresh while the adapter is not yet set; otherwise it hands the adapter the
        // current favorites and reselects cursorLine.
        when (::adapter.isInitialized) {
            true -> {
                adapter.setItems(dataHolder.favorites)
                adapter.selectedPosition = cursorLine
            }
            false -> {}
        }
    }

    /**
     * Sets dataHolder.current from the selected favorite; a negative or out-of-range selection
     * leaves current unchanged.
     */
    fun copyCurrentEntry() {
        when {
            adapter.selectedPosition >= 0 -> {
                if (adapter.selectedPosition < dataHolder.favorites.size) {
                    dataHolder.current = BannerItem(dataHolder.favorites[adapter.selectedPosition])
                }
            }
        }
    }

    /**
     * Rebuilds the draft from the selected favorite, or uses an empty one when the selection is
     * negative or past the end.
     */
    fun syncCurrentEntry() {
        when {
            adapter.selectedPosition >= 0 -> {
                if (adapter.selectedPosition < dataHolder.favorites.size) {
                    dataHolder.draft = BannerItem(dataHolder.favorites[adapter.selectedPosition])
                } else {
                    dataHolder.draft = BannerItem()
                }
            }
            else -> {
                dataHolder.draft = BannerItem()
            }
        }
    }

    fun deleteCurrent() {
        when {
            adapter.selectedPosition >= 0 -> {
                if (adapter.selectedPosition < dataHolder.favorites.size) {
                    // The position and entry are kept before removal so the undo action can put
                    // the same entry back where it was.
                    val pos = adapter.selectedPosition
                    val record: BannerItem = dataHolder.favorites[pos]
                    dataHolder.favorites.removeAt(pos)
                    // The selection moves to the row above: deleting row 3 selects row 2. Deleting
                    // row 0 keeps 0, which points past the end once the list is empty and so
                    // yields an empty draft.
                    cursorLine = if (pos > 0) pos - 1 else 0
                    adapter.selectedPosition = cursorLine
                    adapter.notifyItemRemoved(pos)
                    activity?.invalidateOptionsMenu()
                    syncCurrentEntry()
                    (activity as FavoritesActivity).updatePreviewFragment()
                    Snackbar.make(rootView, R.string.favorites_deleted_msg, Snackbar.LENGTH_LONG)
                        .setAction(R.string.undo_action_msg) {
                            // Put the removed entry back at its old position
                            dataHolder.favorites.add(pos, record)
                            // The restored entry becomes the selection again, and the draft and
                            // preview follow it.
                            cursorLine = pos
                            adapter.selectedPosition = cursorLine
                            adapter.notifyItemInserted(pos)
                            activity?.invalidateOptionsMenu()
                            syncCurrentEntry()
                            (activity as FavoritesActivity).updatePreviewFragment()
                            Snackbar.make(rootView, R.string.favorites_undoed_msg, Snackbar.LENGTH_SHORT).show()
                        }
                        .show()
                }
            }
        }
    }

}
