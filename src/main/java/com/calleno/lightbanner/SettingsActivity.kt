/*
 * Hosts the banner preference fragment in a screen with a toolbar and a drawer, and sends drawer
 * and action-bar choices on to other screens. Display opens only when checkContentAvailable finds
 * draft text in the shared DataHolderApplication; otherwise a Snackbar on the coordinator view
 * explains why. Favorites and Recent go through launchActivityByName. It opens the class by name
 * only when the application's unlockCode matches the value SimpleBilling stores after a verified
 * purchase, and otherwise passes the name to UpgradeActivity. The feedback item sends an email
 * intent through startActivitySafely and reports the outcome in a Snackbar.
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

import app.banner.ui.BannerPreferencesFragment

/**
 * Settings activity with app banner preferences
 */
class SettingsActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Return if there's something to display and show feedback message if not
     */
    private fun checkContentAvailable(): Boolean {
        // The draft lives on the application object, so the other screens share it; empty text
        // means there is nothing to display, and the user is told so instead.
        val application = application as DataHolderApplication
        if (application.draft.text.isNotEmpty()) return true
        val view = findViewById<View>(R.id.coordinator)
        val messageText = getString(R.string.edit_text_empty)
        Snackbar.make(view, messageText, Snackbar.LENGTH_LONG).setAction("Action", null).show()
        return false
    }

    /**
     * Returns false instead of throwing when no installed app can handle the intent. addFlags
     * changes the caller's own Intent and returns that same object.
     */
    private fun startActivitySafely(intent: Intent): Boolean {
        val result = try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
        return result
    }

    /**
     * Example: with unlockCode 9698, "com.calleno.lightbanner.FavoritesActivity" is resolved by
     * Class.forName and started directly. With any other code, UpgradeActivity starts and carries
     * the name in the NEEDED_ACTIVITY extra, which it reads back later. An unknown class name and
     * an activity that cannot be resolved both end in the same launch-error Snackbar.
     */
    private fun launchActivityByName(requestedActivity: String) {
        try {
            val application = application as DataHolderApplication
            // 9698 marks the unlocked Pro version
            val intent = if (application.unlockCode == 9698) {
                Intent(this, Class.forName(requestedActivity))
            } else {
                Intent(this, UpgradeActivity::class.java).putExtra("NEEDED_ACTIVITY", requestedActivity)
            }
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            val view = findViewById<View>(R.id.coordinator)
            Snackbar.make(view, getString(R.string.launch_activity_error), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        } catch (e: ClassNotFoundException) {
            val view = findViewById<View>(R.id.coordinator)
            Snackbar.make(view, getString(R.string.launch_activity_error), Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        }
    }

    /**
     * Every branch ends by closing the drawer and returning true, which marks the tapped item as
     * selected. An item with no branch here only closes the drawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val requestedActivity: String
        val intent: Intent
        when (item.itemId) {
            R.id.nav_display -> {
                // Display is skipped when the draft is empty; checkContentAvailable has already
                // shown the reason.
                if (checkContentAvailable()) {
                    intent = Intent(this, DisplayActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.nav_edit -> {
                intent = Intent(this, EditActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_favorites -> {
                requestedActivity = "com.calleno.lightbanner.FavoritesActivity"
                launchActivityByName(requestedActivity)
            }
            R.id.nav_recent -> {
                requestedActivity = "com.calleno.lightbanner.RecentActivity"
                launchActivityByName(requestedActivity)
            }
            R.id.nav_feedback -> {
                intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/html"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "Light Banner app feedback")
                // The message tells only whether some app accepted the send intent, not whether an
                // email was actually sent.
                val resolutionStatus = startActivitySafely(intent)
                val messageText = if (resolutionStatus) getString(R.string.email_success_text)
                                   else getString(R.string.email_fail_text)
                Snackbar.make(findViewById<View>(R.id.coordinator), messageText, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
            }
            R.id.nav_help -> {
                intent = Intent(this, HelpActivity::class.java)
                startActivity(intent)
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Back first closes an open drawer, so it takes a second press to leave the activity.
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
        setContentView(R.layout.activity_settings)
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
        // syncState brings the toolbar's drawer indicator in line with the drawer's current state
        // once the listener is attached.
        toggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        // The preference fragment below is added only on first creation. After a configuration
        // change the fragment manager restores the existing one, and replacing it again would
        // throw away that restored instance.
        navigationView.setNavigationItemSelectedListener(this)

        // Show the app banner preference fragment
        if (savedInstanceState == null) supportFragmentManager
                .beginTransaction().replace(R.id.settings_fragment, BannerPreferencesFragment()).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_settings, menu)
        return true
    }

    /**
     * Display here uses the same empty-draft check as the drawer item. Ids not handled here go to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val intent: Intent
        return when (item.itemId) {
            R.id.action_display -> {
                if (checkContentAvailable()) {
                    intent = Intent(this, DisplayActivity::class.java)
                    startActivity(intent)
                }
                true
            }
            R.id.action_edit -> {
                intent = Intent(this, EditActivity::class.java)
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Clears any orientation lock, so the screen follows the device again each time this activity
     * comes to the front.
     */
    override fun onResume() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED // Switch orientation back on
        super.onResume()
    }
}
