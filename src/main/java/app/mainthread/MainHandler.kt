package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

// Creates a handler on the given looper; with immediate set it posts asynchronous messages where the platform allows it
fun createMainHandler(main: Looper, immediate: Boolean): Handler {
    // Without immediate, or below API 16, the handler posts ordinary synchronous messages.
    if (!immediate || Build.VERSION.SDK_INT < 16) {
        return Handler(main)
    }

    // On API 28 and up, createAsync is called by reflection.
    if (Build.VERSION.SDK_INT >= 28) {
        return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            .invoke(null, main) as Handler
    }

    try {
        val ctor = Handler::class.java.getDeclaredConstructor(
            Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
        )
        @Suppress("UsePropertyAccessSyntax")
        return ctor.newInstance(main, null, true)
    } catch (_: NoSuchMethodException) {
        // If the three-argument constructor is absent, fall back to a synchronous handler.
        return Handler(main)
    }
}

@Volatile
private var choreographer: Choreographer? = null

/**
 * The main thread dispatcher. Any failure while building it leaves it null rather than failing
 * initialization.
 */
internal val mainDispatcher: HandlerDispatcher? = runCatching {
    createMainHandler(Looper.getMainLooper(), immediate = true).asCoroutineDispatcher()
}.getOrNull()
