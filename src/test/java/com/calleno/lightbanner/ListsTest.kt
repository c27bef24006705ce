/*
 * Robolectric tests of the recent and favourites list screens. They cover selection, menu actions,
 * undoable delete, the saved list files, the hundred-item favourites limit, and the gates while
 * locked. Lists are filled through app() and saved to files, and a screen loads its list from the
 * file when it starts. Taps are real touch events on the RecyclerView, and rows are read only
 * after idling. The first row starts highlighted and becomes the draft, a tap moves both the
 * highlight and the draft, and menu actions work on that draft. One test pauses the Choreographer,
 * and rows then steps frames with advance instead of idle.
 */
package com.calleno.lightbanner

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.banner.ui.BannerItem
import java.io.File
import java.io.ObjectOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * Gives each item a display mode cycling 0 to 3 and an orientation cycling 0 to 1 by position,
     * so Wide gets 0 and 0 and Tall gets 1 and 1. Equal texts build equal items, and the tests
     * compare them with assertEquals.
     */
    private fun banners(vararg texts: String) = texts.mapIndexed { i, t ->
        BannerItem().apply { text = t; setDisplayMode(i % 4); setOrientation(i % 2) }
    }

    private fun rows(activity: Activity): List<View> {
        // While the Choreographer is paused, frames run only as the clock moves, so 50 ms is
        // advanced instead of idling.
        if (ShadowChoreographer.isPaused()) advance(50) else idle()
        val list = activity.findViewById<RecyclerView>(R.id.layoutListView)
        // Returns only the attached children, which covers every row in these short lists.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rowTexts(activity: Activity) = rows(activity).map { it.findViewById<TextView>(R.id.listItemText).text.toString() }

    private fun tap(activity: Activity, row: Int) {
        val view = rows(activity)[row]
        val list = view.parent as RecyclerView
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Sends a down and an up at the same time and place, 10 px into the row and halfway
            // down, so the RecyclerView handles them as a tap on that row.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.x + 10, view.y + view.height / 2f, 0))
        idle()
    }

    /**
     * Sets the unlocked value and returns the app, so calls can be chained.
     */
    private fun unlocked() = app().apply { unlockCode = 9698 }

    @Test
    fun recentListSelectsDisplaysAndCopies() {
        // Saves the list as well as holding it in memory, because the screen loads the list from
        // the file when it starts.
        unlocked().recent.addAll(banners("One", "Two", "Three"))
        app().saveRecent()
        val activity = Robolectric.buildActivity(RecentActivity::class.java).setup().get()
        assertEquals(listOf("One", "Two", "Three"), rowTexts(activity))
        // On start, the first row is highlighted and becomes the draft.
        assertEquals(listOf(true, false, false), rows(activity).map { it.isSelected })
        assertEquals("One", app().draft.text)

        tap(activity, 1)
        assertEquals(listOf(false, true, false), rows(activity).map { it.isSelected })
        assertEquals("Two", app().draft.text)

        // The fab opens the display for the selected row and leaves the draft unchanged.
        activity.findViewById<View>(R.id.fab).performClick()
        assertEquals(DisplayActivity::class.java.name, nextStarted(activity))
        assertEquals("Two", app().draft.text)

        // Adding the same draft twice reports already-added the second time and keeps only one
        // copy.
        shadowOf(activity).clickMenuItem(R.id.action_add_to_favorites)
        assertEquals(activity.getString(R.string.fav_add_report_success), snackbarText(activity))
        shadowOf(activity).clickMenuItem(R.id.action_add_to_favorites)
        assertEquals(activity.getString(R.string.fav_add_report_already_added), snackbarText(activity))
        assertEquals(listOf("Two"), app().favorites.map { it.text })

        // Edit copies the selected item into current, which equals a freshly built second banner,
        // and opens the editor.
        shadowOf(activity).clickMenuItem(R.id.action_edit)
        assertEquals(EditActivity::class.java.name, nextStarted(activity))
        assertEquals(banners("One", "Two")[1], app().current)
    }

    @Test
    fun afterANewStartEachListDraftsItsHighlightedFirstRowFromItsFile() {
        unlocked().recent.addAll(banners("Old", "Older"))
        app().favorites.addAll(banners("Fav", "Other"))
        app().saveRecent()
        app().saveFavorites()
        // Both lists are emptied in memory before each screen starts, so the highlighted row and
        // the draft can only come from the saved file.
        for ((type, first) in listOf(RecentActivity::class.java to banners("Old")[0], FavoritesActivity::class.java to banners("Fav")[0])) {
            app().recent.clear()
            app().favorites.clear()
            val activity = Robolectric.buildActivity(type).setup().get()
            assertEquals(listOf(true, false), rows(activity).map { it.isSelected })
            assertEquals(first, app().draft)
        }
    }

    @Test
    fun emptyRecentListHasNothingToDisplay() {
        // With an empty recent list, the fab shows nothing_to_display and starts nothing.
        val activity = Robolectric.buildActivity(RecentActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.fab).performClick()
        assertEquals(activity.getString(R.string.nothing_to_display), snackbarText(activity))
        assertNull(nextStarted(activity))
    }

    @Test
    fun favouritesDeleteAndUndoKeepTheirPlaceAndFile() {
        // Each new favourite goes first, so adding Third, Second and then First lists them as
        // First, Second, Third. Clearing memory afterwards makes the screen read the file.
        for (item in banners("Third", "Second", "First")) assertEquals(R.string.fav_add_report_success, unlocked().addFavorite(item))
        app().favorites.clear()
        val controller = Robolectric.buildActivity(FavoritesActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(listOf("First", "Second", "Third"), rowTexts(activity))

        tap(activity, 1)
        assertEquals("Second", app().draft.text)
        // Deleting the selected row moves the highlight and the draft to the first remaining row
        // and offers undo in the snackbar.
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        assertEquals(listOf("First", "Third"), rowTexts(activity))
        assertEquals("First", app().draft.text)
        assertEquals(activity.getString(R.string.favorites_deleted_msg), snackbarText(activity))
        // After a pause and resume, the app's list still lacks Second, so the screen's lifecycle
        // does not undo the delete.
        controller.pause().resume()
        assertEquals(listOf("First", "Third"), app().favorites.map { it.text })

        // Undo puts Second back in its old middle place, selects it again and makes it the draft.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(listOf("First", "Second", "Third"), rowTexts(activity))
        assertEquals("Second", app().draft.text)
        assertEquals(activity.getString(R.string.favorites_undoed_msg), snackbarText(activity))
        // Pauses, empties memory and reloads from the file to show that the undo was saved too.
        controller.pause()
        app().favorites.clear()
        app().loadFavorites()
        assertEquals(listOf("First", "Second", "Third"), app().favorites.map { it.text })

        // Edit after the undo copies the restored selection into current.
        controller.resume()
        shadowOf(activity).clickMenuItem(R.id.action_edit)
        assertEquals(EditActivity::class.java.name, nextStarted(activity))
        assertEquals("Second", app().current.text)
    }

    @Test
    fun aFavouritesScreenTurnedAfterAnotherDeletedItsRowOpensAtTheFirstRow() {
        for (item in banners("Third", "Second", "First")) unlocked().addFavorite(item)
        // The first screen selects Third, the last row, and stops. A second screen then deletes
        // its highlighted first row twice, removing First and then Second, which leaves only
        // Third.
        val first = Robolectric.buildActivity(FavoritesActivity::class.java).setup()
        tap(first.get(), 2)
        first.pause().stop()
        val second = Robolectric.buildActivity(FavoritesActivity::class.java).setup()
        repeat(2) { shadowOf(second.get()).clickMenuItem(R.id.action_delete) }
        second.pause().stop()
        // The recreated first screen had row 2 selected, which no longer exists in the one-row
        // list. It must highlight row 0 and make Third the draft.
        first.restart().resume().recreate()
        assertEquals(listOf("Third"), rowTexts(first.get()))
        assertEquals(listOf(true), rows(first.get()).map { it.isSelected })
        assertEquals("Third", app().draft.text)
    }

    @Test
    fun editorAddsTheCurrentBannerToFavourites() {
        // The editor adds current to favourites and saves the list, as the reload from the file
        // shows.
        unlocked().current = banners("Mine")[0]
        val activity = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_add_to_favorites)
        assertEquals(activity.getString(R.string.fav_add_report_success), snackbarText(activity))
        app().favorites.clear()
        app().loadFavorites()
        assertEquals(listOf("Mine"), app().favorites.map { it.text })
    }

    @Test
    fun everyGatedWayOpensTheUpgradeScreenWhileLocked() {
        // Sets 9697, which is not the unlocked value, so the gates stay shut.
        app().unlockCode = 9697
        val edit = Robolectric.buildActivity(EditActivity::class.java).setup().get()
        edit.findViewById<android.widget.EditText>(R.id.edit_display_text_editor).setText("x")
        // Pairs each activity with a gated action: first the editor's add to favourites, then
        // Recent and Favorites from the drawers of three screens, seven actions in all.
        val ways = listOf<Pair<Activity, () -> Unit>>(
            edit to { shadowOf(edit).clickMenuItem(R.id.action_add_to_favorites) },
        ) + listOf(EditActivity::class.java, HelpActivity::class.java, SettingsActivity::class.java).flatMap { type ->
            val activity = Robolectric.buildActivity(type).setup().get()
            val drawer = activity as com.google.android.material.navigation.NavigationView.OnNavigationItemSelectedListener
            listOf(R.id.nav_recent, R.id.nav_favorites).map { id ->
                activity to { drawer.onNavigationItemSelected(org.robolectric.fakes.RoboMenuItem(id)); Unit }
            }
        }
        val wanted = mutableListOf<String?>()
        for ((activity, way) in ways) {
            way()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(UpgradeActivity::class.java.name, intent.component!!.className)
            // Each upgrade intent names the screen wanted after unlocking: EditActivity for the
            // add, otherwise the chosen list.
            wanted += intent.getStringExtra("NEEDED_ACTIVITY")
        }
        assertEquals(listOf(EditActivity::class.java.name) + List(3) { listOf(RecentActivity::class.java.name, FavoritesActivity::class.java.name) }.flatten(), wanted)

        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, ways[0].let { android.content.Intent().putExtra("NEEDED_ACTIVITY", "x") }).setup().get()
        // On the upgrade screen itself, a gated drawer item shows not_upgraded_yet and starts
        // nothing.
        upgrade.onNavigationItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.nav_recent))
        assertEquals(upgrade.getString(R.string.not_upgraded_yet), snackbarText(upgrade))
        assertNull(nextStarted(upgrade))
    }

    @Test
    fun addFavoriteReportsEmptyRepeatsAndKeepsAHundredNewestFirst() {
        val app = app()
        // An item with no text is refused as empty. After Fav 1 to 100 are added, a repeat of Fav
        // 50 is refused and the size stays 100. Fav 101 then goes first and pushes out the oldest,
        // Fav 1, which leaves Fav 2 last.
        assertEquals(R.string.fav_add_report_empty, app.addFavorite(BannerItem()))
        for (i in 1..100) app.addFavorite(BannerItem().apply { text = "Fav $i" })
        assertEquals(R.string.fav_add_report_already_added, app.addFavorite(BannerItem().apply { text = "Fav 50" }))
        assertEquals(100, app.favorites.size)
        assertEquals(R.string.fav_add_report_success, app.addFavorite(BannerItem().apply { text = "Fav 101" }))
        assertEquals(100, app.favorites.size)
        assertEquals("Fav 101", app.favorites.first().text)
        assertEquals("Fav 2", app.favorites.last().text)
    }

    @Test
    fun listFilesRoundTripAndRefuseOtherVersionsAndDamage() {
        val app = app()
        app.recent.addAll(banners("A", "B"))
        app.saveRecent()
        app.recent.clear()
        app.loadRecent()
        assertEquals(banners("A", "B"), app.recent)

        // The file holds two ints before its items. A first int of 2 makes loading keep the list
        // as it was.
        val file = File(app.filesDir, "recent")
        ObjectOutputStream(file.outputStream()).use { it.writeInt(2); it.writeInt(1); it.writeObject(banners("Z")[0]) }
        app.loadRecent()
        assertEquals(listOf("A", "B"), app.recent.map { it.text })

        // Text that is not an object stream also leaves the list untouched.
        file.writeText("not a list")
        app.loadRecent()
        assertEquals(listOf("A", "B"), app.recent.map { it.text })

        // a count larger than the items written: the items that are there are kept
        ObjectOutputStream(file.outputStream()).use { it.writeInt(1); it.writeInt(3); it.writeObject(banners("Z")[0]) }
        // The loaded Z replaces A and B in the list.
        app.loadRecent()
        assertEquals(listOf("Z"), app.recent.map { it.text })
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapePreviewFitsTheContainerAndFollowsTheSelection() {
        // Paused frames run only as advance moves the clock, so the preview's layout can be
        // stepped on purpose.
        ShadowChoreographer.setPaused(true)
        unlocked().recent.addAll(banners("Wide", "Tall"))
        app().saveRecent()
        val activity = Robolectric.buildActivity(RecentActivity::class.java).setup().get()
        advance(100)
        val container = activity.findViewById<FrameLayout>(R.id.preview_positioner)
        val preview = activity.findViewById<FrameLayout>(R.id.preview_content_container)
        // Wide, with orientation 0, gives a preview that is wider than tall, and both sides fit
        // inside the positioner.
        assertTrue(preview.width > preview.height)
        assertTrue(preview.width <= container.width && preview.height <= container.height)
        val previewText = { preview.findViewById<TextView>(R.id.banner_text_view).text.toString() }
        assertNotEquals("", previewText())

        // Selecting Tall, with orientation 1, turns the preview taller than wide, and the preview
        // text follows the new draft.
        tap(activity, 1)
        advance(100)
        assertEquals("Tall", app().draft.text)
        assertTrue(preview.height > preview.width)
        assertTrue(preview.width <= container.width && preview.height <= container.height)
        assertTrue(previewText().contains("Tall"))
    }
}
