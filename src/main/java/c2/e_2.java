package c2;

import app.context.f;

public final class e_2 extends d2.c_2 {
    public e_2(b2.d_2<Object> continuation, f coroutineContext) {
        super(continuation, coroutineContext);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        z1.f.b(obj);
        return obj;
    }
}
