/*
 * Robolectric helpers for tests: they run the main looper either all at once or in 16 ms frames,
 * and read back the snackbar text, the next started activity and the application. advance(40) runs
 * two frames, and the remaining 8 ms never pass.
 */
package com.calleno.lightbanner

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs what is due on the main looper. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Moves the clock frame by frame, for tests that pause the Choreographer (ShadowChoreographer),
 * so that frames run only as time passes, as on a device, and endless animations can be watched.
 */
fun advance(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/**
 * The cast throws ClassCastException if the test runs under another application class.
 */
fun app() = RuntimeEnvironment.getApplication() as DataHolderApplication

/** The text of the snackbar the activity shows, or null. */
fun snackbarText(activity: Activity): String? {
    // Runs queued main-looper work first, so a snackbar whose showing is still pending is in the
    // view tree before the lookup.
    idle()
    return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}

/** The class name of the next activity the given one started, or null. */
fun nextStarted(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className
