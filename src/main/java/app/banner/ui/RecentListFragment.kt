package app.banner.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.r_2
import com.calleno.lightbanner.DataHolderApplication
import com.calleno.lightbanner.R
import com.calleno.lightbanner.RecentActivity

/**
 * Keeps one row of the recent list selected and copies it into the application's draft for the
 * preview.
 */
class RecentListFragment : androidx.fragment.app.i0_2() {

    private lateinit var application: DataHolderApplication
    private lateinit var adapter: BannerListAdapter
    private var cursorLine: Int = 0

    override fun w0(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
            : View {

        application = r1().application as DataHolderApplication
        adapter = BannerListAdapter(application.recent)
        val view = inflater.inflate(R.layout.layout_list_fragment, container, false)

        //this creates a vertical layout Manager
        view.findViewById<View>(R.id.layoutListView) as RecyclerView
        (view.findViewById<View>(R.id.layoutListView) as RecyclerView).apply {
            setAdapter(this@RecentListFragment.adapter)
            setHasFixedSize(true)
            setLayoutManager(LinearLayoutManager(p()))
            h(
                r_2(application, 1)
            )
            j(
                ItemClickTouchListener(
                    application,
                    ItemClickListener { itemView, position ->
                        onItemClicked(itemView, position)
                    })
            )
        }

        // A restored cursorLine makes the draft follow the row chosen before the fragment was
        // recreated. With no recent entries, a blank BannerItem is used.
        if (savedInstanceState != null) {
            cursorLine = savedInstanceState.getInt("cursorLine", 0)
        }
        application.draft =
            if (application.recent.isEmpty()) { BannerItem() } else { BannerItem(application.recent[cursorLine]) }
        return view
    }

    private fun onItemClicked(view: View, position: Int) {

        // Clicking the row that is already selected changes nothing and does not refresh the
        // preview.
        if (view.isSelected) {
            return
        }
        view.isSelected = true
        cursorLine = position
        adapter.selectedPosition = cursorLine
        // The old view is cleared before the reference is replaced. Clearing after the swap would
        // deselect the view just clicked.
        adapter.selectedView?.isSelected = false
        adapter.selectedView = view

        application.draft = BannerItem(application.recent[adapter.selectedPosition])
        (p() as RecentActivity).updatePreviewFragment()
    }

    fun getSelectionMessageRes(): Int {
        var messageResId: Int = R.string.fav_add_report_not_selected
        // A negative or out-of-range selection, such as nothing selected, gives the "not selected"
        // message.
        if (adapter.selectedPosition >= 0 && adapter.selectedPosition < application.recent.size) {
            messageResId = application
                .addFavorite(application.recent[adapter.selectedPosition])
        }
        return messageResId
    }

    fun addSelectedToFavorites() {
        if (adapter.selectedPosition >= 0 && adapter.selectedPosition < application.recent.size) {
            application.draft = BannerItem(application.recent[adapter.selectedPosition])
        }
    }

    fun updateSelectedEntry() {
        if (adapter.selectedPosition >= 0 && adapter.selectedPosition < application.recent.size) {
            application.current = BannerItem(application.recent[adapter.selectedPosition])
        }
    }

    override fun N0() {
        // Recent entries reload before the adapter gets them. The adapter check covers a call that
        // arrives before w0 has run.
        application.loadRecent()
        super.N0()

        if (this::adapter.isInitialized) {
            adapter.items = application.recent
            adapter.selectedPosition = cursorLine
        }
    }

    override fun O0(outState: Bundle) {
        super.O0(outState)

        outState.putInt("cursorLine", cursorLine)
    }
}
