package c2;

import app.context.CoroutineContext;

public final class e_2 extends d2.c_2 {
    public e_2(app.context.Continuation<Object> continuation, CoroutineContext coroutineContext) {
        super(continuation, coroutineContext);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        z1.f.b(obj);
        return obj;
    }
}
