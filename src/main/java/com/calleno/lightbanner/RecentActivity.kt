/*
 * Hosts the recent screen: a RecentListFragment of past entries, a floating button that displays
 * the selected one, a toolbar menu that adds it to favorites or edits it, and a navigation drawer
 * to the other screens. If the layout contains preview_positioner, a DisplayFragment preview is
 * added, and its container is sized from smallSize, largeSize and the draft orientation. The sizes
 * are recorded through the companion accessors by the global-layout listener registered in
 * onCreate. The recent list and the draft live in the shared application object; this screen reads
 * them and calls no load or save of its own.
 */
package com.calleno.lightbanner

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import app.banner.ui.RecentListFragment

class RecentActivity: AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned before super.onCreate; hasRecords and updatePreviewLayout dereference it with !!.
     */
    private var application: DataHolderApplication? = null
    /**
     * Stays null on layouts without preview_positioner, so updatePreviewFragment then does
     * nothing.
     */
    private var previewFragment: DisplayFragment? = null
    /**
     * Pixel sizes for the preview container, written only through the companion setters and 0
     * until then.
     */
    private var smallSize: Int = 0
    private var largeSize: Int = 0

    /**
     * Public entry point that replaces the preview with a new DisplayFragment instance and
     * reapplies its size; it does nothing unless onCreate created a preview.
     */
    fun updatePreviewFragment() {

        previewFragment?.also { current ->

            val fm = supportFragmentManager

            // Two commits, queued in order: the old fragment is removed, then the new one is
            // placed into preview_content_container.
            fm.beginTransaction()
                .remove(current)
                .commit()

            previewFragment = DisplayFragment()

            fm.beginTransaction()
                .replace(
                    R.id.preview_content_container,
                    previewFragment!!
                )
                .commit()

            // The size change applies immediately, ahead of the queued fragment transactions.
            updatePreviewLayout()
        }
    }

    /**
     * Orientation 1 puts largeSize on the height; any other value puts it on the width. Example:
     * smallSize 400 and largeSize 900 give 400 wide by 900 tall for 1, and 900 wide by 400 tall
     * otherwise.
     */
    private fun updatePreviewLayout() {

        val content = findViewById<FrameLayout>(R.id.preview_content_container)

        content?.also { view ->

            val params = view.layoutParams as FrameLayout.LayoutParams

            val draft = application!!.draft

            if (draft.getOrientation() == 1) {
                params.height = largeSize
                params.width = smallSize
            }
            else {
                params.height = smallSize
                params.width = largeSize
            }

            // Reassigning the params makes the view request layout; changing their fields alone
            // would not.
            view.layoutParams = params
        }
    }

    /**
     * Uses a type check rather than a cast. If recent_fragment is not a RecentListFragment, the
     * message falls back to fav_add_report_fail instead of throwing.
     */
    private fun getReportMessage(): Int {

        val fragment = supportFragmentManager.findFragmentById(R.id.recent_fragment)

        return if (fragment is RecentListFragment)
            // The returned Int is passed to Snackbar.make as a string resource id, so it must name
            // a string resource.
            fragment.addSelectedToFavorites()
        else
            R.string.fav_add_report_fail
    }

    /**
     * True when the recent list has entries; otherwise it shows nothing_to_display and returns
     * false, so the caller skips DisplayActivity.
     */
    private fun hasRecords(): Boolean {

        if (application!!.recent.isNotEmpty()) {
            return true
        }

        val coordinator = findViewById<View>(R.id.coordinator)
        Snackbar.make(
            coordinator,
            getString(R.string.nothing_to_display),
            Snackbar.LENGTH_LONG
        )
            .setAction("Action", null).show()

        return false
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK to the caller's intent; returns false only on
     * ActivityNotFoundException, and other exceptions still propagate.
     */
    private fun startActivitySafely(intent: Intent): Boolean {
        return try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }
        catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * The selected entry becomes the draft before DisplayActivity opens. The cast throws if
     * recent_fragment holds another type.
     */
    private fun onFabClicked(view: View) {

        // The records check comes first, so the lookup, cast and syncCurrentEntry happen only when
        // the list is non-empty.
        if (hasRecords()) {

            val fragment = supportFragmentManager.findFragmentById(R.id.recent_fragment) as RecentListFragment

            fragment.syncCurrentEntry()

            val intent = Intent(view.context, DisplayActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.
        when (item.itemId) {

            // Only display depends on the recent list; the remaining entries open their screens
            // unconditionally.
            R.id.nav_display  -> {
                if (hasRecords()) {
                    val intent = Intent(this, DisplayActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.nav_edit -> {
                val intent = Intent(this, EditActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_favorites -> {
                val intent = Intent(this, FavoritesActivity::class.java)
                startActivity(intent)
            }
            // This screen is already showing, so only the drawer closes.
            R.id.nav_recent -> { }
            R.id.nav_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_help -> {
                val intent = Intent(this, HelpActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_feedback -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/html"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "Light Banner app feedback")
                // The snackbar reflects whether a handler for the send intent was found, not
                // whether a message went out.
                val startedIntent = startActivitySafely(intent)

                val coordinator = findViewById<View>(R.id.coordinator)
                Snackbar.make(
                    coordinator,
                    getString(
                        if (startedIntent)
                            R.string.email_success_text
                        else
                            R.string.email_fail_text
                    ),
                    Snackbar.LENGTH_LONG
                )
                    .setAction("Action", null).show()
            }
        }

        // Every id reaches here, so the drawer closes and true is returned even for unlisted
        // items.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * An open drawer absorbs the first back press; only a closed drawer lets the activity finish.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate, so no later method meets a null application.
        application = this.getApplication() as DataHolderApplication

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recent)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.title_recent)
        setSupportActionBar(toolbar)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        // The listener passes the clicked view, whose context starts DisplayActivity in
        // onFabClicked.
        fab.setOnClickListener { view -> onFabClicked(view) }

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // Aligns the toolbar's drawer icon with the drawer's current state.
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        if (savedInstanceState == null) {  // Don't create a new fragment on rotate

            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.recent_fragment,
                    RecentListFragment()
                )
                .commit()
        }

        /*
         * See if we have a secondary display area for previews
         *
         */

        val target = findViewById<FrameLayout>(R.id.preview_positioner)

        // Runs only when the inflated layout contains preview_positioner. The preview fragment is
        // created on every onCreate, whether or not state was restored.
        target?.also { container ->

            /*
             * Set up a listener to get the true size of the target container once the
             * activity content layout has been completed.
             *
             */

            container.viewTreeObserver.addOnGlobalLayoutListener(
                RecentPreviewLayoutListener(container, this)
            )

            previewFragment = DisplayFragment()

            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.preview_content_container,
                    previewFragment!!
                )
                .commit()
        }
    }

    override fun onResume() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // Clears any orientation request before resuming; the recent data is not reloaded here.
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar
        menuInflater.inflate(R.menu.menu_recent, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The cast runs before the when, so every menu item, settings included, throws unless
        // recent_fragment holds a RecentListFragment.
        val fragment = supportFragmentManager.findFragmentById(R.id.recent_fragment) as RecentListFragment

        val id = item.itemId

        return when (id) {

            R.id.action_add_to_favorites -> {
                val coordinator = findViewById<View>(R.id.coordinator)
                // Shows either the fragment's own report string or fav_add_report_fail, as chosen
                // by getReportMessage.
                Snackbar.make(coordinator, getReportMessage(), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
                true
            }
            R.id.action_edit -> {
                // The selected entry is copied before EditActivity opens.
                fragment.copyCurrentEntry()
                val intent = Intent(this, EditActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Static accessors let code holding only an activity reference read and write the private
     * preview sizes and rerun updatePreviewLayout.
     */
    companion object {

        fun refreshPreviewLayout(inst: RecentActivity) {
            inst.updatePreviewLayout()
        }

        fun getSmallSize(inst: RecentActivity): Int {
            return inst.smallSize
        }
        fun setSmallSize(inst: RecentActivity, size: Int) {
            inst.smallSize = size
        }

        fun getLargeSize(inst: RecentActivity): Int {
            return inst.largeSize
        }
        fun setLargeSize(inst: RecentActivity, size: Int) {
            inst.largeSize = size
        }
    }
}
