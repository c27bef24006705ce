/*
 * Shows an upgrade screen for features that need the Pro unlock, and reopens the screen the user
 * asked for once the unlock is in place. The target class name arrives in the NEEDED_ACTIVITY
 * extra, as SettingsActivity.launchActivityByName puts it there. On creation the activity
 * registers itself as the listener of the application's SimpleBilling, so onPurchaseResult gets
 * each purchase result. The upgrade button starts the purchase flow; an OK result leads to
 * launchNeededActivity, and any other code brings back the upgrade screen. The drawer and action
 * bar lead to the other screens, but Favorites and Recent only show a not-upgraded message.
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

import com.android.billingclient.api.BillingClient
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar


/**
 * Upgrade activity to enable purchasing the Pro version to access Favorites and Recent
 */
class UpgradeActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, PurchaseListener {
    /**
     * Set in onCreate before any other use; every unlock check and the billing object are reached
     * through it.
     */
    private lateinit var application: DataHolderApplication

    /**
     * Hides the wait view and shows the upgrade view. onCreate calls this even after starting the
     * needed activity, so coming back here shows the upgrade choices.
     */
    private fun showUpgradeScreen() {
        findViewById<View>(R.id.screen_wait).visibility = View.GONE
        findViewById<View>(R.id.screen_upgrade).visibility = View.VISIBLE
    }

    private fun launchNeededActivity() {
        val bundle = intent.extras
        // The launching intent must carry extras, or the !! throws; if the NEEDED_ACTIVITY key is
        // missing, the name is null.
        val requestedActivity = bundle!!.getString("NEEDED_ACTIVITY")
        // When the app is unlocked and the target is EditActivity, the current item is added to
        // favorites and the result of addFavorite is shown in a Snackbar. Any other target is
        // simply started, whatever unlockCode holds. A null name becomes an empty string,
        // Class.forName then throws ClassNotFoundException, and the activity finishes.
        try {
            // 9698 marks the unlocked Pro version
            if (application.unlockCode == 9698 &&
                    requestedActivity != null && requestedActivity == "com.calleno.lightbanner.EditActivity") {
                val view = findViewById<View>(R.id.coordinator)
                Snackbar.make(view, application.addFavorite(application.current),
                        Snackbar.LENGTH_LONG).setAction("Action", null).show()
            }
            startActivity(Intent(this, Class.forName(requestedActivity ?: "")))
        } catch (e: ClassNotFoundException) {
            finish()
        }
    }

    /**
     * Reports whether any app took the intent, instead of letting ActivityNotFoundException
     * escape.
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

    /** Receives the purchase flow result */
    override fun onPurchaseResult(responseCode: Int) {
        // SimpleBilling calls this after it has run processPurchase on the returned purchases, so
        // an OK here comes after that step. A non-OK code, including a user cancel, is appended as
        // a number to the error text, and the upgrade screen stays available for another try.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            val view = findViewById<View>(R.id.coordinator)
            Snackbar.make(view, R.string.iab_thank_you,
                    Snackbar.LENGTH_LONG).setAction("Action", null).show()
            launchNeededActivity()
        } else {
            val view = findViewById<View>(R.id.coordinator)
            val messageText = getString(R.string.iab_purchasing_error) + responseCode
            Snackbar.make(view, messageText, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
            showUpgradeScreen()
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val intent: Intent
        val snackbar: Snackbar
        when (item.itemId) {
            R.id.nav_display -> {
                intent = Intent(this, DisplayActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_edit -> {
                intent = Intent(this, EditActivity::class.java)
                startActivity(intent)
            }
            // Favorites and Recent are never opened from this screen; both show the not-upgraded
            // message. Settings can be reached from this drawer.
            R.id.nav_favorites, R.id.nav_recent -> {
                snackbar = Snackbar.make(findViewById<View>(R.id.coordinator), R.string.not_upgraded_yet,
                        Snackbar.LENGTH_LONG)
                snackbar.setAction("Action", null).show()
            }
            R.id.nav_feedback -> {
                intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/html"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                intent.putExtra(Intent.EXTRA_SUBJECT, "Light Banner app feedback")
                // The message tells only whether an app accepted the send intent, not whether
                // anything was sent.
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
            R.id.nav_settings -> {
                intent = Intent(this, SettingsActivity::class.java)
                startActivity(intent)
            }
        }
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Back first closes an open drawer; only a press with the drawer closed leaves the activity.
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
        application = getApplication() as DataHolderApplication
        // The billing object holds a single listener, so the most recently created UpgradeActivity
        // gets each purchase result.
        application.billing.listener = this
        setContentView(R.layout.activity_upgrade)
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
        toggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)

        // If the app is already unlocked, the needed activity starts at once, and this activity
        // still finishes its setup underneath it.
        if (application.unlockCode == 9698) {
            // Already unlocked! Go directly to requested activity
            launchNeededActivity()
        }
        showUpgradeScreen()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_upgrade, menu)
        return true
    }

    /**
     * Closes the upgrade screen without starting any purchase.
     */
    fun onNotYetClicked(view: View) {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        val intent: Intent
        return when (item.itemId) {
            R.id.action_edit -> {
                intent = Intent(this, EditActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_settings -> {
                intent = Intent(this, SettingsActivity::class.java)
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

    /**
     * Starts the purchase flow for the first SKU that querySkuDetails returns. Nothing appears if
     * the billing client is not ready or no details come back. The outcome arrives later through
     * onPurchaseResult.
     */
    fun onUpgradeClicked(view: View) {
        application.billing.launchPurchaseFlow(this)
    }
}
