/*
 * The same pass-through step, built only from the continuation it resumes: a failed result is
 * rethrown, and any other value is returned as is.
 */
package c2;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

public final class PassThroughRestrictedContinuation extends RestrictedContinuationImpl {
    public PassThroughRestrictedContinuation(Continuation<Object> continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        return obj;
    }
}
