/*
 * Keeps app-wide banner state in the Application object, so every activity works on the same
 * drafts and lists. The recent and favorite banners are each held in memory and copied to a file
 * in filesDir using Java serialization. Each file holds an int format version 1, an int count, and
 * then that many BannerItem objects. The load methods replace a list from its file and the save
 * methods overwrite the file from the list, so callers load before editing and save afterwards, as
 * addFavorite does. onCreate connects the billing helper and registers it as an observer of the
 * process lifecycle.
 */
package com.calleno.lightbanner

import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import app.banner.ui.BannerItem
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class DataHolderApplication : Application() {
    @JvmField
    var unlockCode: Int = 0

    @JvmField
    var current: BannerItem = BannerItem()

    // the banner handed to DisplayActivity
    var draft: BannerItem = BannerItem()

    val recent: MutableList<BannerItem> = ArrayList() // recently displayed banners, newest first
    /**
     * Reads the recent file into recent. A missing or empty file, or a version other than 1,
     * leaves the list as it was. The list is cleared only after both header ints have been read.
     * An EOFException is swallowed silently; any other exception is printed.
     */
    fun loadRecent() {
        try {
            val fileRecent = File(applicationContext.filesDir, "recent")
            if (fileRecent.exists() && (fileRecent.length() > 0L)) {
                ObjectInputStream(FileInputStream(fileRecent)).use { streamRecent ->
                    val ver = streamRecent.readInt()
                    if (ver != 1) { // read data format version
                        return
                    }
                    var size = streamRecent.readInt()   // read array
                    recent.clear()
                    while (size-- > 0) {
                        val item = streamRecent.readObject() as BannerItem
                        recent.add(item)
                    }
                }
            }
        } catch (e: Exception) {
            if (e !is EOFException) e.printStackTrace()
        }
    }
    /**
     * Overwrites the recent file with the current list, in the layout loadRecent expects.
     * Exceptions are caught and dropped, so the caller gets no result either way.
     */
    fun saveRecent() {
        try {
            val streamRecent = ObjectOutputStream(FileOutputStream(File(applicationContext.filesDir, "recent")))
            streamRecent.writeInt(1)    // write version
            streamRecent.writeInt(recent.size)  // write array
            for (item in recent) {
                streamRecent.writeObject(item)
            }
            streamRecent.flush()
            streamRecent.close()
        } catch (e: Exception) { /* TODO FileNotFoundException, IOException */ }
    }

    val favorites: MutableList<BannerItem> = ArrayList() // favorites
    fun loadFavorites() {
        try {
            val fileFavorites = File(applicationContext.filesDir, "favorites")
            if (fileFavorites.exists() && (fileFavorites.length() > 0L)) {
                ObjectInputStream(FileInputStream(fileFavorites)).use { streamFavorites ->
                    val ver = streamFavorites.readInt()
                    if (ver != 1) { // read data format version
                        return
                    }
                    var size = streamFavorites.readInt()   // read array
                    favorites.clear()
                    while (size-- > 0) {
                        val item = streamFavorites.readObject() as BannerItem
                        favorites.add(item)
                    }
                }
            }
        } catch (e: Exception) {
            if (e !is EOFException) e.printStackTrace()
        }
    }
    fun saveFavorites() {
        try {
            val streamFavorites = ObjectOutputStream(FileOutputStream(File(applicationContext.filesDir, "favorites")))
            streamFavorites.writeInt(1)    // write version
            streamFavorites.writeInt(favorites.size)  // write array
            for (item in favorites) {
                streamFavorites.writeObject(item)
            }
            streamFavorites.flush()
            streamFavorites.close()
        } catch (e: Exception) { /* TODO FileNotFoundException, IOException */ }
    }
    /**
     * Reloads favorites from disk, then inserts a copy of item at the front and saves. Returns a
     * string resource id that names the outcome. Empty text, or an item already in the list by
     * BannerItem equality, returns early without saving. The list is capped at 100: adding to a
     * full list of 100 gives 101, and the last (oldest) entry is dropped.
     */
    fun addFavorite(item: BannerItem): Int {
        loadFavorites()
        if (item.text.isEmpty()) {
            return R.string.fav_add_report_empty
        }
        if (favorites.contains(item)) {
            return R.string.fav_add_report_already_added
        }
        favorites.add(0, BannerItem(item))
        if (favorites.size > 100) {
            favorites.removeAt(favorites.size - 1)
        }
        saveFavorites()
        return R.string.fav_add_report_success
    }

    val billing = SimpleBilling()

    override fun onCreate() {
        super.onCreate()
        billing.connect(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(billing)
    }

    companion object

}
