/*
 * Robolectric tests for several parts of the app: the help screen, the drawer that every screen
 * shares, the upgrade screen and how it answers each purchase result, purchase signature checks,
 * the billing reconnect backoff, and billing's link to the process lifecycle. Each test builds
 * activities with Robolectric. It reads what they started from the shadow activity or from
 * nextStarted, and reads their messages from toasts, from snackbarText or from the billing log
 * tag. The shared state lives on app(): unlockCode, draft, current, the recent and favorites
 * lists, and the billing object whose listener the upgrade screen becomes. Tests that need open
 * gates set unlockCode to 9698 before they build activities or send purchase results.
 */
package com.calleno.lightbanner

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.banner.ui.BannerItem
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.android.material.navigation.NavigationView
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HelpAndUpgradeTest {
    /**
     * Collects the messages logged under the billing tag so far in this test. It is a getter, so
     * every read sees the latest log.
     */
    private val billingLog get() = ShadowLog.getLogsForTag("LightBanner:SimpleBilling").map { it.msg }

    /**
     * Builds a BillingResult that carries only a response code, which is all onPurchasesUpdated
     * needs to choose its branch.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * After this call, starting an intent that no registered activity resolves throws
     * ActivityNotFoundException. That exception drives the failure toasts and snackbars that the
     * tests check after calling it.
     */
    private fun noAppTakesImplicitIntents() = shadowOf(app()).checkActivities(true)

    @Test
    fun helpShowsVersionTextFeedbackAndRate() {
        val activity = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        assertEquals("Light Banner 1.0", activity.findViewById<TextView>(R.id.help_header).text.toString())
        // The help body goes into the WebView through loadDataWithBaseURL, so the shadow's last
        // call holds the help_content string.
        val web = shadowOf(activity.findViewById<WebView>(R.id.help_txt_block))
        assertEquals(activity.getString(R.string.help_content), web.lastLoadDataWithBaseURL.data)

        // Feedback starts an ACTION_SEND intent whose EXTRA_EMAIL array holds the support address
        // first. Rate starts a link with the market scheme. Neither shows a toast when the start
        // succeeds.
        activity.findViewById<View>(R.id.help_feedback_bttn).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
        activity.findViewById<View>(R.id.help_rate_bttn).performClick()
        assertEquals("market", shadowOf(activity).nextStartedActivity.data!!.scheme)
        assertNull(ShadowToast.getTextOfLatestToast())

        // From here on every start fails, and each button reports its own failure text as a toast.
        noAppTakesImplicitIntents()
        activity.findViewById<View>(R.id.help_feedback_bttn).performClick()
        assertEquals(activity.getString(R.string.email_fail_text), ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.help_rate_bttn).performClick()
        assertEquals(activity.getString(R.string.rate_fail_text), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun everyDrawerReachesItsScreensAndSendsFeedback() {
        // Sets the unlocked value and gives the draft, current, recent and favorites lists one
        // item each before any screen is built.
        app().unlockCode = 9698
        app().draft.text = "Draft"
        app().current.text = "Current"
        app().recent.add(BannerItem().apply { text = "Recent" })
        app().saveRecent()
        app().addFavorite(BannerItem().apply { text = "Favourite" })
        // Lists the expected targets for each screen in drawer order. Each screen starts every
        // item except its own. The upgrade screen also starts neither Recent nor Favorites. For
        // example, EditActivity yields Display Recent Favorites Settings Help.
        val screens = mapOf(
            EditActivity::class.java to "Display Recent Favorites Settings Help",
            HelpActivity::class.java to "Display Edit Recent Favorites Settings",
            RecentActivity::class.java to "Display Edit Favorites Settings Help",
            FavoritesActivity::class.java to "Display Edit Recent Settings Help",
            SettingsActivity::class.java to "Display Edit Recent Favorites Help",
            UpgradeActivity::class.java to "Display Edit Settings Help",
        )
        val items = listOf(R.id.nav_display, R.id.nav_edit, R.id.nav_recent, R.id.nav_favorites, R.id.nav_settings, R.id.nav_help)
        for ((type, expected) in screens) {
            val intent = Intent().putExtra("NEEDED_ACTIVITY", EditActivity::class.java.name)
            val activity: Activity = Robolectric.buildActivity(type, intent).setup().get()
            // Clears anything started during setup, so only the drawer selections below are
            // counted.
            shadowOf(activity).clearNextStartedActivities()
            val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
            // For each item, the drawer must close after the selection. An item that starts
            // nothing adds no name. A started class name is cut to its simple name without the
            // Activity suffix, so HelpActivity becomes Help.
            val reached = items.mapNotNull { id ->
                assertTrue(closes(drawer) { assertTrue(activity.onNavigationItemSelected(RoboMenuItem(id))) })
                nextStarted(activity)?.substringAfterLast('.')?.removeSuffix("Activity")
            }
            // Uses the screen's simple name as the failure message, so a mismatch names the screen
            // that went wrong.
            assertEquals(type.simpleName, expected, reached.joinToString(" "))

            // Drawer feedback reports success in a snackbar, unlike the help screen's buttons,
            // which use toasts.
            activity.onNavigationItemSelected(RoboMenuItem(R.id.nav_feedback))
            assertEquals(activity.getString(R.string.email_success_text), snackbarText(activity))
            assertEquals(Intent.ACTION_SEND, shadowOf(activity).nextStartedActivity.action)

            // The first back press only closes the open drawer and leaves the activity running.
            // The second back press finishes it.
            assertTrue(closes(drawer) { activity.onBackPressed() })
            assertFalse(activity.isFinishing)
            activity.onBackPressed()
            assertTrue(activity.isFinishing)
        }
        // With starts blocked, drawer feedback shows the failure text in a snackbar.
        noAppTakesImplicitIntents()
        val edit = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        edit.onNavigationItemSelected(RoboMenuItem(R.id.nav_feedback))
        assertEquals(edit.getString(R.string.email_fail_text), snackbarText(edit))
    }

    /** Whether the action, taken with the drawer open, closes it. */
    private fun closes(drawer: DrawerLayout, action: () -> Unit): Boolean {
        // Opens the drawer without animation and idles, so the drawer is fully open before the
        // action runs.
        drawer.openDrawer(GravityCompat.START, false)
        idle()
        action()
        // Robolectric draws nothing, so the slide is moved on here as drawing would
        repeat(30) {
            // Runs thirty steps of 16 ms, about half a second of frames. Each computeScroll moves
            // the drawer's settling along by the advanced clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            drawer.computeScroll()
        }
        // Returns true only if the drawer ended up closed.
        return !drawer.isDrawerOpen(GravityCompat.START)
    }

    /**
     * Every screen here implements NavigationView's listener, so the cast reaches the same handler
     * a drawer tap would call. A screen that did not implement it would throw ClassCastException.
     */
    private fun Activity.onNavigationItemSelected(item: RoboMenuItem) =
        (this as NavigationView.OnNavigationItemSelectedListener).onNavigationItemSelected(item)

    /**
     * Builds the upgrade screen with the wanted activity's class name passed in the
     * NEEDED_ACTIVITY extra.
     */
    private fun upgradeFor(needed: String) = Robolectric.buildActivity(
        UpgradeActivity::class.java, Intent().putExtra("NEEDED_ACTIVITY", needed)
    ).setup().get()

    @Test
    fun upgradeScreenAnswersEveryPurchaseResult() {
        // With unlockCode at its default, the upgrade panel shows, the wait panel is gone, and the
        // screen registers itself as the billing listener so that purchase results reach it.
        val activity = upgradeFor(EditActivity::class.java.name)
        val panel = activity.findViewById<LinearLayout>(R.id.screen_upgrade)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.screen_wait).visibility)
        assertSame(activity, app().billing.listener)

        // no store here: the flow finds nothing to offer and starts nothing
        panel.getChildAt(1).performClick()
        assertTrue(billingLog.contains("billingClient not ready."))
        assertNull(nextStarted(activity))

        // A cancelled purchase shows the purchasing error text followed by the numeric response
        // code. The upgrade panel stays visible and nothing starts.
        app().billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        assertEquals(activity.getString(R.string.iab_purchasing_error) + BillingResponseCode.USER_CANCELED, snackbarText(activity))
        assertEquals(View.VISIBLE, panel.visibility)
        assertNull(nextStarted(activity))

        // An OK result with a null purchase list still opens the wanted screen, but it adds
        // nothing to favorites.
        app().billing.onPurchasesUpdated(result(BillingResponseCode.OK), null)
        assertEquals(EditActivity::class.java.name, nextStarted(activity))
        assertTrue(app().favorites.isEmpty())

        // After unlockCode is set, the same OK result also adds current to favorites and reports
        // success before it opens EditActivity.
        app().unlockCode = 9698
        app().current = BannerItem().apply { text = "Bought" }
        app().billing.onPurchasesUpdated(result(BillingResponseCode.OK), null)
        assertEquals(EditActivity::class.java.name, nextStarted(activity))
        assertEquals(listOf("Bought"), app().favorites.map { it.text })
        assertEquals(activity.getString(R.string.fav_add_report_success), snackbarText(activity))

        // Child 2 of the panel finishes the upgrade screen.
        panel.getChildAt(2).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unlockedUpgradeScreenOpensTheWantedScreenAtOnce() {
        // When already unlocked, setup starts the wanted screen at once.
        app().unlockCode = 9698
        val activity = upgradeFor(RecentActivity::class.java.name)
        assertEquals(RecentActivity::class.java.name, nextStarted(activity))
    }

    /**
     * Builds purchase JSON in the form the billing library parses: one product id, purchased
     * state, a token and the acknowledged flag. The signature string does not verify.
     */
    private fun purchase(product: String) = Purchase(
        """{"orderId":"1","productIds":["$product"],"purchaseState":0,"purchaseToken":"t","acknowledged":true}""",
        "c2lnbmF0dXJl"
    )

    @Test
    fun onlyASignedUnlockPurchaseUnlocks() {
        // A purchase of another product logs no signature failure. Only the unlock product is
        // checked, and its failed check leaves unlockCode at 0.
        app().billing.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase("other_product")))
        assertFalse(billingLog.any { it.startsWith("Invalid signature") })
        app().billing.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase("extensions_unlocked")))
        assertTrue(billingLog.any { it.startsWith("Invalid signature") })
        assertEquals(0, app().unlockCode)
    }

    @Test
    fun purchaseSecurityChecksSignaturesAndHasNoKey() {
        // Generates a fresh 1024-bit RSA pair and signs the data with SHA1withRSA. The public key
        // is passed to verify as Base64 of its encoded form.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair()
        val key = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val data = """{"productId":"extensions_unlocked"}"""
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        assertTrue(PurchaseSecurity.verify(key, data, signature))
        // Changed data, an undecodable signature, an unparsable key, and empty data or an empty
        // signature each make verify return false without throwing.
        assertFalse(PurchaseSecurity.verify(key, data.replace("extensions", "other"), signature))
        assertFalse(PurchaseSecurity.verify(key, data, "not base64 !"))
        assertFalse(PurchaseSecurity.verify("bad key", data, signature))
        assertFalse(PurchaseSecurity.verify(key, "", signature))
        assertFalse(PurchaseSecurity.verify(key, data, ""))
        // the app itself holds no key
        assertFalse(PurchaseSecurity.verifyPurchase(data, signature))
    }

    @Test
    fun reconnectsWaitTwiceAsLongUpToFifteenMinutes() {
        // Calls app() first so that its reconnect tasks are queued on the main looper before they
        // are measured.
        app()
        val looper = shadowOf(Looper.getMainLooper())
        // Each round measures how far ahead the next task is and runs the clock exactly that far.
        // The retry then fires and queues the next one.
        val waits = (0 until 12).map {
            val now = SystemClock.uptimeMillis()
            val wait = looper.nextScheduledTaskTime.toMillis() - now
            looper.idleFor(Duration.ofMillis(wait))
            wait
        }
        // The waits double from 1 s. Shifting 1000 left by 0 to 9 gives 1 s up to 512 s. The next
        // wait, 1024 s, would pass the 900 s cap, so the last two waits are 900000 ms.
        assertEquals(List(10) { 1000L shl it } + listOf(900000L, 900000L), waits)
    }

    /** In a sandbox of its own: the process lifecycle it starts is static and would reach later tests. */
    @Test
    @Config(instrumentedPackages = ["androidx.lifecycle"])
    fun billingFollowsTheProcessLifecycle() {
        app()
        // Starting the initializer provider brings up the process lifecycle. The resumed activity
        // then drives it through ON_CREATE and ON_RESUME, and billing logs those events by name.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        Robolectric.buildActivity(EditActivity::class.java).setup()
        idle()
        assertTrue(billingLog.containsAll(listOf("ON_CREATE", "ON_RESUME")))
    }
}
