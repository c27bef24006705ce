/*
 * Drives both undispatched helpers with hand-made completions and scopes. The tests check where
 * the block runs and which thread-local value it sees. They also check how a returned value, a
 * thrown exception and a suspension each reach either the caller or the completion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** In Robolectric's sandbox, so that the Android classes these reach are never loaded outside it. */
@RunWith(RobolectricTestRunner::class)
class CoroutinesTest {
    /**
     * The test sets this to "outside"; through asContextElement it must read "inside" only while a
     * block runs.
     */
    private val local = ThreadLocal<String>()

    /** Keeps the outcome it is resumed with. */
    private class Completion<T>(override val context: CoroutineContext) : Continuation<T> {
        // Stays null until the completion is resumed, which shows whether it has been reached yet.
        var result: Result<T>? = null
        override fun resumeWith(result: Result<T>) { this.result = result }
    }

    @Test
    fun runUndispatchedHandsTheOutcomeToTheCompletionInTheCallersThread() {
        local.set("outside")
        val seen = mutableListOf<Any?>()
        val done = Completion<String>(local.asContextElement("inside"))
        // The block records its thread and the thread-local value, then returns "v" plus the
        // receiver 1, which gives "v1".
        runUndispatched<Int, String>({ seen += Thread.currentThread(); seen += local.get(); "v$this" }, 1, done)
        assertEquals(listOf(Thread.currentThread(), "inside"), seen)
        assertEquals("v1", done.result!!.getOrThrow())
        assertEquals("outside", local.get())

        // A throw goes to the completion, not to the caller, and the thread's value is restored.
        val failed = Completion<String>(local.asContextElement("inside"))
        // error throws IllegalStateException synchronously, before any suspension.
        runUndispatched<Int, String>({ error("broken $this") }, 2, failed)
        assertEquals("broken 2", failed.result!!.exceptionOrNull()!!.message)
        assertEquals("outside", local.get())

        // A block that suspends resumes the completion itself later.
        var later: Continuation<String>? = null
        val suspended = Completion<String>(EmptyCoroutineContext)
        // suspendCoroutine stores the continuation in later, so the block returns
        // COROUTINE_SUSPENDED.
        runUndispatched<Int, String>({ suspendCoroutine { later = it } }, 3, suspended)
        assertNull(suspended.result)
        later!!.resume("late")
        assertEquals("late", suspended.result!!.getOrThrow())
    }

    @Test
    fun runUndispatchedResultReturnsTheValueOrSuspendsOrRethrows() = runBlocking {
        val returned = mutableListOf<Any?>()
        // A scope of the caller, as coroutineScope makes one, run through runUndispatchedResult.
        suspend fun <T> scope(block: suspend CoroutineScope.() -> T): T = suspendCoroutineUninterceptedOrReturn { uCont ->
            val coroutine = ScopeCoroutine(uCont.context, uCont)
            // returned records what came back at once, either a value or COROUTINE_SUSPENDED.
            runUndispatchedResult(coroutine, coroutine, block).also { returned += it }
        }
        val order = mutableListOf<String>()
        assertEquals("at once", scope { "at once" })
        // yield suspends the block, so its value arrives later through uCont.
        assertEquals("after yield", scope { yield(); "after yield" })
        // The block's value is ready, but its launched child has not finished, so completion waits
        // for the child. That is why "child" is recorded before "scope done".
        assertEquals("parent", scope { launch { order += "child" }; "parent" })
        order += "scope done"
        assertEquals(listOf("at once", COROUTINE_SUSPENDED, COROUTINE_SUSPENDED), returned)
        assertEquals(listOf("child", "scope done"), order)

        // The failure is thrown out of scope itself rather than returned, so returned keeps its
        // three entries.
        val failure = runCatching { scope<Int> { error("broken") } }.exceptionOrNull()
        assertTrue(failure is IllegalStateException)
        assertEquals("broken", failure!!.message)
    }
}
