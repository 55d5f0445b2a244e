package c2;

import d2.g_2;

import z1.f;

public final class d_2 extends g_2 {
    public d_2(app.context.Continuation<Object> continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        f.b(obj);
        return obj;
    }
}
