/*
 * Hosts the help screen: a HelpFragment inside a navigation-drawer layout, with drawer and toolbar
 * menus that open the other screens. Display is allowed only when the shared draft has text.
 * Favorites and recent are reached through launchActivity, which opens UpgradeActivity instead
 * unless the application's unlockCode equals the value checked there. The activity keeps no fields
 * and casts the application object again on each call.
 */
package com.calleno.lightbanner

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import app.banner.ui.HelpFragment

class HelpActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * True when the draft text is non-empty; otherwise it shows the edit_text_empty snackbar and
     * returns false, so the caller does not open DisplayActivity.
     */
    private fun hasContent(): Boolean {

        val application = getApplication() as DataHolderApplication
        val draft = application.draft

        if (draft.text.isNotEmpty()) {
            return true
        }

        val coordinator = findViewById<View>(R.id.coordinator)
        Snackbar.make(
            coordinator,
            getString(R.string.edit_text_empty),
            Snackbar.LENGTH_LONG
        )
            .setAction("Action", null).show()

        return false
    }

    /**
     * Marks the given intent with FLAG_ACTIVITY_NEW_TASK; the result is false only when no
     * activity handles it, and other exceptions are not caught.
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
     * className must be a fully qualified name. A matching unlockCode opens it directly through
     * Class.forName; any other value opens UpgradeActivity with the name in the NEEDED_ACTIVITY
     * extra. A renamed or moved class fails only at run time, through the ClassNotFoundException
     * branch, and both failures show the same launch_activity_error snackbar.
     */
    private fun launchActivity(className: String) {

        try {

            //
            // To target features, send them to the upgrade screen with the
            // actual target class provided.
            //

            val application = getApplication() as DataHolderApplication

            // The gate compares against one fixed number; any other unlockCode takes the upgrade
            // path, even for a valid class name.
            val intent =
                if (application.unlockCode == 9698)
                    Intent(this, Class.forName(className))
                else {
                    Intent(this, UpgradeActivity::class.java)
                        .apply {
                            putExtra("NEEDED_ACTIVITY", className)
                        }
                }

            startActivity(intent)
        }
        catch (e: ActivityNotFoundException) {
            val coordinator = findViewById<View>(R.id.coordinator)
            Snackbar.make(
                coordinator,
                getString(R.string.launch_activity_error),
                Snackbar.LENGTH_LONG
            )
                .setAction("Action", null).show()
        }
        catch (e: ClassNotFoundException) {
            val coordinator = findViewById<View>(R.id.coordinator)
            Snackbar.make(
                coordinator,
                getString(R.string.launch_activity_error),
                Snackbar.LENGTH_LONG
            )
                .setAction("Action", null).show()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        // Handle navigation view item clicks here.
        when (item.itemId) {

            // Display is gated on draft text, favorites and recent on launchActivity; the
            // remaining entries open directly.
            R.id.nav_display  -> {
                if (hasContent()) {
                    val intent = Intent(this, DisplayActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.nav_edit -> {
                val intent = Intent(this, EditActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_favorites -> launchActivity("com.calleno.lightbanner.FavoritesActivity")
            R.id.nav_recent -> launchActivity("com.calleno.lightbanner.RecentActivity")
            R.id.nav_settings -> {
                val intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            // This is the current screen, so nothing opens and only the drawer closes.
            R.id.nav_help -> { }
            R.id.nav_feedback -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/html"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "Light Banner app feedback")
                // The snackbar reflects only whether startActivity found a handler for the send
                // intent.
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

        // Runs for every id, so each selection closes the drawer and is reported as handled.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Back closes an open drawer first and leaves the activity only once the drawer is closed.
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
        super.onCreate(savedInstanceState)

        // activity_help must supply toolbar, drawer_layout, nav_view, help_fragment and
        // coordinator; the lookups below and every snackbar depend on them.
        setContentView(R.layout.activity_help)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // Keeps the toolbar's drawer icon consistent with the drawer's state after setup.
        toggle.syncState()

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // Nothing else is created here, since this screen has no preview area.
        if (savedInstanceState == null) {  // Don't create a new fragment on rotate

            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.help_fragment,
                    HelpFragment()
                )
                .commit()
        }
    }

    override fun onResume() {
        // Drops any fixed orientation request before resuming, so rotation follows the device
        // again.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar
        menuInflater.inflate(R.menu.menu_help, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId

        return when (id) {

            // Returns true even when hasContent blocks the launch, so the event counts as handled
            // either way.
            R.id.action_display -> {
                if (hasContent()) {
                    val intent = Intent(this, DisplayActivity::class.java)
                    startActivity(intent)
                }
                true
            }
            R.id.action_edit -> {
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
}
