/*
 * Shows the application's recent banners in a vertical RecyclerView and keeps the chosen row as
 * cursorLine, mirrored into adapter.selectedPosition, with a copy of that entry placed in
 * application.draft. Taps reach onItemClicked through ItemClickTouchListener, which moves the
 * highlight and asks RecentActivity to refresh its preview. The public methods act on the selected
 * row and do nothing when that position is out of range. cursorLine survives recreation through
 * the saved-state Bundle, and onResume reloads the recent list into the adapter.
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
import com.calleno.lightbanner.R
import com.calleno.lightbanner.RecentActivity

class RecentListFragment : Fragment() {

    private lateinit var application: DataHolderApplication
    private lateinit var adapter: BannerListAdapter
    /**
     * Index of the chosen row, 0 until a tap or a restored state changes it.
     */
    private var cursorLine: Int = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View {

        application = requireActivity().application as DataHolderApplication
        // Built from application.recent as it is before loadRecent runs at the end of this method;
        // onResume hands the reloaded list over with setItems.
        adapter = BannerListAdapter(application.recent)
        val view = inflater.inflate(R.layout.layout_list_fragment, container, false)

        //this creates a vertical layout Manager
        view.findViewById<RecyclerView>(R.id.layoutListView).apply {
            setAdapter(this@RecentListFragment.adapter)
            setHasFixedSize(true)
            setLayoutManager(LinearLayoutManager(activity))
            addItemDecoration(
                DividerItemDecoration(application, DividerItemDecoration.VERTICAL)
            )
            addOnItemTouchListener(
                ItemClickTouchListener(
                    application,
                    ItemClickListener { itemView, position ->
                        onItemClicked(itemView, position)
                    })
            )
        }

        // A restored cursorLine makes the draft follow the row chosen before the fragment was
        // recreated, or the first row if the list has since shrunk past it. With no recent
        // entries, a blank BannerItem is used.
        if (savedInstanceState != null) {
            cursorLine = savedInstanceState.getInt("cursorLine", 0)
        }
        application.loadRecent()
        if (cursorLine >= application.recent.size) cursorLine = 0
        application.draft =
            if (application.recent.isEmpty()) { BannerItem() } else { BannerItem(application.recent[cursorLine]) }
        return view
    }

    private fun onItemClicked(view: View, position: Int) {

        // Tapping the row that is already highlighted changes nothing and does not refresh the
        // preview.
        if (view.isSelected) {
            return
        }
        view.isSelected = true
        cursorLine = position
        adapter.selectedPosition = cursorLine
        // The new view is marked before the old one is cleared; the early return above keeps the
        // two from being the same view.
        adapter.selectedView?.isSelected = false
        adapter.selectedView = view

        application.draft = BannerItem(application.recent[adapter.selectedPosition])
        (activity as RecentActivity).updatePreviewFragment()
    }

    /**
     * Returns fav_add_report_not_selected when no valid row is selected, for example position -1
     * or a row past the end of a shrunken list, otherwise whatever addFavorite returns for that
     * entry.
     */
    fun addSelectedToFavorites(): Int {
        var messageResId: Int = R.string.fav_add_report_not_selected
        if (adapter.selectedPosition >= 0 && adapter.selectedPosition < application.recent.size) {
            messageResId = application
                .addFavorite(application.recent[adapter.selectedPosition])
        }
        return messageResId
    }

    fun syncCurrentEntry() {
        if (adapter.selectedPosition >= 0 && adapter.selectedPosition < application.recent.size) {
            application.draft = BannerItem(application.recent[adapter.selectedPosition])
        }
    }

    fun copyCurrentEntry() {
        if (adapter.selectedPosition >= 0 && adapter.selectedPosition < application.recent.size) {
            // Unlike syncCurrentEntry, this writes application.current and leaves draft untouched.
            application.current = BannerItem(application.recent[adapter.selectedPosition])
        }
    }

    override fun onResume() {
        // Recent entries reload before the adapter gets them. The adapter check covers a call that
        // arrives before onCreateView has run.
        application.loadRecent()
        super.onResume()

        if (this::adapter.isInitialized) {
            adapter.setItems(application.recent)
            adapter.selectedPosition = cursorLine
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The key must match the one read in onCreateView.
        outState.putInt("cursorLine", cursorLine)
    }
}
