/*
 * Resolves the launch intent from the packaged manifest, builds that activity and checks that it
 * is the editor with its title and text field showing. Native graphics mode lets the decor view
 * draw real pixels into a bitmap, which is written under target/screens, and the path is printed.
 */
package com.calleno.lightbanner

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the manifest's launcher activity as Android does and saves the screen as a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @Test
    fun launcherShowsTheEditor() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is DataHolderApplication)
        // Takes the activity class only from the manifest's launch intent, so a changed launcher
        // entry is caught here.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // Idles the main looper so that posted layout work runs before the checks and the drawing.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity is EditActivity)
        assertEquals(app.getString(R.string.title_edit), (activity as EditActivity).supportActionBar!!.title)
        assertTrue(activity.findViewById<EditText>(R.id.edit_display_text_editor).isShown)

        val root = activity.window.decorView
        // Sizes the bitmap to the laid-out decor view. A zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and any missing parent folders are
        // created before writing.
        val png = File("target/screens/start.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${type.simpleName}: $png")
    }
}
