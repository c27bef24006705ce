/*
 * Hosts the banner text editor and routes the toolbar menu and the navigation drawer to the other
 * screens. onCreate builds the toolbar, the drawer toggle and the edit fragment. onResume looks
 * the fragment up again, and the menu and drawer handlers rely on that reference through non-null
 * assertions. Showing a banner saves the fragment's settings, copies the application's current
 * banner into draft, and starts DisplayActivity, which reads draft. Adding favorites and opening
 * the recent and favorites screens depend on the application's unlockCode; otherwise
 * UpgradeActivity is started with the wanted screen's name in the NEEDED_ACTIVITY extra.
 */
package com.calleno.lightbanner

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import app.banner.ui.BannerItem
import app.banner.ui.TextEditFragment
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity

class EditActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private var dataHolder: DataHolderApplication? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataHolder = application as DataHolderApplication
        setContentView(R.layout.activity_edit)
        val edtToolbar = findViewById<Toolbar>(R.id.toolbar)
        edtToolbar.setTitle(R.string.title_edit)
        setSupportActionBar(edtToolbar)

        val edtDrawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val edtToggle = ActionBarDrawerToggle(
            this, edtDrawer, edtToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        edtDrawer.addDrawerListener(edtToggle)
        edtToggle.syncState()

        // This activity is the listener, so drawer selections arrive in onNavigationItemSelected.
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // first creation, attach the edit fragment
        if (savedInstanceState == null) {
            // Only on first creation: after a recreation, the fragment manager restores the
            // fragment itself, and replacing it here would swap out that restored instance.
            supportFragmentManager.beginTransaction().replace(R.id.edit_fragment, TextEditFragment()).commit()
        }
    }

    private var fragment: TextEditFragment? = null
    /**
     * The fragment is looked up here because the transaction committed in onCreate has run by this
     * point. The cast fails if the container holds anything else.
     */
    override fun onResume() {
        // get link to EditFragment
        fragment = supportFragmentManager.findFragmentById(R.id.edit_fragment) as TextEditFragment
        // let the screen rotate freely again
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        super.onResume()
    }

    /**
     * Every drawer item, and any unmatched id, ends by closing the drawer and returning true, so
     * the selection is always reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val intent: Intent
        when (item.itemId) {
            R.id.nav_help -> {
                intent = Intent(this, HelpActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_display -> {
                // Empty text shows a snackbar and starts nothing. Otherwise saveSettings runs
                // first, and then draft gets a new BannerItem built from current, so
                // DisplayActivity reads the banner as it stood at this moment.
                if (checkTextNotEmpty()) {
                    fragment!!.saveSettings()
                    dataHolder?.draft = BannerItem(dataHolder!!.current)
                    intent = Intent(this, DisplayActivity::class.java)
                    startActivity(intent)
                }
            }
            R.id.nav_recent -> {
                launchActivityByName("com.calleno.lightbanner.RecentActivity")
            }
            R.id.nav_favorites -> {
                launchActivityByName("com.calleno.lightbanner.FavoritesActivity")
            }
            R.id.nav_settings -> {
                intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
            // Sends an ACTION_SEND email intent. The snackbar reports whether any app accepted it,
            // based on startIntentSafely's result.
            R.id.nav_feedback -> {
                val activityText: String
                intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/html"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "Light Banner app feedback")
                if (startIntentSafely(intent)) {
                    activityText = getString(R.string.email_success_text)
                } else {
                    activityText = getString(R.string.email_fail_text)
                }
                val snackBar = Snackbar.make(findViewById(R.id.coordinator), activityText, Snackbar.LENGTH_LONG).setAction(
                        "Action",
                        null
                )
                snackBar.show()
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    override fun onBackPressed() {
        val edtDrawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (edtDrawer.isDrawerOpen(GravityCompat.START)) {
            edtDrawer.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_edit, menu)
        return true
    }

    /**
     * Ids not handled here fall through to the superclass. Every handled id returns true, even
     * when it only shows a snackbar or redirects.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        var intent: Intent
        when (id) {
            R.id.action_settings -> {
                // Start settings activity
                intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
                return true
            }
            R.id.action_display -> {
                if (checkTextNotEmpty()) {
                    fragment!!.saveSettings()
                    dataHolder?.draft = BannerItem(dataHolder!!.current)
                    intent = Intent(this, DisplayActivity::class.java)
                    startActivity(intent)
                }
                return true
            }
            R.id.action_add_to_favorites -> {
                if (!checkTextNotEmpty()) {
                    return true
                }
                fragment!!.saveSettings()
                // The banner is added only when unlockCode equals 9698. addFavorite returns a
                // string resource id, which Snackbar.make shows as the message. Otherwise the user
                // is sent to UpgradeActivity, with this activity's class name as NEEDED_ACTIVITY.
                if (dataHolder?.unlockCode == 9698) { // right to use the function
                    val snackBar = Snackbar.make(findViewById(R.id.coordinator),
                            dataHolder!!.addFavorite(dataHolder!!.current),
                    Snackbar.LENGTH_LONG).setAction("Action", null)
                    snackBar.show()
                    return true
                }
                intent = Intent(this, UpgradeActivity::class.java)
                intent.putExtra("NEEDED_ACTIVITY", "com.calleno.lightbanner.EditActivity")
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Depends on fragment having been set in onResume. On empty text it shows a snackbar and
     * returns false, so callers stop.
     */
    private fun checkTextNotEmpty(): Boolean {
        if (fragment!!.hasText()) {
            return true
        }
            val snackBar = Snackbar.make(
                findViewById<View>(R.id.coordinator),
                getString(R.string.edit_text_empty),
                Snackbar.LENGTH_LONG
            ).setAction("Action", null)
            snackBar.show()
        return false
    }

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK and turns a missing handler into a false return instead of a
     * crash.
     */
    private fun startIntentSafely(intent: Intent): Boolean {
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        } catch (e: ActivityNotFoundException) {
            return false
        }
    }

    /**
     * The target is resolved by name with Class.forName, and only when unlockCode equals 9698;
     * otherwise UpgradeActivity receives the name instead. A name with no class raises
     * ClassNotFoundException, and a class that cannot be started raises ActivityNotFoundException.
     * Both show the same error snackbar.
     */
    private fun launchActivityByName(name: String) {
        try {
            val launchIntent : Intent
            if (dataHolder?.unlockCode == 9698) {
                launchIntent = Intent(this, Class.forName(name))
            } else {
                launchIntent = Intent(this, UpgradeActivity::class.java)
                launchIntent.putExtra("NEEDED_ACTIVITY", name)
            }
            startActivity(launchIntent)
        } catch (e: ActivityNotFoundException) {
            val snackBar = Snackbar.make(findViewById(R.id.coordinator), getString(R.string.launch_activity_error), Snackbar.LENGTH_LONG).setAction("Action", null)
            snackBar.show()
        } catch (e: ClassNotFoundException) {
            val snackBar = Snackbar.make(findViewById(R.id.coordinator), getString(R.string.launch_activity_error), Snackbar.LENGTH_LONG).setAction("Action", null)
            snackBar.show()
        }
    }

}
