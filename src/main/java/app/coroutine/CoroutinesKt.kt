package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.c0_2
import kotlinx.coroutines.internal.d0_2
import kotlinx.coroutines.internal.l0_2
import l2.e_2
import l2.h_2
import z2.a0_2
import z2.k2_2
import z2.v0_2

// Runs the block in the caller's thread without dispatching and resumes the completion with its outcome
@Suppress("UNCHECKED_CAST")
fun <R, T> runUndispatched(block: suspend R.() -> T, receiver: R, completion: Continuation<T>): Unit {
    val actual = (block as Function2<R, Continuation<T>, Any?>)
    val cont = h_2.a(completion)
    val result: Any?
    try {
        val context = completion.context
        // The value returned here is passed back in the finally, so it is restored even when the
        // block throws.
        val oldValue = l0_2.c(context, null)
        try {
            result = actual.invoke(receiver, cont)
        } finally {
            l0_2.a(context, oldValue)
        }
    } catch(e: Throwable) {
        // A synchronous throw goes to the completion instead of reaching the caller.
        cont.resumeWithException(e)
        return
    }
    // When the block suspends, it resumes the completion itself later, so nothing more is done
    // here.
    if (result !== COROUTINE_SUSPENDED) cont.resume(result as T)
}

// Runs the block directly in the scope coroutine; returns its final value or COROUTINE_SUSPENDED, rethrows its failure
@Suppress("UNCHECKED_CAST")
fun <R, T> runUndispatchedResult(c: c0_2<T>, receiver: R, block: suspend R.() -> T): Any? {
    // A thrown exception is wrapped in a0_2 so it takes the same b0 path as a returned value.
    return kotlin.runCatching { (block as Function2<R, Continuation<T>, Any?>)(receiver, c) }.getOrElse { a0_2(it) }.let {
        when {
            it === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
            else -> c.b0(it).let { state -> when {
                // k2_2.b from b0 is reported to the caller as COROUTINE_SUSPENDED.
                state === k2_2.b -> COROUTINE_SUSPENDED
                state is a0_2 -> { val exception = state.a; throw if (v0_2.d() && c.g is e_2) d0_2.a(exception, c.g as e_2) else exception }
                else -> k2_2.h(state)
            }}
        }
    }
}
