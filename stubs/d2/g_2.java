// Stand-in for an obfuscated library type: a suspend-function body bound to its completion.
package d2;

import app.context.Continuation;

public abstract class g_2 {
    public final Continuation<Object> completion;

    public g_2(Continuation<Object> completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);
}
