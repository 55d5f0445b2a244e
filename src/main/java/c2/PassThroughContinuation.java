/*
 * A continuation step that rethrows a failed result and otherwise returns the resumed value
 * unchanged, bound to the given coroutine context.
 */
package c2;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

public final class PassThroughContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public PassThroughContinuation(Continuation<Object> continuation, CoroutineContext coroutineContext) {
        super(continuation, coroutineContext);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        kotlin.ResultKt.throwOnFailure(obj);
        return obj;
    }
}
