/*
 * Starts a suspend block at once in the calling thread instead of through a dispatcher.
 * runUndispatched drives a coroutine that reports to a separate completion, and the completion's
 * thread context elements are installed while the block runs its first stretch.
 * runUndispatchedResult runs a scope coroutine's block and turns the outcome into the return value
 * of the enclosing suspending call. The file-level suppression lets both functions reach internal
 * kotlinx.coroutines members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

// Runs the block in the caller's thread without dispatching and resumes the completion with its outcome
@Suppress("UNCHECKED_CAST")
internal fun <R, T> runUndispatched(block: suspend R.() -> T, receiver: R, completion: Continuation<T>): Unit {
    // A suspend lambda with a receiver is called as a function of the receiver and a continuation,
    // and it returns either the final value or COROUTINE_SUSPENDED.
    val actual = (block as Function2<R, Continuation<T>, Any?>)
    val cont = probeCoroutineCreated(completion)
    val result: Any?
    try {
        val context = completion.context
        // The value returned here is passed back in the finally, so it is restored even when the
        // block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            result = actual.invoke(receiver, cont)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch(e: Throwable) {
        // A synchronous throw goes to the completion instead of reaching the caller.
        cont.resumeWithException(e)
        // Returning here keeps a failed block from also being resumed with a value.
        return
    }
    // When the block suspends, it resumes the completion itself later, so nothing more is done
    // here.
    if (result !== COROUTINE_SUSPENDED) cont.resume(result as T)
}

// Runs the block directly in the scope coroutine; returns its final value or COROUTINE_SUSPENDED, rethrows its failure
@Suppress("UNCHECKED_CAST")
internal fun <R, T> runUndispatchedResult(c: ScopeCoroutine<T>, receiver: R, block: suspend R.() -> T): Any? {
    // A thrown exception is wrapped in CompletedExceptionally so it takes the same makeCompletingOnce
    // path as a returned value.
    return kotlin.runCatching { (block as Function2<R, Continuation<T>, Any?>)(receiver, c) }.getOrElse { CompletedExceptionally(it) }.let {
        when {
            // Nothing is complete yet; the block later resumes its continuation, the scope
            // coroutine c, and that completes it.
            it === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
            else -> c.makeCompletingOnce(it).let { state -> when {
                // COMPLETING_WAITING_CHILDREN from makeCompletingOnce is reported to the caller as
                // COROUTINE_SUSPENDED.
                state === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                // A failed outcome is thrown to the caller. Its stack trace is rebuilt against
                // uCont when recovery is on and uCont is a stack frame.
                state is CompletedExceptionally -> { val exception = state.cause; throw if (RECOVER_STACK_TRACES && c.uCont is CoroutineStackFrame) recoverStackTrace(exception, c.uCont) else exception }
                else -> state.unboxState()
            }}
        }
    }
}
