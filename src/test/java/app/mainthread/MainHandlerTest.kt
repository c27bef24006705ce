/*
 * Checks that the main-thread handler is bound to the main looper and marks its messages
 * asynchronous only when immediate. It also checks that the dispatcher queues work for the main
 * looper instead of running it at once.
 */
package app.mainthread

import android.os.Looper
import android.os.Message
import com.calleno.lightbanner.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class MainHandlerTest {
    @Test
    fun immediateHandlerPostsAsynchronousMessagesAndTheDispatcherRunsOnTheMainLooper() {
        val main = Looper.getMainLooper()
        for (immediate in listOf(true, false)) {
            val handler = createMainHandler(main, immediate)
            val message = Message.obtain(handler)
            // Sending lets the handler set the message's asynchronous flag when the message is
            // enqueued.
            handler.sendMessage(message)
            assertSame(main, handler.looper)
            assertEquals(immediate, message.isAsynchronous)
        }
        val ran = mutableListOf<Looper?>()
        mainDispatcher!!.dispatch(EmptyCoroutineContext, Runnable { ran += Looper.myLooper() })
        // Nothing runs until the main looper is idled.
        assertEquals(emptyList<Looper>(), ran)
        idle()
        assertEquals(listOf(main), ran)
    }
}
